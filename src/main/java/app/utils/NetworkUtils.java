package app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkUtils {

    private static final Uri CONTENT_URI = Uri.parse("content://");

    /**
     * Opens a connection with 30-second connect and read timeouts.
     */
    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection result = (HttpURLConnection) new URL(url).openConnection();
        result.setConnectTimeout(30000);
        result.setReadTimeout(30000);
        return result;
    }

    /**
     * API 23+ enumerates Network objects; older versions use the deprecated getAllNetworkInfo. A
     * network counts only when both available and connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] networks = cm.getAllNetworks();
            if (networks == null) return false;
            for (Network nw : networks) {
                NetworkInfo ni = cm.getNetworkInfo(nw);
                if (ni != null && ni.isAvailable() && ni.isConnected()) return true;
            }
        } else {
            NetworkInfo[] networksInfo = cm.getAllNetworkInfo();
            if (networksInfo == null) return false;
            for (NetworkInfo ni : networksInfo) if (ni.isAvailable() && ni.isConnected()) return true;
        }

        return false;
    }// isNetworkAvailable()

    /**
     * Build query bytes. Note the values are also encoded.
     *
     * @param keys   array of keys.
     * @param values array of values.
     * @return query bytes. Returns an empty array if the specified {@code keys} or {@code values} are {@code null} or
     * they are not in same length.
     */
    public static byte[] buildQueryBytes(String[] keys, Object[] values) {
        // A null element in values throws NullPointerException from toString.
        if (keys == null || values == null || keys.length != values.length) return new byte[0];
        Uri.Builder builder = CONTENT_URI.buildUpon();
        for (int i = 0; i < keys.length; i++)
            builder.appendQueryParameter(keys[i], values[i].toString());
        return builder.build().getEncodedQuery().getBytes();
    }

    public static boolean isWifiEnabled(Context context) {
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

}/* END OF CLASS */
