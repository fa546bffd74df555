package hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A hex encoder/decoder.
 */
public interface HexCodec
{
	/**
	 * encode the input data producing a Hex encoded byte array.
	 *
	 * @return the number of bytes produced.
	 */
	public int encode(byte[] data, int off, int length, OutputStream out)
		throws IOException;

	/**
	 * Hex decode the data returning the result in the passed in output stream.
	 *
	 * @return the number of bytes produced.
	 */
	public int decode(
		String   data,
		OutputStream out)
		throws IOException;
}
