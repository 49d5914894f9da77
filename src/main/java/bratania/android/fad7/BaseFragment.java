package bratania.android.fad7;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import bratania.android.broadcast.Broadcasts;
import bratania.android.intent.MessageHelper;

/**
 * Base fragment. Its settings are kept in its arguments, which the constructor creates. Shown as a dialog, it is an
 * alert dialog with the title, message and buttons set here, and the view that {@link #onCreateView} gives; a
 * button sends its message with {@link #sendMessage(Message)}.
 */
public class BaseFragment extends DialogFragment
{
  private static final String CLASS_NAME = BaseFragment.class.getName();

  /**
   * The title: a string resource id or a char sequence.
   */
  public static final String EXTRA_TITLE = CLASS_NAME + ".TITLE";

  private static final String EXTRA_REQUEST_CODE = CLASS_NAME + ".REQUEST_CODE";
  private static final String EXTRA_MESSAGE = CLASS_NAME + ".MESSAGE";
  private static final String EXTRA_POSITIVE_BUTTON_TEXT = CLASS_NAME + ".POSITIVE_BUTTON_TEXT";
  private static final String EXTRA_POSITIVE_BUTTON_MESSAGE = CLASS_NAME + ".POSITIVE_BUTTON_MESSAGE";
  private static final String EXTRA_NEGATIVE_BUTTON_TEXT = CLASS_NAME + ".NEGATIVE_BUTTON_TEXT";
  private static final String EXTRA_NEGATIVE_BUTTON_MESSAGE = CLASS_NAME + ".NEGATIVE_BUTTON_MESSAGE";
  private static final String EXTRA_NEUTRAL_BUTTON_TEXT = CLASS_NAME + ".NEUTRAL_BUTTON_TEXT";
  private static final String EXTRA_NEUTRAL_BUTTON_MESSAGE = CLASS_NAME + ".NEUTRAL_BUTTON_MESSAGE";
  private static final String EXTRA_DEFAULT_VALUE = CLASS_NAME + ".DEFAULT_VALUE";

  /**
   * Explicit callbacks; when there are none, messages go to the parent fragment or the activity.
   */
  private FragmentCallbacks<?>[] callbacks;

  /**
   * The context the broadcast receiver is registered with, {@code null} while it is not registered.
   */
  private Context receiverContext;

  public BaseFragment()
  {
    super();

    // Created here so setters can be chained right after the constructor.
    setArguments(new Bundle());
  }//BaseFragment()

  public BaseFragment(int requestCode, FragmentCallbacks<?>... callbacks)
  {
    // this() must come first, so the arguments exist before setHandlerCode() writes to them.
    this();

    setHandlerCode(requestCode);
    setCallbacks(callbacks);
  }//BaseFragment()

  /**
   * Makes sure the fragment has arguments.
   *
   * @return this fragment.
   */
  public <T extends BaseFragment> T initArguments()
  {
    if (getArguments() == null)
      setArguments(new Bundle());
    // Unchecked cast: a wrong T fails with ClassCastException at the caller, not here.
    return (T) this;
  }//initArguments()

  public int getRequestCode()
  {
    // 0 when no request code was set.
    return getArguments().getInt(EXTRA_REQUEST_CODE, 0);
  }//getRequestCode()

  /**
   * Sets the request code, which the host's {@link MessageHandler} receives with each message.
   *
   * @return this fragment.
   */
  public <T extends BaseFragment> T setHandlerCode(int code)
  {
    getArguments().putInt(EXTRA_REQUEST_CODE, code);
    return (T) this;
  }//setHandlerCode()

  /**
   * @return this fragment.
   */
  public <T extends BaseFragment> T build()
  {
    return (T) this;
  }//build()

  public <T extends BaseFragment> T setTitle(int titleId)
  {
    // Both setTitle() overloads use the same key, so the last one wins. onCreateDialog() tells
    // them apart by type.
    getArguments().putInt(EXTRA_TITLE, titleId);
    return (T) this;
  }//setTitle()

  public <T extends BaseFragment> T setTitle(CharSequence title)
  {
    getArguments().putCharSequence(EXTRA_TITLE, title);
    return (T) this;
  }//setTitle()

  public <T extends BaseFragment> T setMessage(int messageId)
  {
    getArguments().putInt(EXTRA_MESSAGE, messageId);
    return (T) this;
  }//setMessage()

