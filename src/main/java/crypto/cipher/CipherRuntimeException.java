/*
 * Unchecked cipher error extending Bouncy Castle's RuntimeCryptoException with only a message.
 */
package crypto.cipher;

import org.bouncycastle.crypto.RuntimeCryptoException;

public class CipherRuntimeException extends RuntimeCryptoException
{
    public CipherRuntimeException(String s)
    {
        super(s);
    }
}
