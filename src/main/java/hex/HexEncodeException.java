package hex;

/**
 * exception thrown if the data passed to Hex.encode() cannot be encoded
 */
public class HexEncodeException
    extends IllegalStateException
{
	/**
	 * Unchecked. The cause is stored here and returned by getCause.
	 */
	public Throwable cause;

	public HexEncodeException(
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
