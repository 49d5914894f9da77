package bratania.android.ids;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the attributes of a context's theme.
 */
public final class ThemeUtils {

	/**
	 * Gets the colour an attribute of the theme holds.
	 * 
	 * @param context      the context.
	 * @param attr         the attribute.
	 * @param defaultValue the value given when the theme does not hold the attribute.
	 * @return the colour.
	 */
	public static int getAttrColor(Context context, int attr, int defaultValue) {
		// The array holds one entry, so index 0 below is the requested attribute.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, defaultValue);
		} finally {
			// A TypedArray must be recycled once read; finally makes sure this happens even if
			// reading throws.
			a.recycle();
		}
	}// getAttrColor()

	/**
	 * Gets the resource id an attribute of the theme points to.
	 * 
	 * @param context the context.
	 * @param attr    the attribute.
	 * @return the resource id, or {@code 0} when the theme does not hold the attribute.
	 */
	public static int getAttrResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references. A literal value, such as a raw colour, leaves
		// resourceId at 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}// getAttrResId()

}
