package bratania.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the authorities of the providers declared in the manifest.
 */
public final class ProviderAuthorities {

    /**
     * Gets the authority that the manifest gives the provider.
     *
     * @throws IllegalArgumentException if the provider is not declared.
     */
    public static String getAuthority(Context context, Class<? extends ContentProvider> providerClass) {
        try {
            // The component is looked up in this context's package, so the provider must be
            // declared in this app's manifest. authority holds the whole android:authorities
            // value, which can be several names separated by ';'.
            return context.getPackageManager().getProviderInfo(new ComponentName(context, providerClass), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure is rethrown unchecked, with the provider's class name as
            // the message.
            throw new IllegalArgumentException(providerClass.getName(), e);
        }
    }//getAuthority()

}//ProviderAuthorities
