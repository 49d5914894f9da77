package bratania.android.fad7;

import android.os.Messenger;

/**
 * A host that receives the messages of its fragments.
 */
public interface FragmentCallbacks<F extends BaseFragment>
{

  /**
   * Gives the messenger that receives the fragment's messages.
   *
   * @return the messenger, or {@code null} if the host does not take the fragment's messages.
   */
  Messenger getMessenger(F fragment);

}//FragmentCallbacks
