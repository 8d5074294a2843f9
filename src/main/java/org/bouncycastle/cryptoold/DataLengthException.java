package org.bouncycastle.cryptoold;

/**
 * This exception is unchecked, so processBytes declares it without forcing callers to catch it.
 */
public class DataLengthException
    extends RuntimeCryptoException
{
    /**
     * base constructor.
     */
    public DataLengthException()
    {
    }

    /**
     * create a DataLengthException with the given message. 
     *
     * @param message the message to be carried with the exception.
     */
    public DataLengthException(String message)
    {
        super(message);
    }
}
