package bratania.android.encoding;

import java.math.BigInteger;

/**
 * Base-36 codec.
 */
public final class Base36Codec {

	/**
	 * Converts the byte array to base-36 string.
	 * <p>
	 * The only implement is:
	 * <code>return new BigInteger(bytes).{@link BigInteger#toString(int) toString}({@link Character#MAX_RADIX Character.MAX_RADIX});</code>
	 * An empty array gives an empty string.
	 * </p>
	 * 
	 * @param bytes specifies the byte array.
	 * 
	 * @return the base-36 string.
	 */
	public static String toBase36String(byte[] bytes) {
		// Negative numbers come out with a leading minus sign because BigInteger reads the bytes
		// as two's complement; for example, a single byte 0xFF gives "-1".
		return bytes.length == 0 ? "" : new BigInteger(bytes).toString(Character.MAX_RADIX);
	}
}
