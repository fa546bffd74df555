/*
 * Checked exception whose getCause returns the public cause field, not set by the constructor.
 */
package crypto.cipher;

public class CipherException extends Exception
{
    @Override
    public Throwable getCause() {
        return cause;
    }

    public Throwable cause;

    public CipherException(String msg)
    {
        super(msg);
    }
}
