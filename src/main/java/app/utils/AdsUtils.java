/*
 * Supplies the AdMob app ID and the banner and interstitial ad unit IDs from string resources.
 * Each ID is checked against its expected pattern and replaced by a matching default resource when
 * it is empty or malformed. The class also builds an ad request that marks the emulator and a
 * fixed list of devices as test devices. All members are static and keep no state between calls.
 */
package app.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.internetradio.Mali.R;

public final class AdsUtils {

    public static final class AdMobHelper {

        /**
         * Device IDs added to every request from buildAdRequest, so those devices receive test
         * ads.
         */
        public static final String[] TEST_DEVICE_IDS = {"78BCFF6CF1408492DE003A8110A56AC7",
                "1CA34E41D21B5418CF8CB26132818310",
                "95181BC437D82A59D08F250057979F5B"};

        public static boolean isSdkSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }

        public static String getAdMobAppId(Context context) {
            //  Falls back to the default app ID from resources if the configured one is missing or malformed.
            String adMobAppId = context.getString(R.string.google__ad_mob__app_id);
            // App IDs put '~' between the two digit runs, e.g. "ca-app-pub-123~456" passes while
            // "ca-app-pub-123/456" falls back to the default.
            if (TextUtils.isEmpty(adMobAppId) || !adMobAppId.matches("^ca-app-pub-[0-9]+~[0-9]+$"))
                adMobAppId = context.getString(R.string.google__ad_mob__default__app_id);
            return adMobAppId;
        }

        public static String getBannerAdUnitId(Context context) {
            String adUnitId = context.getString(R.string.google__ad_mob__banner_ad_unit_id);
            // Ad unit IDs use '/' where the app ID uses '~'; the default resource is returned
            // without being checked.
            if (TextUtils.isEmpty(adUnitId) || !adUnitId.matches("^ca-app-pub-[0-9]+/[0-9]+$"))
                adUnitId = context.getString(R.string.google__ad_mob__default__banner_ad_unit_id);
            return adUnitId;
        }

        public static String getInterstitialAdUnitId(Context context) {
            String adUnitId = context.getString(R.string.google__ad_mob__interstitial_ad_unit_id);
            if (TextUtils.isEmpty(adUnitId) || !adUnitId.matches("^ca-app-pub-[0-9]+/[0-9]+$"))
                adUnitId = context.getString(R.string.google__ad_mob__default__interstitial_ad_unit_id);
            return adUnitId;
        }

        public static AdRequest buildAdRequest() {
            // The emulator is always a test device, then each entry of TEST_DEVICE_IDS is added.
            AdRequest.Builder builder = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            for (String deviceId : TEST_DEVICE_IDS) builder.addTestDevice(deviceId);
            return builder.build();
        }

    }/* END OF INNER CLASS */

}
