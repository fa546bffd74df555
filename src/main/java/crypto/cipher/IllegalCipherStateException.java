/*
 * Message-only subtype, caught by any handler for CipherRuntimeException.
 */
package crypto.cipher;

public class IllegalCipherStateException extends CipherRuntimeException
{
    public IllegalCipherStateException(String s)
    {
        super(s);
    }
}
