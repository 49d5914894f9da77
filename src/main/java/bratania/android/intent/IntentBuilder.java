package bratania.android.intent;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * <p>
 * Helps you to build intent faster and easier.
 * </p>
 * This builder is not thread-safe.
 * <p>
 * See also {@link IntentHelper}.
 * </p>
 * <p>
 * If {@link #autoBuildUriForPendingIntent} is turned on, pending intents built by this builder get a data URI made
 * from the intent's component, categories, action and extras, so that intents which differ only in their extras are
 * told apart. If it is turned off, make sure that you put something to make the intent unique so your pending intent
 * will cover the purpose.
 * </p>
 */
public class IntentBuilder
{
	/**
	 * Extra keys are prefixed with this class name to keep them from colliding with other extras.
	 */
	private static final String CLASSNAME = IntentBuilder.class.getName();
	/**
	 * This field can be one of these types: {@link android.content.Intent#putExtra(String, CharSequence)},
	 * {@link android.content.Intent#putExtra(String, CharSequence[])}, {@link android.content.Intent#putExtra(String, String)},
	 * {@link android.content.Intent#putExtra(String, boolean[])}, {@link android.content.Intent#putExtra(String, boolean)},
	 * {@link android.content.Intent#putExtra(String, byte[])}, {@link android.content.Intent#putExtra(String, byte)},
	 * {@link android.content.Intent#putExtra(String, char[])}, {@link android.content.Intent#putExtra(String, char)}, {@link android.content.Intent#putExtra(String, double[])},
	 * {@link android.content.Intent#putExtra(String, double)}, {@link android.content.Intent#putExtra(String, float[])}, {@link android.content.Intent#putExtra(String, float)},
	 * {@link android.content.Intent#putExtra(String, int[])}, {@link android.content.Intent#putExtra(String, int)}, {@link android.content.Intent#putExtra(String, long[])},
	 * {@link android.content.Intent#putExtra(String, long)}, {@link android.content.Intent#putExtra(String, short[])}, {@link android.content.Intent#putExtra(String, short)},
	 * {@link android.content.Intent#putExtra(String, String[])}, {@link android.content.Intent#putExtra(String, Serializable)}, {@link android.content.Intent#putExtra(String, Bundle)},
	 * {@link android.content.Intent#putExtra(String, Parcelable)}, {@link android.content.Intent#putExtra(String, Parcelable[])}.
	 */
	public static final String EXTRA_CALLER_ATTACHMENT = CLASSNAME + ".CALLER_ATTACHMENT";
	/**
	 * Key of the list of messengers. Use {@link #getMessengers(Intent)} to read it: <blockquote>
	 * 
	 * <pre>
	 * ArrayList&lt;Messenger&gt; messengers = IntentBuilder.getMessengers(intent);
	 * </pre>
	 * 
	 * </blockquote>
	 */
	public static final String EXTRA_MESSENGERS = CLASSNAME + ".MESSENGERS";
	/**
	 * See {@link #addPostPendingIntents(Intent, PendingIntent...)}.
	 */
	public static final String EXTRA_POST_PENDING_INTENTS = CLASSNAME + ".POST_PENDING_INTENTS";

	/**
	 * Adds a number of {@link Messenger Messengers} to the intent.
	 * <p>
	 * Do not worry if there are duplicated messengers.
	 * </p>
	 * 
	 * @param intent     specifies the intent that will be added an array of messengers. You can get
	 *                   them later by using method:
	 *                   {@link IntentBuilder#getMessengers(Intent)}.
	 * @param messengers specifies the messengers to be added.
	 */
	public static void addMessengers(Intent intent, Messenger... messengers)
	{
		// The stored list is read back from the intent and rewritten as a whole below.
		ArrayList<Messenger> mes = getMessengers(intent);
		if (mes == null) mes = new ArrayList<Messenger>();
		// Duplicated values are counted once:
		HashSet<Messenger> set = new HashSet<Messenger>(mes);
		// Passing the messengers through a HashSet drops duplicates but does not keep the order
		// they were added in.
		Collections.addAll(set, messengers);
		intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, new ArrayList<Messenger>(set));
	}// addMessengers()

	/**
	 * Adds some {@link PendingIntent} to be sent after this pending intent is finished. Very useful in case we want to do something like send a message that current
	 * activity is clearly ok / not ok, or something like that.
	 * 
	 * @param intent to receive extra pending intents.
	 * 
	 * @param pendings the pending intents to be added.
	 */
	public static void addPostPendingIntents(Intent intent, PendingIntent... pendings)
	{
		// Duplicates are kept and order is preserved, unlike with messengers.
		ArrayList<PendingIntent> pis = getPostPendingIntents(intent);
		if (pis == null) pis = new ArrayList<PendingIntent>();
		// A null pendings array throws here.
		Collections.addAll(pis, pendings);
		// The list is written back, so an intent without the extra gets one even when pendings is
		// empty.
		intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, pis);
	}// addPostPendingIntents()

	/**
	 * Removes all {@link Messenger Messengers} in the intent's extra.
	 * 
	 * @param intent specifies the intent. This must be the one that had been added list of messengers.
	 */
	public static void clearMessengers(Intent intent)
	{
		intent.removeExtra(EXTRA_MESSENGERS);
	}// clearMessengers()

	/**
	 * Removes all {@link PendingIntent Post-Pending-Intents} in the intent's extra.
	 * 
	 * @param intent specifies the intent. This must be the one which had been added extra post pending intents.
	 */
	public static void clearPostPendingIntents(Intent intent)
	{
		intent.removeExtra(EXTRA_POST_PENDING_INTENTS);
	}// clearPostPendingIntents()

	/**
	 * Gets the array list of messengers.
	 * 
	 * @param intent specifies the intent that has been added a number of messengers.
	 * 
	 * @return the array list of messengers, or {@code null}.
	 */
	public static ArrayList<Messenger> getMessengers(Intent intent)
	{
		// Null when no messengers were added; the returned list is the one stored in the extras.
		return intent.getParcelableArrayListExtra(EXTRA_MESSENGERS);
	}// getMessengers()

	/**
	 * Gets the list of post pending intents to be fired after current pending intent is finished.
	 * 
	 * @param intent specifies the intent. This must be added a number of post pending intents.
	 * 
	 * @return see {@link #addPostPendingIntents(Intent, PendingIntent...)}, or {@code null}.
	 */
	public static ArrayList<PendingIntent> getPostPendingIntents(Intent intent)
	{
		return intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
	}// getPostPendingIntents()

	/**
	 * Removes some {@link Messenger Messengers} from the intent's extra.
	 * 
	 * @param intent     see {@link #getMessengers(Intent)}.
	 * @param messengers see {@link #addMessengers(Intent, Messenger...)}.
	 */
	public static void removeMessengers(Intent intent, Messenger... messengers)
	{
		ArrayList<Messenger> mes = getMessengers(intent);
		// Nothing is written back when the list is absent or empty, so no empty extra is created.
		if (mes == null || mes.isEmpty()) return;
		for (Messenger mes0 : messengers)
			mes.remove(mes0);
		// Written back even when nothing was removed.
		intent.putParcelableArrayListExtra(EXTRA_MESSENGERS, mes);
	}// removeMessengers()

	/**
	 * Removes some {@link PendingIntent} from extra post pending intents.
	 * 
	 * @param intent to receive extra pending intents.
	 * 
	 * @param pendings see {@link #addPostPendingIntents(Intent, PendingIntent...)}.
	 */
	public static void removePostPendingIntents(Intent intent, PendingIntent... pendings)
	{
		ArrayList<PendingIntent> pis = getPostPendingIntents(intent);
		if (pis == null || pis.isEmpty()) return;
		for (PendingIntent pi : pendings)
			pis.remove(pi);
		intent.putParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS, pis);
	}// removePostPendingIntents()

	/**
	 * Calls {@link #sendPostPendingIntents(Intent, boolean) sendPostPendingIntents(intent, true)}.
	 */
	public static boolean sendPostPendingIntents(Intent intent)
	{
		return sendPostPendingIntents(intent, true);
	}// sendPostPendingIntents()

	/**
	 * Fires all {@link PendingIntent Post-Pending-Intents} which has been added to the intent's extra.
	 * 
	 * @param intent specifies the intent which has been added.
	 * 
	 * @param afterError if set true, any time exceptions occur, the operation logs them and continues to send the next pending intents. Otherwise, it will throw a
	 *                   {@link RuntimeException} immediately.
	 * 
	 * @return {@code true} if there were post pending intents and all of them were sent, {@code false} otherwise.
	 */
	public static boolean sendPostPendingIntents(Intent intent, boolean afterError)
	{
		// Stays false when there is no list or the list is empty, so false does not always mean a
		// failure.
		boolean result = false;
		ArrayList<PendingIntent> pis = getPostPendingIntents(intent);
		if (pis != null && !pis.isEmpty())
		{
			int failures = 0;
			for (PendingIntent pi : pis)
				try
				{
					// Sent in list order, one at a time.
					pi.send();
				} catch (Throwable t)
				{
					// With afterError false, the first failure stops the loop, so later pending
					// intents are not sent.
					if (!afterError) throw new RuntimeException(t);
					Log.e("RES_F869B0AB_9.2.0", t.getMessage(), t);
					// Counts failures; the loop carries on with the rest.
					++failures;
				}
			// For example, one failure among three sends gives false, even though two were sent.
			result = failures == 0;
		}
		return result;
	}// sendPostPendingIntents()

	private final Context context;

	private final Intent intent;
	/**
	 * Off by default, so pending intents use the intent exactly as it was configured.
	 */
	private boolean      autoBuildUriForPendingIntent = false;

	/**
	 * Constructs an <code>IntentBuilder</code> object.
	 * <p>
	 * Will call {@link #IntentBuilder(Context, Intent)}; with the argument <code>intent</code> is
	 * <code>{@link Intent#Intent() new Intent()}</code>.
	 * </p>
	 * 
	 * @param context specifies the context for creating a pending intent or starting an intent.
	 */
	public IntentBuilder(Context context)
	{
		// The fresh intent has no component or action until they are set through the builder.
		this(context, new Intent());
	}// IntentBuilder()

	/**
	 * Constructs an <code>IntentBuilder</code> object.
	 * 
	 * @param context specifies the context for creating a pending intent or starting an intent.
	 * @param intent  specifies the intent; it is used as it is, not copied.
	 */
	public IntentBuilder(Context context, Intent intent)
	{
		this.context = context;
		// The builder shares the caller's intent, so later changes through either one are seen by
		// both.
		this.intent = intent;
	}// IntentBuilder()

	/**
	 * Adds some categories.
	 *
	 * @param categories specifies the categories to be added.
	 * @return this builder.
	 */
	public <T extends IntentBuilder> T addCategories(String... categories)
	{
		for (String cate : categories)
			intent.addCategory(cate);

		// Returns this through an unchecked cast so subclass builders can chain calls.
		return (T) this;
	}// addCategories()

	/**
	 * Adds some flags.
	 *
	 * @param flags specifies the flags.
	 * @return this builder.
	 */
	public <T extends IntentBuilder> T addFlags(int flags)
	{
		// Flags are OR'ed in; earlier flags are never cleared.
		intent.addFlags(flags);
		return (T) this;
	}//addFlags()

	/**
	 * Adds a list of messengers. This is just a shorthand for {@link #addMessengers(Intent, Messenger...)}.
	 *
	 * @param messengers see {@link #addMessengers(Intent, Messenger...)}.
	 * @return this builder.
	 */
	public <T extends IntentBuilder> T addMessengers(Messenger... messengers)
	{
		addMessengers(intent, messengers);
		return (T) this;
	}// addMessengers()

	/**
	 * Adds some {@link PendingIntent} to the list that will be fired after current pending intent has been finished.
	 * 
	 * @param pendings the pending intents to be added.
	 * 
	 * @return this builder.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IntentBuilder> T addPostPendingIntents(PendingIntent... pendings)
	{
		addPostPendingIntents(intent, pendings);
		return (T) this;
	}// addPostPendingIntents()

	/**
	 * Builds the intent. This is just an alias for the method <code>{@link #getIntent()}</code>.
	 *
	 * @return the pre-configured intent.
	 */
	public Intent build()
	{
		// Returns the live intent, not a copy, so later builder calls still change it.
		return intent;
	}// build()

	/**
	 * This calls {@link #buildActivityPendingIntent(int, int, Bundle) buildActivityPendingIntent(requestCode, flags, null)}.
	 */
	protected PendingIntent buildActivityPendingIntent(int requestCode, int flags)
	{
		return buildActivityPendingIntent(requestCode, flags, null);
	}//buildActivityPendingIntent()

	/**
	 * Same as {@link PendingIntent#getActivity(Context, int, Intent, int)}.<br />
	 * if {@link #autoBuildUriForPendingIntent}, the intent's data uri will be filled first, making this pending intent able to play with extra(s).
	 * 
	 * @param requestCode see {@link PendingIntent#getActivity(Context, int, Intent, int)}.
	 * @param flags see {@link PendingIntent#getActivity(Context, int, Intent, int)}.
	 * @param options {@link android.os.Build.VERSION_CODES#JELLY_BEAN} or above only.
	 * 
	 * @return the required pending intent.
	 */
	protected PendingIntent buildActivityPendingIntent(int requestCode, int flags, Bundle options)
	{
		// The intent is changed in place, so after this call its data URI stays set and later
		// builds reuse it.
		if (isAutoBuildUriForPendingIntent()) IntentHelper.fillDataUri(context, intent, "res");
		// The options overload exists from API 16; older platforms silently drop the options.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? PendingIntent.getActivity(context, requestCode, build(), flags, options) :
				PendingIntent.getActivity(context, requestCode, build(), flags);
	}// buildActivityPendingIntent()

	/**
	 * Same as {@link PendingIntent#getBroadcast(Context, int, Intent, int)}.<br />
	 * if {@link #autoBuildUriForPendingIntent}, the intent's data uri will be filled first, making this pending intent able to play with extra(s).
	 * 
	 * @param requestCode see {@link PendingIntent#getBroadcast(Context, int, Intent, int)}.
	 * @param flags see {@link PendingIntent#getBroadcast(Context, int, Intent, int)}.
	 * 
	 * @return the required pending intent.
	 */
	protected PendingIntent buildBroadcastPendingIntent(int requestCode, int flags)
	{
		// Same in-place URI fill as for activity pending intents.
		if (isAutoBuildUriForPendingIntent()) IntentHelper.fillDataUri(context, intent, "res");
		return PendingIntent.getBroadcast(context, requestCode, build(), flags);
	}// buildBroadcastPendingIntent()

	/**
	 * Same as {@link PendingIntent#getService(Context, int, Intent, int)}.<br />
	 * if {@link #autoBuildUriForPendingIntent}, the intent's data uri will be filled first, making this pending intent able to play with extra(s).
	 * 
	 * @param requestCode see {@link PendingIntent#getService(Context, int, Intent, int)}.
	 * @param flags see {@link PendingIntent#getService(Context, int, Intent, int)}.
	 * 
	 * @return the required pending intent.
	 */
	protected PendingIntent buildServicePendingIntent(int requestCode, int flags)
	{
		// Same in-place URI fill as for activity pending intents.
		if (isAutoBuildUriForPendingIntent()) IntentHelper.fillDataUri(context, intent, "res");
		return PendingIntent.getService(context, requestCode, build(), flags);
	}// buildServicePendingIntent()

	/**
	 * Clears the list of messengers that have just been added to this intent.
	 *
	 * @return this builder.
	 *
	 * @see #addMessengers(Messenger...)
	 */
	public <T extends IntentBuilder> T clearMessengers()
	{
		clearMessengers(intent);
		return (T) this;
	}// clearMessengers()

	/**
	 * Clears the list of pending intents that will be fired at the end of current pending intent.
	 * 
	 * @return see {@link #addPostPendingIntents(PendingIntent...)}.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IntentBuilder> T clearPostPendingIntents()
	{
		clearPostPendingIntents(intent);
		return (T) this;
	}// clearPostPendingIntents()

	/**
	 * This will use {@link IntentHelper#getMessageExtra(Intent, String)} to clone one that has been previously put into extra.
	 * 
	 * @param name specifies the key.
	 * 
	 * @return <blockquote>
	 * 
	 *         <pre>
	 * IntentHelper.getMessageExtra({@link #getIntent()}, name);
	 * </pre>
	 * 
	 *         </blockquote>
	 * 
	 * @see IntentHelper#getMessageExtra(Intent, String)
	 */
	public Message cloneMessage(String name)
	{
		// Returns a copy; the stored message is left untouched.
		return IntentHelper.getMessageExtra(intent, name);
	}// cloneMessage()

	/**
	 * Gets the context of this builder.
	 *
	 * @return the context.
	 */
	public Context getContext()
	{
		return context;
	}// getContext()

	/**
	 * Gets the intent of this builder. This is the same object returned by {@link #build()}.
	 *
	 * @return the internal intent.
	 */
	public Intent getIntent()
	{
		return intent;
	}//getIntent()

	/**
	 * If set true, calling {@link #buildActivityPendingIntent(int, int, Bundle)}, {@link #buildBroadcastPendingIntent(int, int)} or
	 * {@link #buildServicePendingIntent(int, int)}, we will be automatically build the uri for intent by class name, categories, action name, and extras. See also
	 * {@link #setAutoBuildUriForPendingIntent(boolean)}.
	 *
	 * @return the flag.
	 */
	public final boolean isAutoBuildUriForPendingIntent()
	{
		return autoBuildUriForPendingIntent;
	}//isAutoBuildUriForPendingIntent()

	/**
	 * Removes some categories.
	 *
	 * @param categories specifies the categories to be removed.
	 * @return this builder.
	 */
	public <T extends IntentBuilder> T removeCategories(String... categories)
	{
		// Categories that are not present are ignored.
		for (String cate : categories)
			intent.removeCategory(cate);
		return (T) this;
	}// removeCategories()

	/**
	 * Removes some messengers from current existing messengers.
	 *
	 * @param messengers see {@link #addMessengers(Messenger...)}.
	 * @return see {@link #clearMessengers()}.
	 */
	public <T extends IntentBuilder> T removeMessengers(Messenger... messengers)
	{
		removeMessengers(intent, messengers);
		return (T) this;
	}// removeMessengers()

	/**
	 * Removes some {@link PendingIntent} from extra post pending intents.
	 * 
	 * @param pendings see {@link #addPostPendingIntents(PendingIntent...)}.
	 * 
	 * @return see {@link #addPostPendingIntents(PendingIntent...)}.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IntentBuilder> T removePostPendingIntents(PendingIntent... pendings)
	{
		removePostPendingIntents(intent, pendings);
		return (T) this;
	}//removePostPendingIntents()

	/**
	 * Sets action.
	 *
	 * @param action see {@link Intent#setAction(String)}.
	 *
	 * @return this builder.
	 */
	public <T extends IntentBuilder> T setAction(String action)
	{
		intent.setAction(action);
		return (T) this;
	}// setAction()

	/**
	 * Turns auto-build uri feature for pending intent on or off. If calling {@link #buildActivityPendingIntent(int, int)} or {@link #buildBroadcastPendingIntent(int, int)} or
	 * {@link #buildServicePendingIntent(int, int)}, and this flag is set on, {@link IntentHelper#fillDataUri(Context, Intent, String)} will be executed first. See also
	 * {@link IntentHelper} and {@link #isAutoBuildUriForPendingIntent()}.
	 *
	 * @param autoBuildUriForPendingIntent on/off the option.
	 */
	public final void setAutoBuildUriForPendingIntent(boolean autoBuildUriForPendingIntent)
	{
		this.autoBuildUriForPendingIntent = autoBuildUriForPendingIntent;
	}//setAutoBuildUriForPendingIntent()

	/**
	 * Sets the callerAttachment value.
	 * <p>
	 * See {@link #EXTRA_CALLER_ATTACHMENT}.
	 * </p>
	 * 
	 * @param callerAttachment can be one of classes:
	 *                         <ul>
	 *                         <li>{@link Character}, {@code char[]}/{@link String},</li>
	 *                         <li>{@code String[]},</li>
	 *                         <li>{@link CharSequence}, {@code CharSequence[]},</li>
	 *                         <li>{@link Boolean}, {@code boolean[]},</li>
	 *                         <li>{@link Byte}, {@code byte[]},</li>
	 *                         <li>{@link Short}, {@code short[]},</li>
	 *                         <li>{@link Integer}, {@code int[]},</li>
	 *                         <li>{@link Long}, {@code long[]},</li>
	 *                         <li>{@link Float}, {@code float[]},</li>
	 *                         <li>{@link Double}, {@code double[]},</li>
	 *                         <li>{@link Serializable}, {@link Bundle}, {@link Parcelable}, {@code Parcelable[]}.</li>
	 *                         </ul>
	 * @return this builder.
	 * @throws IllegalArgumentException if the attachment is a {@code CharSequence[]} and {@link Build.VERSION#SDK_INT} is below 8, or if the attachment type is
	 *                                  not supported.
	 */
	public <T extends IntentBuilder> T setCallerAttachment(Object callerAttachment)
	{
		// Order matters: String and arrays are tested before Serializable, since they are also
		// Serializable and would otherwise be stored as Serializable extras.
		if (callerAttachment instanceof Character)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Character) callerAttachment).charValue());
		else if (callerAttachment instanceof char[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (char[]) callerAttachment);
		else if (callerAttachment instanceof String)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String) callerAttachment);
		else if (callerAttachment instanceof String[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (String[]) callerAttachment);
		else if (callerAttachment instanceof CharSequence)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence) callerAttachment);
		else if (callerAttachment instanceof CharSequence[])
		{
			// CharSequence arrays are rejected below API 8.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
				throw new IllegalArgumentException("CharSequence[] is not supported for current API level: " + Build.VERSION.SDK_INT);
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (CharSequence[]) callerAttachment);
		} else if (callerAttachment instanceof Boolean)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Boolean) callerAttachment).booleanValue());
		else if (callerAttachment instanceof boolean[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (boolean[]) callerAttachment);
		else if (callerAttachment instanceof Byte)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Byte) callerAttachment).byteValue());
		else if (callerAttachment instanceof byte[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (byte[]) callerAttachment);
		else if (callerAttachment instanceof Short)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Short) callerAttachment).shortValue());
		else if (callerAttachment instanceof short[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (short[]) callerAttachment);
		else if (callerAttachment instanceof Integer)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Integer) callerAttachment).intValue());
		else if (callerAttachment instanceof int[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (int[]) callerAttachment);
		else if (callerAttachment instanceof Long)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Long) callerAttachment).longValue());
		else if (callerAttachment instanceof long[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (long[]) callerAttachment);
		else if (callerAttachment instanceof Float)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Float) callerAttachment).floatValue());
		else if (callerAttachment instanceof float[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (float[]) callerAttachment);
		else if (callerAttachment instanceof Double)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, ((Double) callerAttachment).doubleValue());
		else if (callerAttachment instanceof double[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (double[]) callerAttachment);
		else if (callerAttachment instanceof Serializable)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Serializable) callerAttachment);
		else if (callerAttachment instanceof Bundle)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Bundle) callerAttachment);
		else if (callerAttachment instanceof Parcelable)
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Parcelable) callerAttachment);
		else if (callerAttachment instanceof Parcelable[])
			intent.putExtra(EXTRA_CALLER_ATTACHMENT, (Parcelable[]) callerAttachment);
		else
			throw new IllegalArgumentException("Unsupported attachment: " + callerAttachment);

		// A null attachment reaches the final else and throws IllegalArgumentException.
		return (T) this;
	}// setCallerAttachment()

	/**
	 * Sets the URI of the data to be used with the intent.
	 *
	 * @param data see {@link Intent#setData(Uri)}.
	 *
	 * @return this builder.
	 */
	public <T extends IntentBuilder> T setData(Uri data)
	{
		// setData clears any type set earlier, so call setType after this if both are needed.
		intent.setData(data);
		return (T) this;
	}// setData()

	/**
	 * Calls the method {@link Context#startActivity(Intent)} with the intent built by this builder.
	 */
	public void startActivity()
	{
		// Starting from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws.
		context.startActivity(this.build());
	}// startActivity()

	/**
	 * Calls the method {@link Context#startService(Intent)} with the intent built by this builder.
	 *
	 * @return see {@link Context#startService(Intent)}.
	 */
	public ComponentName startService()
	{
		return context.startService(this.build());
	}// startService()
}
