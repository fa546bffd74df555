package crypto.cipher;

/**
 * Unchecked; processBytes throws it when input or output space is short.
 */
public class CipherRuntimeException extends CipherBaseException
{
    public CipherRuntimeException(String s)
    {
        super(s);
    }
}
