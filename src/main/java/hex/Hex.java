package hex;

import java.io.ByteArrayOutputStream;

/**
 * Convert binary data to and from Hex encoding.
 */
public class Hex
{
	/**
	 * One codec instance shared by all static calls.
	 */
	public static final HexCodec codec = new HexCodecImpl();

	public Hex()
	{
	}

	/**
	 * encode the input data producing a Hex encoded byte array.
	 *
	 * @return a byte array containing the Hex encoded data.
	 */
	public static byte[] encode(byte[] data)
	{
		// Encodes the whole array. For example, {0x3C} becomes the two bytes "3c".
		return encode(data, 0, data.length);
	}

	/**
	 * encode the input data producing a Hex encoded byte array.
	 *
	 * @return a byte array containing the Hex encoded data.
	 */
	public static byte[] encode(byte[] data, int off, int length)
	{
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		try 
		{
			// Any exception, including a bad offset or length, surfaces as the unchecked
			// HexEncodeException.
			codec.encode(data, off, length, bOut);
		} 
		catch (Exception e) 
		{
			throw new HexEncodeException("exception encoding Hex string: " + e.getMessage(), e);
		}

		return bOut.toByteArray();
	}
	
	/**
	 * Hex decode the data back into the original byte array.
	 *
	 * @return a byte array containing the binary data decoded from the Hex byte array.
	 */
	public static byte[] decode(
		String   data)
	{
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		
		try
		{
			// Whitespace is skipped. Invalid characters or other errors surface as
			// HexDecodeException. Whitespace-only input yields an empty array.
			codec.decode(data, bOut);
		}
		catch (Exception e)
		{
		    throw new HexDecodeException("exception decoding Hex string: " + e.getMessage(), e);
		}
		
		return bOut.toByteArray();
	}
}
