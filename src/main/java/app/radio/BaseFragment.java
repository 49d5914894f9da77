package app.radio;

/**
 * The app's base fragment.
 */
public class BaseFragment extends bratania.android.fad7.BaseFragment implements BaseTabFragment {

    /**
     * Nothing to release by default; subclasses that hold memory override it.
     */
    @Override
    public void onTrimMemory(int level) {
        /* does nothing */
    }

}
