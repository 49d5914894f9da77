/*
 * Reports a radio channel as down to a remote server when another part of the app asks.
 * onStartCommand accepts only the report action and hands each such intent to a
 * ChannelDownReporter through executeRunnable; null or other intents go to the base service. The
 * reporter posts the channel id over HTTPS with basic authorization and then finishes its intent.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import app.utils.NetworkUtils;

import bratania.android.wls.BaseWakeLockService;

import java.io.OutputStream;
import java.net.HttpURLConnection;

public class RadioWebService extends
		BaseWakeLockService {

	private static final String CLASS_NAME = RadioWebService.class.getName();

	/** Action: Report a radio channel as down. */
	public static final String ACTION_REPORT_RADIO_CHANNEL_DOWN = CLASS_NAME
			+ ".REPORT_RADIO_CHANNEL_DOWN";

	/** Extra: Channel id. {@code long} value. */
	public static final String EXTRA_CHANNEL_ID = CLASS_NAME + ".CHANNEL_ID";

	public static class WebServiceLauncher extends BaseWakeLockService.WakeLockIntentBuilder {

		private static final Uri BASE_URI = new Uri.Builder()
				.authority("com.internetradio.Mali").appendPath(CLASS_NAME).build();

		private WebServiceLauncher(Context context, String action, Uri data) {
			super(context, RadioWebService.class, action, data);
		}

		/**
		 * The data URI includes the channel id, so intents for different channels stay distinct
		 * under Intent.filterEquals.
		 */
		public static WebServiceLauncher forChannel(Context context,
				long channelId) {
			return new WebServiceLauncher(context,
					ACTION_REPORT_RADIO_CHANNEL_DOWN, BASE_URI.buildUpon()
							.appendPath(ACTION_REPORT_RADIO_CHANNEL_DOWN)
							.appendPath(Long.toString(channelId)).build())
					.withChannelId(channelId);
		}

		@SuppressWarnings("unchecked")
		public <T extends WebServiceLauncher> T withChannelId(long channelId) {
			getIntent().putExtra(EXTRA_CHANNEL_ID, channelId);
			return (T) this;
		}

	}// WebServiceLauncher

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_REPORT_RADIO_CHANNEL_DOWN.equals(action)) {
				executeRunnable(new ChannelDownReporter(intent));
				// START_NOT_STICKY keeps a killed service from being restarted with a null intent
				// for this action.
				return START_NOT_STICKY;
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reports a channel down to the server.
	 */
	private class ChannelDownReporter implements Runnable {

		private final Intent intent;
		private final long channelId;

		public ChannelDownReporter(Intent intent) {
			this.intent = intent;
			// The id is -1 when the extra is missing; forChannel always sets it.
			channelId = this.intent.getLongExtra(EXTRA_CHANNEL_ID, -1);
		}

		@Override
		public void run() {
			try {
				// Without a network the report is dropped rather than queued; the finally block
				// still finishes the intent.
				if (!NetworkUtils.isNetworkAvailable(getAppContext()))
					return;

				// Builds an https URL with an explicit port 443 and a fixed path.
				String url = new Uri.Builder()
						.scheme("https")
						.encodedAuthority(
								String.format("%s:%d", "report-server.example",
										443))
						.encodedPath("/api/pdr").build()
						.toString();
				Log.d("RUY_28DCAB52_5", CLASS_NAME + " >> RadioChannelDownReporter >> " + url);

				// The body is the single radio_id field in the bytes built by
				// NetworkUtils.buildQueryBytes.
				byte[] postData = NetworkUtils.buildQueryBytes(new String[] { "radio_id" },
						new Object[] { channelId });

				HttpURLConnection conn = NetworkUtils.openConnection(url);
				// Basic authorization from a fixed account name and the password bytes in
				// app.AppConstants, Base64-encoded without line breaks as the header requires.
				conn.setRequestProperty(
						"Authorization",
						"Basic "
								+ Base64.encodeToString(
										String.format("%s:%s",
												"reporter@service.example",
												new String(
														app.AppConstants.REPORT_RADIO_PASSWORD))
												.getBytes(), Base64.NO_WRAP));
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				try {
					// Reading the response code after the body is written completes the request;
					// disconnect runs even when writing throws.
					conn.connect();
					OutputStream os = conn.getOutputStream();
					os.write(postData);
					os.close();
					Log.d("RUY_28DCAB52_5",
							CLASS_NAME + " >> responseCode="
									+ conn.getResponseCode());
				} finally {
					conn.disconnect();
				}
			} catch (Throwable err) {
				Log.e("RUY_28DCAB52_5", err.getMessage(), err);
			} finally {
				// Only an interrupted thread skips finishIntent; every other outcome, including
				// errors and no network, finishes the intent.
				if (!Thread.currentThread().isInterrupted())
					finishIntent(intent);
			}
		}

	}

}
