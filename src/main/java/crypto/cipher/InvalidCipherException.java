/*
 * Message-only checked subtype; getCause reads CipherException's public field.
 */
package crypto.cipher;

public class InvalidCipherException extends CipherException
{
    public InvalidCipherException(String message) {
        super(message);
    }
}
