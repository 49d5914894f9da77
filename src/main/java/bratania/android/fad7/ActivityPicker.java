/*
 * Relays the intent it was started with to the system activity picker, copying only the title and
 * target-intent extras, and passes the picker's result code and data back to its own caller before
 * finishing. Launching waits 500 ms after the first resume, and a flag stored in the incoming
 * intent keeps later resumes from opening the picker again.
 */
package bratania.android.fad7;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

/**
 * Forwards the call to the system activity picker and returns its result.
 */
public final class ActivityPicker extends ActivityWithFragments
{
  private static final String CLASS_NAME = ActivityPicker.class.getName();

  private static final String FORWARDED_CALL_KEY = CLASS_NAME + ".FORWARDED_CALL";

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode)
    {
      // Request code 99 is the picker started in onResume(); its result becomes this activity's
      // result unchanged, including a cancel.
      case 99:
        setResult(resultCode, data);
        finish();

      default:
        break;
    }//switch
  }//onActivityResult()

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    getSettings().setLayoutId(R.LayoutRes.fad7_f5f48ccd__activity__picker);

    super.onCreate(savedInstanceState);
  }//onCreate()

  @Override
  protected void onResume()
  {
    super.onResume();

    // The flag is only set inside the delayed runnable, so a resume within the 500 ms window can
    // schedule a second launch.
    if (!getIntent().getBooleanExtra(FORWARDED_CALL_KEY, false))
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run()
        {
          // The delay gives the user time to leave; a finishing activity must not start the
          // picker.
          if (isFinishing())
            return;

          getIntent().putExtra(FORWARDED_CALL_KEY, true);//otherwise infinite loop!
          Intent i = new Intent(Intent.ACTION_PICK_ACTIVITY);
          if (getIntent().hasExtra(Intent.EXTRA_TITLE))
            i.putExtra(Intent.EXTRA_TITLE, getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE));
          if (getIntent().hasExtra(Intent.EXTRA_INTENT))
            i.putExtra(Intent.EXTRA_INTENT, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_INTENT));

          startActivityForResult(i, 99);
        }//run()
      }, 500);
  }//onResume()

}//ActivityPicker
