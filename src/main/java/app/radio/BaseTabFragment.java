package app.radio;

/**
 * A fragment shown as a tab of the main screen.
 */
public interface BaseTabFragment {

    /**
     * The tab position (int) of the fragment, in its arguments.
     */
    String EXTRA_POSITION = BaseTabFragment.class.getName() + ".POSITION";

    /**
     * Called when the activity's {@code onTrimMemory(int)} is called.
     *
     * @param level the memory trim level.
     */
    void onTrimMemory(int level);

}
