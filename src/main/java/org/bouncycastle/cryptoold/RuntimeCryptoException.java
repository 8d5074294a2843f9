package org.bouncycastle.cryptoold;

/**
 * Extends RuntimeException, so crypto errors of this type need no throws clause or catch block.
 */
public class RuntimeCryptoException
    extends RuntimeException
{
    /**
     * base constructor.
     */
    public RuntimeCryptoException()
    {
    }

    /**
     * create a RuntimeException exception with the given message. 
     *
     * @param message the message to be carried with the exception.
     */
    public RuntimeCryptoException(String message)
    {
        super(message);
    }
}
