/*
 * Checks CipherStream against the JDK's own ciphers, and Hex against Bouncy Castle's encoder. Each
 * cipher test encrypts a fixed text, longer than one AES block, with javax.crypto, then expects
 * CipherStream to give back the same text. The RC4 test passes its key at an offset inside a
 * larger array, and the AES test sends the IV ahead of the ciphertext, split over two updates.
 */
package crypto.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import app.scene.CipherStream;
import hex.Hex;

public class CiphersTest {
    private static final byte[] TEXT = "the chart of the day, longer than one block".getBytes(StandardCharsets.UTF_8);

    @Test
    public void cipherStreamDecryptsRc4() throws Exception {
        byte[] key = Hex.decode("00112233445566778899aabbccddeeff");
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        byte[] secret = rc4.doFinal(TEXT);

        // The key is copied in after four spare bytes, so the constructor's offset of 4 and its
        // length are exercised.
        byte[] withPrefix = new byte[key.length + 4];
        System.arraycopy(key, 0, withPrefix, 4, key.length);
        CipherStream stream = new CipherStream(withPrefix, 4, key.length, 2);

        // RC4 is a stream cipher, so one update returns the whole plaintext and getTag has nothing
        // left to return.
        assertArrayEquals(TEXT, stream.update(secret, 0, secret.length));
        assertNull(stream.getTag());
    }

    @Test
    public void cipherStreamDecryptsAesAfterItsIvHeader() throws Exception {
        byte[] key = Hex.decode("000102030405060708090a0b0c0d0e0f");
        byte[] iv = Hex.decode("f0e0d0c0b0a090807060504030201000");
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = aes.doFinal(TEXT);
        // The 16-byte IV goes in front of the ciphertext, the layout CipherStream reads from its
        // input.
        byte[] data = new byte[16 + body.length];
        System.arraycopy(iv, 0, data, 0, 16);
        System.arraycopy(body, 0, data, 16, body.length);

        CipherStream stream = new CipherStream(key, 0, key.length, 4);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The first 10 bytes do not yet complete the IV, so update has no plaintext to give and
        // returns null.
        assertNull(stream.update(data, 0, 10));
        plain.write(stream.update(data, 10, data.length - 10));
        // getTag finishes the decryption and returns the rest, so the two parts together make up
        // the whole text.
        plain.write(stream.getTag());

        assertArrayEquals(TEXT, plain.toByteArray());
    }

    @Test
    public void hexRoundTripsAndMatchesBouncyCastle() {
        byte[] bytes = {0, 0x3c, (byte) 0xff, 0x7f, (byte) 0x80};

        assertEquals("003cff7f80", new String(Hex.encode(bytes), StandardCharsets.US_ASCII));
        assertArrayEquals(org.bouncycastle.util.encoders.Hex.encode(bytes), Hex.encode(bytes));
        // decode skips the spaces and accepts upper-case digits.
        assertArrayEquals(bytes, Hex.decode("00 3C ff 7f 80"));
    }

    @Test(expected = hex.HexDecodeException.class)
    public void hexRejectsOddInput() {
        // Three digits cannot form whole bytes, so decode throws HexDecodeException.
        Hex.decode("abc");
    }
}
