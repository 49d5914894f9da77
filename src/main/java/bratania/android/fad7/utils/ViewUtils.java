package bratania.android.fad7.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import bratania.android.fad7.R;

public final class ViewUtils
{

  /**
   * Styles the toolbar.
   * 
   * @param context
   *          the context. Note that it should use {@code AppCompat} theme.
   * @param toolbar
   *          the toolbar.
   * @return the styled toolbar.
   */
  public static Toolbar styleToolbar(Context context, Toolbar toolbar)
  {
    // Reads the theme's action bar style so a standalone toolbar looks like the action bar; zero
    // means the attribute is unset and the toolbar keeps its default.
    TypedArray a = context.obtainStyledAttributes(null, R.StyleableRes.ActionBar,
        R.AttrRes.actionBarStyle, 0);
    try
    {
      int resid = a.getResourceId(R.StyleableRes.ActionBar_background, 0);
      if (resid != 0)
        toolbar.setBackgroundResource(resid);
      resid = a.getResourceId(R.StyleableRes.ActionBar_titleTextStyle, 0);
      if (resid != 0)
        toolbar.setTitleTextAppearance(context, resid);
      resid = a.getResourceId(R.StyleableRes.ActionBar_subtitleTextStyle, 0);
      if (resid != 0)
        toolbar.setSubtitleTextAppearance(context, resid);
      resid = a.getResourceId(R.StyleableRes.ActionBar_popupTheme, 0);
      if (resid != 0)
        toolbar.setPopupTheme(resid);
    }//try
    finally
    {
      // Recycled in finally so the typed array is released even if styling throws.
      a.recycle();
    }//try-finally

    return toolbar;
  }//styleToolbar()

  /**
   * Inflates from the layout and styles the toolbar if needed.
   * 
   * @param context
   *          the context.
   * @param layoutId
   *          the layout id.
   * @param toolbarId
   *          id of the toolbar. The view with this id must be a {@link Toolbar}.
   * @param setTheme
   *          {@code true} to style the toolbar, or {@code false} to don't do anything.
   * @return views. {@code 0} is the parent view contains toolbar, {@code 1} is the toolbar (to save one find view by
   *         id operation).
   */
  public static View[] inflateWithToolbar(Context context, int layoutId, int toolbarId,
      boolean setTheme)
  {
    View[] views = new View[2];

    if (setTheme)
    {
      TypedArray a = context.obtainStyledAttributes(null, R.StyleableRes.AppCompatTheme,
          R.AttrRes.theme, 0);
      try
      {
        // Wraps the context with the action bar theme so the inflated toolbar picks up its
        // colours; without the attribute the original context is used.
        int resid = a.getResourceId(R.StyleableRes.AppCompatTheme_actionBarTheme, 0);
        if (resid != 0)
          context = new ContextThemeWrapper(context, resid);
      }//try
      finally
      {
        a.recycle();
      }//try-finally
    }//if

    // Inflated with no parent, so the root's layout params are not applied; the caller must add
    // the view itself.
    views[0] = LayoutInflater.from(context).inflate(layoutId, null);
    // The cast throws ClassCastException if the view is not a Toolbar; a missing view gives the
    // exception below.
    views[1] = (Toolbar) ViewFinder.find(views[0], toolbarId);

    if (views[1] == null)
      throw new IllegalArgumentException(String.format(
          "Cannot find '%s' from your toolbar layout",
          context.getResources().getResourceName(toolbarId)));

    // Styles with the themed context, so text appearances resolve against the action bar theme.
    if (setTheme)
      styleToolbar(context, (Toolbar) views[1]);

    return views;
  }//inflateWithToolbar()

}//ViewUtils
