package bratania.android.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * An activity intent builder for sending e-mails. Errors of type {@link ActivityNotFoundException} are logged by
 * {@link #start()}.
 */
public class EmailIntentBuilder extends ActivityIntentBuilder
{
	/**
	 * The intent carries no recipients until setRecipients or addRecipients is called.
	 */
	public EmailIntentBuilder(Context context)
	{
		// The message/rfc822 type narrows the chooser to e-mail handlers.
		super(context,
				new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
	}// EmailIntentBuilder()

	@SuppressWarnings("unchecked")
	public <T extends EmailIntentBuilder> T setRecipients(String... emailAddresses)
	{
		getIntent().putExtra(Intent.EXTRA_EMAIL, emailAddresses);
		// The cast is unchecked; a caller choosing a wrong T gets a ClassCastException at the call
		// site.
		return (T) this;
	}// setRecipients()

	/**
	 * Appends new recipients after the existing ones, if there are any.
	 * 
	 * @param emailAddresses see {@link #setRecipients(String[])}.
	 * 
	 * @return this builder.
	 */
	public <T extends EmailIntentBuilder> T addRecipients(String... emailAddresses)
	{
		// Null or empty input leaves the existing recipients untouched.
		if (emailAddresses == null || emailAddresses.length == 0) return (T) this;

		// Duplicated addresses are kept; nothing here removes them.
		String[] existedRecipients = getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL);
		if (existedRecipients != null)
		{
			String[] allRecipients = new String[existedRecipients.length + emailAddresses.length];
			System.arraycopy(existedRecipients, 0, allRecipients, 0, existedRecipients.length);
			System.arraycopy(emailAddresses, 0, allRecipients, existedRecipients.length, emailAddresses.length);
			emailAddresses = allRecipients;
		}
		return setRecipients(emailAddresses);
	}// addRecipients()

	/**
	 * Only ActivityNotFoundException is swallowed; other failures still propagate.
	 */
	@Override
	public void start()
	{
		try
		{
			super.start();
		} catch (ActivityNotFoundException e)
		{
			// The exception is logged and dropped, so callers cannot tell that no activity was
			// started.
			Log.e("RES_F869B0AB_9.2.0", e.getMessage(), e);
		}
	}// start()
}