  /**
   * Sets the positive button, which sends a message with {@code what} -3.
   */
  public <T extends BaseFragment> T setPositiveButton(int textId)
  {
    return setPositiveButton(textId, Message.obtain(null, -3));
  }//setPositiveButton()

  public <T extends BaseFragment> T setPositiveButton(int textId, Message msg)
  {
    getArguments().putInt(EXTRA_POSITIVE_BUTTON_TEXT, textId);
    // A null message makes the button only close the dialog, since the listener sends nothing
    // then.
    getArguments().putParcelable(EXTRA_POSITIVE_BUTTON_MESSAGE, msg);
    return (T) this;
  }//setPositiveButton()

  /**
   * Sets the negative button, which sends a message with {@code what} -1.
   */
  public <T extends BaseFragment> T setNegativeButton(int textId)
  {
    return setNegativeButton(textId, Message.obtain(null, -1));
  }//setNegativeButton()

  public <T extends BaseFragment> T setNegativeButton(int textId, Message msg)
  {
    getArguments().putInt(EXTRA_NEGATIVE_BUTTON_TEXT, textId);
    getArguments().putParcelable(EXTRA_NEGATIVE_BUTTON_MESSAGE, msg);
    return (T) this;
  }//setNegativeButton()

  /**
   * Sets the neutral button, which sends a message with {@code what} -2.
   */
  public <T extends BaseFragment> T setNeutralButton(int textId)
  {
    return setNeutralButton(textId, Message.obtain(null, -2));
  }//setNeutralButton()

  public <T extends BaseFragment> T setNeutralButton(int textId, Message msg)
  {
    getArguments().putInt(EXTRA_NEUTRAL_BUTTON_TEXT, textId);
    getArguments().putParcelable(EXTRA_NEUTRAL_BUTTON_MESSAGE, msg);
    return (T) this;
  }//setNeutralButton()

  public <T extends BaseFragment> T setDefaultValue(long value)
  {
    getArguments().putLong(EXTRA_DEFAULT_VALUE, value);
    return (T) this;
  }//setDefaultValue()

  /**
   * Gets the value of the fragment. Subclasses that let the user pick a value override it.
   *
   * @return the default value, {@code 0} if none was set.
   */
  public long getValue(int which)
  {
    // which is ignored here.
    return getArguments().getLong(EXTRA_DEFAULT_VALUE, 0);
  }//getValue()

  /**
   * Sets the callbacks whose messengers receive the messages of this fragment. They are not kept in the arguments,
   * so a re-created fragment sends to its parent fragment or activity.
   */
  public <T extends BaseFragment> T setCallbacks(FragmentCallbacks<?>... callbacks)
  {
    // A null or empty array falls back to the parent fragment or activity.
    this.callbacks = callbacks;
    return (T) this;
  }//setCallbacks()

  /**
   * Shows this fragment as a dialog.
   */
  public void show(FragmentManager fm)
  {
    // The class name is the tag, so dialogs of the same class share one tag.
    show(fm, getClass().getName());
  }//show()

  /**
   * Gets a copy of a message kept in the arguments.
   *
   * @return the copy, or {@code null}.
   */
  public Message getMessageArgument(String key)
  {
    return MessageHelper.getParcelableMessage(getArguments(), key);
  }//getMessageArgument()

