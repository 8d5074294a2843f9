/*
 * Empty marker interface that groups cipher parameter types such as keys.
 */
package org.bouncycastle.cryptoold;

public interface CipherParameters
{
}
