package bratania.android.fad7.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import bratania.android.fad7.BaseFragment;
import bratania.android.fad7.R;
import bratania.android.fad7.utils.ViewFinder;

/**
 * Fragment that contains a recycler view.
 */
public class RecyclerFragment extends BaseFragment
{
  private static final String CLASS_NAME = RecyclerFragment.class.getName();

  /** Use {@code wrap_content} for the recycler view. */
  public static final String EXTRA_USE_WRAP_CONTENT_HEIGHT = CLASS_NAME + ".USE_WRAP_CONTENT_HEIGHT";

  /**
   * Non-null once the layout is inflated; used to swap between content and progress bar.
   */
  private View contentView;
  private ProgressBar progressBar;
  private RecyclerView recyclerView;
  private TextView messageView;

  /**
   * Orientation last seen, compared in onConfigurationChanged() to detect a real rotation.
   */
  private int orientation;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    orientation = getResources().getConfiguration().orientation;
  }//onCreate()

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v;
    // Views are inflated once per view of the fragment; a second call before onDestroyView() (the
    // dialog builds the view first) returns null and the earlier views stay in use.
    if (contentView != null)
      v = null;
    else
    {
      v = inflater.inflate(getLayoutId(), container, false);
      contentView = v.findViewById(R.IdRes.fad7_f5f48ccd__fragment__recycler_view__content);
      recyclerView = (RecyclerView) ViewFinder.find(v, R.IdRes.fad7_f5f48ccd__fragment__recycler_view__recycler);
      messageView = (TextView) ViewFinder.find(v, R.IdRes.fad7_f5f48ccd__fragment__recycler_view__text__message);
      progressBar = (ProgressBar) ViewFinder.find(v, R.IdRes.fad7_f5f48ccd__fragment__recycler_view__progress_bar);
    }//if

    return v;
  }//onCreateView()

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();

    contentView = null;
  }//onDestroyView()

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // The layout manager is set after the views exist; updateLayoutManager() skips it if the
    // recycler view is missing.
    updateLayoutManager();
  }//onViewCreated()

  protected int getLayoutId()
  {

    return getArguments().getBoolean(EXTRA_USE_WRAP_CONTENT_HEIGHT, false) ? R.LayoutRes.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height
        : R.LayoutRes.fad7_f5f48ccd__fragment__recycler_view;
  }//getLayoutId()

  /** Create layout manager. Override it if you need. */
  protected RecyclerView.LayoutManager createLayoutManager()
  {

    return new LinearLayoutManager(getContext());
  }//createLayoutManager()

  protected void updateLayoutManager()
  {
    if (recyclerView != null)
      recyclerView.setLayoutManager(createLayoutManager());
  }//updateLayoutManager()

  /**
   * Indicates whether you want to recreate layout manager when there's an orientation change.
   * <p>
   * <b>Note:</b> Default value: {@code true}. Override the method if you want to change the behavior.
   * </p>
   * 
   * @return {@code true} to rebuild or {@code false} otherwise.
   */
  protected boolean rebuildOnOrientationChange()
  {

    return true;
  }//rebuildOnOrientationChange()

  public void setAdapter(RecyclerView.Adapter<?> adapter)
  {
    // The observer is moved from the old adapter to the new one so only the current adapter
    // triggers visibility updates. Needs onCreateView() to have run, else recyclerView is null.
    RecyclerView.Adapter<?> oldAdapter = recyclerView.getAdapter();
    if (oldAdapter != null)
      try
      {
        // Unregistering an observer that was never registered can throw; that is logged and
        // ignored.
        oldAdapter.unregisterAdapterDataObserver(adapterObserver);
      }
      catch (Throwable t)
      {
        Log.e("FAD7_F5F48CCD_37.1.1", t.getMessage(), t);
      }//try-catch
    if (adapter != null)
      adapter.registerAdapterDataObserver(adapterObserver);
    recyclerView.setAdapter(adapter);

    updateVisibility();
  }//setAdapter()

  public void showProgress()
  {
    if (contentView != null && progressBar != null)
    {
      contentView.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
    }//if
  }//showProgress()

  public void showContent()
  {
    if (contentView != null && progressBar != null)
    {
      progressBar.setVisibility(View.GONE);
      contentView.setVisibility(View.VISIBLE);
    }//if
  }//showContent()

  protected void updateVisibility()
  {
    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
    // With no items, an empty message means data is still loading, so the progress bar shows;
    // otherwise the message is shown in place of the list.
    if (adapter == null || adapter.getItemCount() == 0)
    {
      if (TextUtils.isEmpty(messageView.getText()))
        showProgress();
      else
      {
        showContent();
        recyclerView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
      }//if-else
    }//if
    else
    {
      showContent();
      messageView.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    }//if-else
  }//updateVisibility()

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // Only a real orientation change rebuilds the layout manager, so other configuration changes
    // keep scroll state.
    if (rebuildOnOrientationChange() && orientation != newConfig.orientation)
    {
      orientation = newConfig.orientation;
      updateLayoutManager();
    }//if
  }//onConfigurationChanged()

  private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
    @Override
    public void onChanged()
    {

      updateVisibility();
    }//onChanged()

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount)
    {

      updateVisibility();
    }//onItemRangeInserted()

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount)
    {

      updateVisibility();
    }//onItemRangeRemoved()
  };//adapterObserver

}//RecyclerFragment
