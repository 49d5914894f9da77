package bratania.android.intent;

import android.os.Bundle;
import android.os.Message;

/**
 * Helps you mainly to get a Message object which is sent through a bundle. In
 * other words, it is used to call {@link Bundle#getParcelable(String)} and
 * clone the returned message.
 */
public final class MessageHelper {

    /**
     * Gets a parcelable {@link Message} object from the key <code>key</code>
     * and returns a copy of it made by {@link Message#obtain(Message)}.
     * 
     * @param bundle specifies the bundle object.
     * @param key    specifies the key.
     * 
     * @return the copied message, or {@code null} if there is none.
     */
    public static Message getParcelableMessage(Bundle bundle, String key) {
        // Null when the key is absent; a null bundle throws.
        Message mes = bundle.getParcelable(key);
        // Returns a copy so the caller can recycle or send it without touching the bundle's
        // instance.
        return mes == null ? null : Message.obtain(mes);
    }// getParcelableMessage()
}
