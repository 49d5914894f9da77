package bratania.android.fad7.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Finds views and hides the soft keyboard.
 */
public final class ViewFinder
{

  /**
   * Finds a view in the activity's content.
   */
  public static View find(Activity activity, int id)
  {
    // Gives null when no view in the content has the id, including before the content view is set.
    return activity.findViewById(id);
  }//find()

  /**
   * Finds a view in the view's tree, the view itself included.
   */
  public static View find(View view, int id)
  {
    return view.findViewById(id);
  }//find()

  /**
   * Same as {@link #find(View, int)}.
   */
  public static View findView(View view, int id)
  {
    return find(view, id);
  }//findView()

  /**
   * Hides the soft keyboard from the view's window.
   */
  public static void hideSoftKeyboard(Context context, View view)
  {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // getSystemService may give null, and then nothing is hidden.
    if (imm != null)
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }//hideSoftKeyboard()

}//ViewFinder
