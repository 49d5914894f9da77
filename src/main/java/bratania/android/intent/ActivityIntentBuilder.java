package bratania.android.intent;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * An IntentBuilder which builds an activity intent.
 * 
 * 
 **/
public class ActivityIntentBuilder extends IntentBuilder
{
	/**
	 * Prefixing extras with the class name keeps their keys apart from other applications' extras.
	 */
	private static final String CLASSNAME = ActivityIntentBuilder.class.getName();
	/**
	 * This is the activity's title.
	 */
	public static final String EXTRA_TITLE = CLASSNAME + ".TITLE";
	/**
	 * This is the activity's theme.
	 */
	public static final String EXTRA_THEME = CLASSNAME + ".THEME";
	/**
	 * This is the activity's styles.
	 */
	public static final String EXTRA_STYLES = CLASSNAME + ".STYLES";
	/**
	 * This is the activity's attribute styles.
	 */
	public static final String EXTRA_ATTR_STYLES = CLASSNAME + ".ATTR_STYLES";

	/**
	 * Constructs an <code>ActivityIntentBuilder</code> object.
	 * 
	 * 
	 * @param context see {@link IntentBuilder#IntentBuilder(Context, Intent)}.
	 * 
	 * @param intent see {@link IntentBuilder#IntentBuilder(Context, Intent)}.
	 */
	public ActivityIntentBuilder(Context context, Intent intent)
	{
		super(context, intent);
	}// ActivityIntentBuilder()

	/**
	 * This calls {@link #buildPendingIntent(int, int, Bundle)} with a {@code null} value for the parameter
	 * {@code options}.
	 */
	public PendingIntent buildPendingIntent(int requestCode, int flags)
	{
		// A null options bundle takes the four-argument PendingIntent.getActivity path on old
		// platforms too.
		return buildPendingIntent(requestCode, flags, null);
	}// buildPendingIntent()

	/**
	 * Same as {@link #buildActivityPendingIntent(int, int, Bundle)}.
	 */
	public PendingIntent buildPendingIntent(int requestCode, int flags, Bundle options)
	{
		// Public entry to the protected builder, so the data URI is filled first when auto-build
		// is on.
		return buildActivityPendingIntent(requestCode, flags, options);
	}// buildPendingIntent()

	/**
	 * Starts the activity.
	 */
	public void start()
	{
		// Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which newTaskFlags()
		// adds.
		startActivity();
	}// start()

	/**
	 * Adds {@link Intent#FLAG_ACTIVITY_NEW_TASK Intent.FLAG_ACTIVITY_NEW_TASK},
	 * {@link Intent#FLAG_ACTIVITY_CLEAR_TOP Intent.FLAG_ACTIVITY_CLEAR_TOP} and
	 * {@link Intent#FLAG_ACTIVITY_CLEAR_TASK Intent.FLAG_ACTIVITY_CLEAR_TASK} flags.
	 * 
	 * @return this builder.
	 */
	public <T extends ActivityIntentBuilder> T newTaskFlags()
	{
		// CLEAR_TASK only takes effect together with NEW_TASK, so these flags are combined in one
		// call.
		return addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}// newTaskFlags()
}
