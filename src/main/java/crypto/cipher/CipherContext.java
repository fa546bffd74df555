/*
 * Holds an engine with a byte buffer and position; reset zeroes the buffer, rewinds to zero and
 * resets the engine, leaving initialized unchanged.
 */
package crypto.cipher;

public class CipherContext
{
    public CipherEngine engine;
    public byte[] buffer;
    public int position;
    public boolean initialized;

    public int getBlockSize() {
        return engine.getBlockSize();
    }

    public void reset()
    {
        for (int x = 0; x < buffer.length; x++) {
            buffer[x] = 0;
        }

        position = 0;
        engine.reset();
    }
}
