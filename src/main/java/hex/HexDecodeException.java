package hex;

/**
 * exception thrown if a string passed to Hex.decode() cannot be decoded
 */
public class HexDecodeException
    extends IllegalStateException
{
	/**
	 * Unchecked. The cause is kept in this field rather than passed to super.
	 */
	public Throwable cause;

	public HexDecodeException(
		String msg,
		Throwable cause)
	{
		super(msg);

		this.cause = cause;
	}

	public Throwable getCause()
	{
		return cause;
	}
}
