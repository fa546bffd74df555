package codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes the chat service key picked from the configuration for the Authorization header.
 */
public class Energies {
    /**
     * Plain Base64 of the UTF-8 bytes, with no key mixing as in JsonCodec.
     */
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
