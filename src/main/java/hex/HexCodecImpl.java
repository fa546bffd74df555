/*
 * Converts bytes to lowercase hex digit pairs and back. Encoding looks up each nibble in digits.
 * Decoding maps each character through decodeTable, which the constructor fills from digits and
 * which also accepts uppercase A to F. Decoding skips newline, carriage return, tab and space
 * before each digit and drops them from the end, so the two digits of a byte may be separated by
 * blanks.
 */
package hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A Hex encoder/decoder.
 */
public class HexCodecImpl
    implements HexCodec
{
	public final byte[] digits = new byte[]
		{ '0', '1', '2', '3', '4', '5', '6', '7',
		  '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public final byte[] decodeTable = new byte[128];

	/**
	 * Create a Hex encoder/decoder.
	 */
	public HexCodecImpl()
	{
		initTables();
	}

	/**
	 * encode the input data producing a Hex output stream.
	 *
	 * @return the number of bytes produced.
	 */
	public int encode(
		byte[] data,
		int    off,
		int    length,
		OutputStream out)
		throws IOException
	{
		for (int i = off; i < (off + length); i++)
		{
			// The mask gives 0 to 255 even for negative bytes, so byte -1 becomes 255 and is
			// written as "ff"; v >>> 4 then stays within 0 to 15.
			int v = data[i] & 0xff;

			out.write(digits[(v >>> 4)]);
			out.write(digits[v & 0xf]);
		}

		// The count is computed rather than tracked: two output characters for each input byte.
		return length * 2;
	}

	public static boolean ignore(
		char c)
	{
		return  (c == '\n') || (c =='\r') || (c == '\t') || (c == ' ');
	}
	
	/**
	 * decode the Hex encoded input data.
	 *
	 * @return the number of bytes produced.
	 */
	public int decode(
		String   data,
		OutputStream out) throws IOException
	{
	    byte    b1, b2;
        int     outLen = 0;
	    
        int     length = data.length();
        
	    while (length > 0)
	    {
	        if (!ignore(data.charAt(length - 1)))
	        {
	            break;
	        }
	        
	        length--;
	    }
	    
	    int    i = 0;
	    while (i < length)
	    {
	        while (i < length && ignore(data.charAt(i)))
	        {
	            i++;
	        }
	        
		    // Characters that are not hex digits map to 0xff, which is -1 as a signed byte.
		    b1 = decodeTable[data.charAt(i++)];

	        while (i < length && ignore(data.charAt(i)))
	        {
	            i++;
	        }
	        
	        b2 = decodeTable[data.charAt(i++)];
	     
	        // The OR of two bytes is negative if either has its sign bit set, so one test rejects
	        // an invalid first or second digit.
	        if ((b1 | b2) < 0)
	        {
	            throw new IOException("invalid characters encountered in Hex string");
	        }

	        // For "a5" this writes 10 << 4 | 5 = 165.
	        out.write((b1 << 4) | b2);
	        outLen++;
	    }
	    
		return outLen;
	}

	public void initTables()
	{
		for (int i = 0; i < decodeTable.length; i++)
		{
			// Every entry starts invalid, so only the digits written below decode.
			decodeTable[i] = (byte)0xff;
		}

		for (int i = 0; i < digits.length; i++)
		{
			decodeTable[digits[i]] = (byte)i;
		}

		decodeTable['A'] = decodeTable['a'];
		decodeTable['B'] = decodeTable['b'];
		decodeTable['C'] = decodeTable['c'];
		decodeTable['D'] = decodeTable['d'];
		decodeTable['E'] = decodeTable['e'];
		decodeTable['F'] = decodeTable['f'];
	}
}
