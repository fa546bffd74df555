package crypto.cipher;

import org.bouncycastle.crypto.CipherParameters;

/**
 * Block cipher contract: init first, then process one block per processBytes call.
 */
public interface CipherEngine {
    /**
     * forEncryption selects the direction; params the engine cannot use raise
     * IllegalArgumentException.
     */
    void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException;

    /**
     * @return the blocksize for this cipher, in bytes.
     */
    int getBlockSize();

    /**
     * Process one block of input from the array in and write it to
     * the out array.
     *
     * @param in the array containing the input data.
     * @param inOff offset into the in array the data starts at.
     * @param out the array the output data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @return the number of bytes processed and produced.
     * @throws CipherRuntimeException if there isn't enough data in in, or
     * space in out.
     * @throws IllegalStateException if the cipher isn't initialised.
     */
    int processBytes(byte[] in, int inOff, byte[] out, int outOff) throws CipherRuntimeException, IllegalStateException;

    /**
     * Reset the cipher to the same state as it was after the last init (if there was one).
     */
    void reset();
}
