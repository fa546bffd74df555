package codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The stored form of a JSON text: its UTF-8 bytes mixed with a key (XOR) and written as Base64,
 * so that the preference does not read as plain JSON.
 */
public class JsonCodec {
    public static String encode(String json, String key) {
        return Base64.getEncoder().encodeToString(mix(json.getBytes(StandardCharsets.UTF_8), key));
    }

    /**
     * Needs the key used to encode; XOR with it undoes the mixing.
     */
    public static String decode(String data, String key) {
        return new String(mix(Base64.getDecoder().decode(data), key), StandardCharsets.UTF_8);
    }

    /**
     * The key repeats over the bytes: byte 5 with a 3-byte key uses key byte 2.
     */
    private static byte[] mix(byte[] bytes, String key) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (bytes[i] ^ keyBytes[i % keyBytes.length]);
        }
        return result;
    }
}
