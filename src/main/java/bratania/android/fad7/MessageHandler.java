package bratania.android.fad7;

import android.os.Handler;
import android.os.Message;

/**
 * Handler of the messages that {@link BaseFragment#sendMessage(Message)} sends: each one is unwrapped into
 * {@link #onFragmentMessage(BaseFragment, int, Message)}.
 */
public class MessageHandler extends Handler
{

  /**
   * Wraps the fragment's message: {@code what} is the fragment's request code, {@code obj} holds the fragment
   * and its message.
   */
  static Message wrap(BaseFragment fragment, Message msg)
  {
    // The target is null, so this message has no handler of its own and the caller must route it,
    // e.g. through a Messenger. obj is an Object[], not a Parcelable, so the message can only
    // reach a handler in the same process.
    return Message.obtain(null, fragment.getRequestCode(), new Object[] { fragment, msg });
  }//wrap()

  @Override
  public void handleMessage(Message msg)
  {
    // Only a message built by wrap() has this shape: two entries, the fragment and then its
    // message.
    if (msg.obj instanceof Object[])
    {
      Object[] objs = (Object[]) msg.obj;
      if (objs.length == 2 && objs[0] instanceof BaseFragment && objs[1] instanceof Message)
      {
        onFragmentMessage((BaseFragment) objs[0], msg.what, (Message) objs[1]);
        return;
      }//if
    }//if

    // Any other message goes to Handler's own handling, which does nothing by default.
    super.handleMessage(msg);
  }//handleMessage()

  /**
   * Called for each message that a fragment sent.
   *
   * @param fragment
   *          the fragment that sent the message.
   * @param requestCode
   *          the fragment's request code.
   * @param msg
   *          the fragment's message.
   */
  public void onFragmentMessage(BaseFragment fragment, int requestCode, Message msg)
  {
    /* does nothing */
  }//onFragmentMessage()

}//MessageHandler
