package bratania.android.intent;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * An IntentBuilder which builds a service intent.
 */
public class ServiceIntentBuilder extends IntentBuilder
{
	public ServiceIntentBuilder(Context context, Intent intent)
	{
		super(context, intent);
	}// ServiceIntentBuilder()

	/**
	 * The explicit component also gives fillDataUri a class-name path part.
	 */
	public ServiceIntentBuilder(Context context, Class<? extends Service> classToStart)
	{
		this(context, new Intent(context, classToStart));
	}// ServiceIntentBuilder()

	/**
	 * Same as {@link #buildServicePendingIntent(int, int)}.
	 */
	public PendingIntent buildPendingIntent(int requestCode, int flags)
	{
		// Public entry to the protected builder, so auto-build URI filling still applies.
		return buildServicePendingIntent(requestCode, flags);
	}// buildPendingIntent()

	/**
	 * Starts the service.
	 */
	public ComponentName start()
	{
		// Returns null when no matching service is found.
		return startService();
	}// start()
}