  /**
   * Sends a message to the messengers of the explicit callbacks; without them, to the messenger of the parent
   * fragment, or else of the activity, that is a {@link FragmentCallbacks}. A {@link MessageHandler} receives it as
   * {@link MessageHandler#onFragmentMessage(BaseFragment, int, Message)}.
   *
   * @return {@code true} if the message was sent to at least one messenger.
   */
  public boolean sendMessage(Message msg)
  {
    // Explicit callbacks, when given, replace the parent and the activity.
    FragmentCallbacks<?>[] targets = callbacks;
    if (targets == null || targets.length == 0)
    {
      // The parent fragment is used only if it is a FragmentCallbacks. Otherwise the activity is
      // used. With neither, nothing is sent and false is returned.
      Object host = getParentFragment();
      if (!(host instanceof FragmentCallbacks))
        host = getActivity();
      targets = host instanceof FragmentCallbacks ? new FragmentCallbacks<?>[] { (FragmentCallbacks<?>) host }
          : new FragmentCallbacks<?>[0];
    }//if

    boolean sent = false;
    for (FragmentCallbacks<?> target : targets)
    {
      // Unchecked cast. A null messenger is skipped and does not count as sent.
      Messenger messenger = ((FragmentCallbacks<BaseFragment>) target).getMessenger(this);
      if (messenger == null)
        continue;
      try
      {
        // A new copy per target, because a Message cannot be sent twice; the caller's message is
        // never sent itself.
        messenger.send(MessageHandler.wrap(this, Message.obtain(msg)));
        sent = true;
      }
      catch (RemoteException e)
      {
        // Logged only; the remaining targets are still tried.
        Log.e("FAD7_F5F48CCD_37.1.1", e.getMessage(), e);
      }//try-catch
    }//for

    return sent;
  }//sendMessage()

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Bundle args = getArguments();
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // Title values of any other type are ignored.
    Object title = args.get(EXTRA_TITLE);
    if (title instanceof Integer)
      builder.setTitle((Integer) title);
    else if (title instanceof CharSequence)
      builder.setTitle((CharSequence) title);
    // The message is only a string resource id.
    if (args.containsKey(EXTRA_MESSAGE))
      builder.setMessage(args.getInt(EXTRA_MESSAGE));
    // A button appears only when its text was set. All buttons share one listener, which picks the
    // message by which.
    if (args.containsKey(EXTRA_POSITIVE_BUTTON_TEXT))
      builder.setPositiveButton(args.getInt(EXTRA_POSITIVE_BUTTON_TEXT), buttonListener);
    if (args.containsKey(EXTRA_NEGATIVE_BUTTON_TEXT))
      builder.setNegativeButton(args.getInt(EXTRA_NEGATIVE_BUTTON_TEXT), buttonListener);
    if (args.containsKey(EXTRA_NEUTRAL_BUTTON_TEXT))
      builder.setNeutralButton(args.getInt(EXTRA_NEUTRAL_BUTTON_TEXT), buttonListener);

    // The fragment manager creates the view after the dialog and, for a dialog, does not call onViewCreated() with
    // it, so the dialog takes the view from here.
    View view = onCreateView(LayoutInflater.from(builder.getContext()), null, savedInstanceState);
    // With no view the dialog has only its title, message and buttons.
    if (view != null)
    {
      builder.setView(view);
      onViewCreated(view, savedInstanceState);
    }//if

    return builder.create();
  }//onCreateDialog()

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    IntentFilter filter = createIntentFilter();
    if (filter != null)
    {
      // The context is kept, so onDestroy() unregisters with the same one even when getActivity()
      // has changed or is null.
      receiverContext = getActivity();
      Broadcasts.registerReceiver(receiverContext, broadcastReceiver, filter);
    }//if
  }//onCreate()

  @Override
  public void onDestroy()
  {
    if (receiverContext != null)
    {
      receiverContext.unregisterReceiver(broadcastReceiver);
      receiverContext = null;
    }//if

    super.onDestroy();
  }//onDestroy()

  /**
   * Creates the filter of the broadcasts this fragment receives while it lives, in
   * {@link #onBroadcastReceived(BroadcastReceiver, Intent, String, Uri)}.
   *
   * @return the filter, or {@code null} (the default) for none.
   */
  protected IntentFilter createIntentFilter()
  {
    return null;
  }//createIntentFilter()

  /**
   * Called for each broadcast that matches {@link #createIntentFilter()}.
   */
  protected void onBroadcastReceived(BroadcastReceiver receiver, Intent intent, String action, Uri data)
  {
    /* does nothing */
  }//onBroadcastReceived()

  /**
   * A field, so the very instance registered in onCreate() is the one unregistered in onDestroy().
   */
  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      onBroadcastReceived(this, intent, intent.getAction(), intent.getData());
    }//onReceive()
  };//broadcastReceiver

  private final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      Message msg;
      switch (which)
      {
        case DialogInterface.BUTTON_POSITIVE:
          msg = getMessageArgument(EXTRA_POSITIVE_BUTTON_MESSAGE);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          msg = getMessageArgument(EXTRA_NEGATIVE_BUTTON_MESSAGE);
          break;
        case DialogInterface.BUTTON_NEUTRAL:
          msg = getMessageArgument(EXTRA_NEUTRAL_BUTTON_MESSAGE);
          break;
        default:
          // Any other button sends nothing.
          msg = null;
          break;
      }//switch

      if (msg != null)
        sendMessage(msg);
    }//onClick()
  };//buttonListener

}//BaseFragment
