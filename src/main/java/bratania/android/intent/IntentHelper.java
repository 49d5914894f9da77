package bratania.android.intent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Set;

/**
 * <p>
 * Helper class for some intent API methods.
 * </p>
 * <p>
 * See also {@link IntentBuilder}.
 * </p>
 */
public final class IntentHelper {

	/**
	 * Fills the data URI of the specified intent.
	 * <p>
	 * If the intent has no data, a URI is built with the application's package
	 * name as authority, the given scheme (if not empty), and the path parts:
	 * the component's class name, the sorted categories and the action. Then,
	 * if the intent has extras, they are appended as query parameters, sorted
	 * by key.
	 * </p>
	 * 
	 * @param context specifies the context.
	 * @param intent  specifies the intent which needs to have a URI.
	 * @param scheme  specifies the URI scheme.
	 * 
	 * @return the same <code>intent</code>, with its data URI filled.
	 */
	public static Intent fillDataUri(Context context, Intent intent, String scheme) {
		// An existing data URI is kept, and extras are still appended to it as query parameters.
		Uri uri = intent.getData();
		if (uri == null) {
			Uri.Builder builder = new Uri.Builder().authority(context.getPackageName());
			// An empty scheme gives a scheme-less URI with only an authority and a path.
			if (!TextUtils.isEmpty(scheme)) builder.scheme(scheme);
			ComponentName component = intent.getComponent();
			String str;
			if (component != null) {
				str = component.getClassName();
				if (!TextUtils.isEmpty(str)) builder.appendPath(str);
			}//IF component
			// Categories:
			Set<String> categories = intent.getCategories();
			if (categories != null) {
				String[] categoryArr = categories.toArray(new String[categories
						.size()]);
				// Sorting makes the path independent of the category set's iteration order.
				Arrays.sort(categoryArr);
				for (String cate : categoryArr)
					if (!TextUtils.isEmpty(cate)) builder.appendPath(cate);
			}// IF categories
			// Action:
			str = intent.getAction();
			if (!TextUtils.isEmpty(str)) builder.appendPath(str);
			uri = builder.build();
		}// IF uri
		// Taking extras:
		Bundle extras = intent.getExtras();
		if (extras != null && !extras.isEmpty()) {
			// Keys are sorted so equal extras always give the same URI, for example ?a=1&b=2
			// whatever the order they were put in.
			String[] keys = extras.keySet().toArray(new String[extras.size()]);
			Arrays.sort(keys);
			Uri.Builder builder = uri.buildUpon();
			for (String key : keys)
				builder.appendQueryParameter(key,
						String.valueOf(extras.get(key)));
			uri = builder.build();
		}// IF extras
		// setData clears any MIME type already set on the intent.
		return intent.setData(uri);
	}// fillDataUri()

	/**
	 * Gets a parcelable {@link Message} extra from the key <code>key</code>
	 * and returns a copy of it made by {@link Message#obtain(Message)}.
	 * 
	 * @param intent specifies the intent object.
	 * @param key    specifies the key.
	 * 
	 * @return the copied message, or {@code null} if there is none.
	 */
	public static Message getMessageExtra(Intent intent, String key) {
		Message mes = intent.getParcelableExtra(key);
		// Returns a copy so the caller can recycle or send it without touching the one in the
		// extras.
		return mes == null ? null : Message.obtain(mes);
	}//getMessageExtra()
}
