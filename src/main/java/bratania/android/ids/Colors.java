package bratania.android.ids;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Colour helpers.
 */
public final class Colors {

	/**
	 * Gets a colour from its resource id.
	 * 
	 * @param context the context.
	 * @param res     the colour resource id.
	 * @return the colour.
	 */
	public static int getColor(Context context, int res) {
		// ContextCompat uses Context.getColor on API 23 and up, and the older Resources call below
		// that.
		return ContextCompat.getColor(context, res);
	}// getColor()

}
