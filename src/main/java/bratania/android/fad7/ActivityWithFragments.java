package bratania.android.fad7;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

import bratania.android.broadcast.Broadcasts;
import bratania.android.intent.ActivityIntentBuilder;

/**
 * Base activity of the library: it sets its layout from its settings, receives the broadcasts of
 * {@link #getIntentFilter()} while it lives, gives its fragments a messenger with {@link #getMessenger(BaseFragment)}
 * and lets Back pop the child back stack of a visible fragment first.
 */
public class ActivityWithFragments extends AppCompatActivity implements FragmentCallbacks<BaseFragment>
{

  /**
   * Builds an intent for an activity class.
   */
  public static class IntentBuilder extends ActivityIntentBuilder
  {

    public IntentBuilder(Context context, Class<? extends Activity> activityClass)
    {
      // An explicit intent for the given class.
      super(context, new Intent(context, activityClass));
    }//IntentBuilder()

  }//IntentBuilder

  /**
   * Holds what is needed to make a fragment: its class and its arguments.
   */
  public static class FragmentInfo
  {

    private final Class<? extends Fragment> fragmentClass;

    private final int id;

    private final Bundle args;

    public FragmentInfo(Class<? extends Fragment> fragmentClass, int id, Bundle args)
    {
      this.fragmentClass = fragmentClass;
      this.id = id;
      this.args = args;
    }//FragmentInfo()

    /**
     * Makes a new fragment with a copy of the arguments, added to the arguments its constructor made if any.
     *
     * @return the new fragment.
     */
    public Fragment newFragment()
    {
      Fragment fragment;
      try
      {
        // Needs a public no-argument constructor; any failure is rethrown unchecked.
        fragment = fragmentClass.newInstance();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }//try-catch

      // Each fragment gets its own copy, so this FragmentInfo can make more fragments. putAll
      // keeps the arguments the constructor made (BaseFragment always makes some), and args win on
      // equal keys.
      if (args != null)
      {
        if (fragment.getArguments() != null)
          fragment.getArguments().putAll(new Bundle(args));
        else
          fragment.setArguments(new Bundle(args));
      }//if

      return fragment;
    }//newFragment()

  }//FragmentInfo

  /**
   * Settings, to be set before {@link #onCreate(Bundle)}.
   */
  public static class Settings
  {

    private int layoutId;

    public int getLayoutId()
    {
      return layoutId;
    }//getLayoutId()

    /**
     * Sets the layout that {@link ActivityWithFragments#onCreate(Bundle)} makes the content view; {@code 0} (the
     * default) for none.
     */
    public Settings setLayoutId(int layoutId)
    {
      this.layoutId = layoutId;
      return this;
    }//setLayoutId()

  }//Settings

  private final Settings settings = new Settings();

  /**
   * Non-null while the broadcast receiver is registered.
   */
  private BroadcastReceiver broadcastReceiver;

  public Settings getSettings()
  {
    return settings;
  }//getSettings()

  public Context getContext()
  {
    return this;
  }//getContext()

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // With 0 no content view is set and the subclass sets its own.
    if (settings.getLayoutId() != 0)
      setContentView(settings.getLayoutId());

    IntentFilter filter = getIntentFilter();
    if (filter != null)
    {
      // The receiver exists only when there is a filter, so the field is non-null only while
      // registered.
      broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          onBroadcastReceived(this, intent, intent.getAction(), intent.getData());
        }//onReceive()
      };
      Broadcasts.registerReceiver(this, broadcastReceiver, filter);
    }//if
  }//onCreate()

  @Override
  protected void onDestroy()
  {
    if (broadcastReceiver != null)
    {
      // Unregistered before super.onDestroy(), with the activity it was registered with.
      unregisterReceiver(broadcastReceiver);
      broadcastReceiver = null;
    }//if

    super.onDestroy();
  }//onDestroy()

  /**
   * Gives the filter of the broadcasts this activity receives while it lives, in
   * {@link #onBroadcastReceived(BroadcastReceiver, Intent, String, Uri)}.
   *
   * @return the filter, or {@code null} (the default) for none.
   */
  protected IntentFilter getIntentFilter()
  {
    return null;
  }//getIntentFilter()

  /**
   * Called for each broadcast that matches {@link #getIntentFilter()}.
   */
  protected void onBroadcastReceived(BroadcastReceiver receiver, Intent intent, String action, Uri data)
  {
    /* does nothing */
  }//onBroadcastReceived()

  /**
   * @return {@code null}; subclasses give the messenger of the fragments they take messages from.
   */
  @Override
  public Messenger getMessenger(BaseFragment fragment)
  {
    return null;
  }//getMessenger()

  /**
   * Pops the child back stack of the first visible fragment that has one; without such a fragment, does the
   * default.
   */
  @Override
  public void onBackPressed()
  {
    // The list may be null or hold null entries.
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    if (fragments != null)
      for (Fragment fragment : fragments)
        if (fragment != null && fragment.isVisible())
        {
          FragmentManager fm = fragment.getChildFragmentManager();
          // The count is checked first. The pop runs at once, so Back is used up only if something
          // was really popped. Only the first such fragment is popped.
          if (fm.getBackStackEntryCount() > 0 && fm.popBackStackImmediate())
            return;
        }//if

    // No visible fragment had a child back stack to pop.
    super.onBackPressed();
  }//onBackPressed()

}//ActivityWithFragments
