package bratania.android.fad7;

/**
 * The library's resources, pointing at the application's generated R values.
 */
public final class R
{

  public static final class AttrRes
  {
    public static final int actionBarStyle = com.internetradio.Mali.R.attr.actionBarStyle;
    public static final int theme = com.internetradio.Mali.R.attr.theme;
  }//AttrRes

  public static final class IdRes
  {
    public static final int fad7_f5f48ccd__fragment__recycler_view__content = com.internetradio.Mali.R.id.fad7_f5f48ccd__fragment__recycler_view__content;
    public static final int fad7_f5f48ccd__fragment__recycler_view__recycler = com.internetradio.Mali.R.id.fad7_f5f48ccd__fragment__recycler_view__recycler;
    public static final int fad7_f5f48ccd__fragment__recycler_view__text__message = com.internetradio.Mali.R.id.fad7_f5f48ccd__fragment__recycler_view__text__message;
    public static final int fad7_f5f48ccd__fragment__recycler_view__progress_bar = com.internetradio.Mali.R.id.fad7_f5f48ccd__fragment__recycler_view__progress_bar;
    public static final int fad7_f5f48ccd__text__name = com.internetradio.Mali.R.id.fad7_f5f48ccd__text__name;
  }//IdRes

  public static final class LayoutRes
  {
    public static final int fad7_f5f48ccd__activity__picker = com.internetradio.Mali.R.layout.fad7_f5f48ccd__activity__picker;
    public static final int fad7_f5f48ccd__fragment__recycler_view = com.internetradio.Mali.R.layout.fad7_f5f48ccd__fragment__recycler_view;
    public static final int fad7_f5f48ccd__fragment__recycler_view__wrap_content_height = com.internetradio.Mali.R.layout.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height;
    public static final int fad7_f5f48ccd__fragment__package_picker__list_item = com.internetradio.Mali.R.layout.fad7_f5f48ccd__fragment__package_picker__list_item;
  }//LayoutRes

  public static final class StringRes
  {
    public static final int fad7_f5f48ccd__text__pick_an_app = com.internetradio.Mali.R.string.fad7_f5f48ccd__text__pick_an_app;
  }//StringRes

  public static final class StyleableRes
  {
    public static final int[] ActionBar = com.internetradio.Mali.R.styleable.ActionBar;
    public static final int ActionBar_background = com.internetradio.Mali.R.styleable.ActionBar_background;
    public static final int ActionBar_titleTextStyle = com.internetradio.Mali.R.styleable.ActionBar_titleTextStyle;
    public static final int ActionBar_subtitleTextStyle = com.internetradio.Mali.R.styleable.ActionBar_subtitleTextStyle;
    public static final int ActionBar_popupTheme = com.internetradio.Mali.R.styleable.ActionBar_popupTheme;
    public static final int[] AppCompatTheme = com.internetradio.Mali.R.styleable.AppCompatTheme;
    public static final int AppCompatTheme_actionBarTheme = com.internetradio.Mali.R.styleable.AppCompatTheme_actionBarTheme;
  }//StyleableRes

}//R
