package app.scene;

import com.lowagie.text.pdf.crypto.AESCipher;
import com.lowagie.text.pdf.crypto.ARCFOUREncryption;

/**
 * CipherStream ciphers data chunk by chunk, either with a stream cipher or,
 * in modes 4 and 5, with GCM once a 16 byte header has been collected.
 */
public class CipherStream {

	/**
	 * In modes 4 and 5 only key, buffer, bufferPos and gcm are used; otherwise only cipherEngine
	 * is used.
	 */
	public ARCFOUREncryption cipherEngine;
	public AESCipher gcm;
	public byte[] buffer= new byte[16];
	public int bufferPos;
	public boolean initialized;
	public boolean streaming;
	public byte[] key;

	/**
	 * Create a new cipher with the key found in the given array.
	 * 
	 * @param key The array holding the key.
	 * @param keyOffset The offset of the key in the array.
	 * @param keyLength The length of the key.
	 * @param mode The mode; 4 and 5 select GCM streaming.
	 */
	public CipherStream(byte[] key, int keyOffset, int keyLength, int mode) {
		// Streaming keeps a copy of the key, because GCM cannot start until the 16 byte header has
		// arrived.
		streaming= mode == 4 || mode == 5;
		if (streaming) {
			this.key= new byte[keyLength];
			System.arraycopy(key, keyOffset, this.key, 0, this.key.length);
		} else {
			cipherEngine= new ARCFOUREncryption();
			cipherEngine.prepareARCFOURKey(key, keyOffset, keyLength);
		}
	}
	
	public byte[] getTag() {
		// Null in stream-cipher mode and until the header is complete.
		return gcm != null && streaming ? gcm.doFinal() : null;
	}

	/**
	 * Update the cipher with more data.
	 * 
	 * @param input The data.
	 * @param offset The offset of the data in the array.
	 * @param size The number of bytes.
	 * @return Encrypted/Decrypted data, or null while the header is still being collected.
	 */
	public byte[] update(byte[] input, int offset, int size) {
		byte[] output= null;
		
		if (streaming) {
			if (initialized) {
				return gcm.update(input, offset, size);
			}

			// The first 16 bytes are header and produce no output. For example, 10 bytes return
			// null with bufferPos 10; then 20 bytes take 6 to finish the header and pass the other
			// 14 to GCM.
			int till= Math.min(buffer.length - bufferPos, size);

			System.arraycopy(input, offset, buffer, bufferPos, till);
			
			offset+= till;
			size-= till;
			bufferPos+= till;

			if (bufferPos == buffer.length) {
				gcm= new AESCipher(false, key, buffer);
				initialized = true;
				
				if (size > 0) {
					return gcm.update(input, offset, size);
				}
			}
			// Also returned when the header completes exactly at the end of the input.
			return null;
		}

		output= new byte[size];
		cipherEngine.encryptARCFOUR(input, offset, size, output, 0);
		
		return output;
	}
}
