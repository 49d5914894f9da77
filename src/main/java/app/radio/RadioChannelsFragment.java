/*
 * Lists radio channels from a content provider in a grid, filtered by the fragment's arguments
 * (search-only, favorites-only, region, recently played) and by the text typed into a search view.
 * Each query change restarts the channels loader, whose onCreateLoader builds the SQL selection
 * from the current query field and the arguments; onLoadFinished then swaps the resulting cursor
 * into the adapter. A second loader reads the region row, and setRegionCursor starts a region
 * update when that row has never been updated. Clicks are reported by filling and sending a
 * Message that the host stored in the arguments. A broadcast lets the host trigger Back in the
 * fragment at position 0.
 */
package app.radio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.activities.BaseActivity;
import app.adapters.ChannelsAdapter;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelsUpdaterService;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import com.internetradio.Mali.R;

import bratania.android.broadcast.Broadcasts;
import bratania.android.fad7.utils.ViewFinder;
import bratania.android.ids.IdGenerator;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.utils.Strings;

import java.io.IOException;

public class RadioChannelsFragment extends RecyclerFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

  private static final String TAG = RadioChannelsFragment.class.getName();

  /**
   * Private action used both by sendBackButtonClick and by createIntentFilter, so the receiver
   * matches only this action.
   */
  private static final String BACK_BUTTON_CLICK_ACTION = TAG + ".PERFORM_BACK_BUTTON_CLICK";

  public static final String EXTRA_SHOW_FAVORITES_ONLY = TAG + ".SHOW_FAVORITES_ONLY";

  public static final String EXTRA_FOR_SEARCH_ONLY = TAG + ".FOR_SEARCH_ONLY";

  public static final String EXTRA_REGION_ID = TAG + ".REGION_ID";

  public static final String EXTRA_REGION_NAME = TAG + ".REGION_NAME";

  public static final String EXTRA_SHOW_RECENT_PLAYED_ONLY = TAG + ".SHOW_RECENT_PLAYED_ONLY";

  public static final String EXTRA_CHANNEL_ID = TAG + ".CHANNEL_ID";

  /**
   * Argument key under which setOnChannelClickedMessage stores the Message that onChannelClicked
   * later fills with the channel id and sends.
   */
  private static final String EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER = TAG + ".ON_RADIO_CHANNEL_CLICKED_LISTENER";

  /**
   * Both ids are drawn per instance at construction; the loader callbacks tell the two loaders
   * apart only by comparing loader.getId() with these fields.
   */
  private final int channelsLoaderId = IdGenerator.nextId();

  private final int regionLoaderId = IdGenerator.nextId();

  private SearchViewEx searchView;

  /**
   * Region row from the region loader; setRegionCursor closes the previous one before replacing
   * it.
   */
  private Cursor regionCursor;

  /**
   * Trimmed search text read by onCreateLoader; null or empty means no name filter.
   */
  private String query;

  private ChannelsAdapter adapter;

  /**
   * Hides the host activity's controls while the search field is being typed into and shows them
   * again when composing finishes; it does nothing if the host is not a BaseActivity.
   */
  private final SearchViewSearchAutoCompleteEx.EventListener searchEventListener = new SearchViewSearchAutoCompleteEx.EventListener() {
    @Override
    public void onReadingText() {
      final FragmentActivity activity = getActivity();
      if (activity instanceof BaseActivity)
        ((BaseActivity) activity).setControlsVisible(false);
    }

    @Override
    public void onFinishComposing() {
      final FragmentActivity activity = getActivity();
      if (activity instanceof BaseActivity)
        ((BaseActivity) activity).setControlsVisible(true);
    }
  };

  private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextChange(String newText) {
      // Non-empty text is trimmed before comparing, so "rock " equals the stored "rock" and the
      // loader is not restarted.
      if (!TextUtils.isEmpty(newText)) {
        newText = newText.trim();
      }
      if (!TextUtils.equals(query, newText)) {
        query = newText;
        // restartLoader makes onCreateLoader run again, and that reads this field, so the field
        // must be set first.
        getLoaderManager().restartLoader(channelsLoaderId, null, RadioChannelsFragment.this);
      }
      return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
      // Unlike onQueryTextChange, a submit restarts the loader even when the query has not
      // changed.
      RadioChannelsFragment.this.query = query != null ? query.trim() : null;
      getLoaderManager().restartLoader(channelsLoaderId, null, RadioChannelsFragment.this);

      return true;
    }
  };

  private final ChannelsAdapter.ChannelClickListener channelClickListener = new ChannelsAdapter.ChannelClickListener() {
    @Override
    public void onChannelClick(long channelId) {
      onChannelClicked(channelId);
    }
  };

  public RadioChannelsFragment() {}

  /**
   * Takes ownership of the given cursor: the previous one is closed, and null only closes it, as
   * onLoaderReset does. A first row whose last_update is at or below zero starts a background
   * update for the region id in the arguments.
   */
  private void setRegionCursor(Cursor cursor) {
    if (regionCursor != null)
      regionCursor.close();

    regionCursor = cursor;
    if (cursor != null && cursor.moveToFirst()) {
      final int lastUpdateColumn = cursor.getColumnIndex("last_update");
      if (cursor.getLong(lastUpdateColumn) <= 0) {
        // This region has not been updated yet. Let's go updating it...
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(getContext(), getArguments().getLong(EXTRA_REGION_ID, -1L))
            .start();
      }
    }
  }

  /**
   * Hides the keyboard, then reports the click only if a Message was set with
   * setOnChannelClickedMessage; its data bundle is replaced with one holding EXTRA_CHANNEL_ID.
   */
  private void onChannelClicked(long channelId) {
    if (searchView != null)
      ViewFinder.hideSoftKeyboard(getContext(), searchView);

    final Message msgOnChannelClickedListener = getMessageArgument(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
    if (msgOnChannelClickedListener != null) {
      final Bundle data = new Bundle();
      data.putLong(EXTRA_CHANNEL_ID, channelId);
      msgOnChannelClickedListener.setData(data);
      sendMessage(msgOnChannelClickedListener);
    }
  }

  /**
   * Broadcasts a back button click to the fragments of this class.
   *
   * @param context the context.
   */
  public static final void sendBackButtonClick(Context context) {
    Broadcasts.sendIntentAwakeAllProcesses(context, new Intent(BACK_BUTTON_CLICK_ACTION));
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Loader<Cursor> ret = null;
    // Region loader: a one-item URI built from the region id argument, which is -1 when none was
    // set.
    if (id == regionLoaderId) {
      ret = new CursorLoader(getContext(), ProviderUris.getContentItemUri(
          getContext(),
          RadioChannelsProvider.class,
          RadioChannelsProvider.RegionsTable.class,
          getArguments().getLong(EXTRA_REGION_ID, -1L)), null, null, null, null);
    } else if (id == channelsLoaderId) {
      // Shows the progress bar while the query runs; onLoadFinished and onLoaderReset switch back
      // with showContent.
      showProgress();

      final boolean forSearchOnly = getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY);
      final boolean showFavoritesOnly = getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY);
      boolean hasQuery = !TextUtils.isEmpty(query);

      String selection = "";

      // Search-only mode with no query uses "0=1", which no row matches, so nothing is listed
      // until text is typed. Because the branches are exclusive, the favorites filter is never
      // applied in search-only mode.
      if (forSearchOnly) {
        if (!hasQuery)
          selection = "0=1";
      } else if (showFavoritesOnly) {
        selection = Strings.joinWithSpaces(
            "favorite",
            '=',
            1);
      }

      if (hasQuery) {
        // sqlEscapeString quotes the text and doubles inner quotes, so "rock" becomes 'rock';
        // inserting % after the first and before the last character gives '%rock%', a substring
        // match on the display name.
        final StringBuilder likePattern = new StringBuilder(DatabaseUtils.sqlEscapeString(query));
        if (likePattern.length() >= 2) {
          likePattern.insert(1, '%');
          likePattern.insert(likePattern.length() - 1, '%');
        }

        // Each clause gets AND only when something precedes it, so the selection never starts with
        // AND; favorites mode with query rock and region 5 yields the favorite, LIKE and region_id
        // clauses joined by two ANDs.
        if (!TextUtils.isEmpty(selection))
          selection += " AND ";
        selection += Strings.joinWithSpaces("display_name",
            "LIKE", likePattern);
      }

      final long regionId = getArguments().getLong(EXTRA_REGION_ID, -1L);
      // -1 is the no-region value; with it, channels of all regions are listed.
      if (regionId != -1L) {
        if (!TextUtils.isEmpty(selection))
          selection += " AND ";
        selection += Strings.joinWithSpaces("region_id",
            '=', regionId);
      }

      String sortOrder = null;
      // Recently played mode keeps rows with last_played above zero. The sort text orders by
      // last_played descending, then by display_name case-insensitively, and carries a LIMIT 10
      // clause after the ordering.
      if (getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY, false)) {
        if (!TextUtils.isEmpty(selection))
          selection += " AND ";
        selection += Strings.joinWithSpaces("last_played",
            '>', 0L);
        sortOrder = Strings.joinWithSpaces("last_played",
            "DESC,display_name",
            "COLLATE",
            "NOCASE",
            "LIMIT",
            10);
      }

      ret = new CursorLoader(getContext(),
          ProviderUris.getContentUri(
              getContext(),
              RadioChannelsProvider.class,
              RadioChannelsProvider.RadioChannelsTable.class), null, TextUtils.isEmpty(selection) ? null
              : selection, null, sortOrder);
    }

    return ret;
  }

  /**
   * Sets id of the region this fragment will load channels of.
   *
   * @param regionId id of the region.
   *
   * @return this object.
   */
  public <T extends RadioChannelsFragment> T setRegionId(long regionId) {
    // getArguments() must already return a bundle. Both loaders read the id when they are created
    // in onActivityCreated, so set it before then.
    getArguments().putLong(EXTRA_REGION_ID, regionId);
    // Unchecked cast: the caller picks T, and a T that does not match this object's class fails
    // with ClassCastException where the result is used.
    return (T) this;
  }

  /**
   * Messages with the data extra is <code>On Radio Channel Clicked</code> property, which should include the
   * following values:
   * <ul>
   * <li>{@link #EXTRA_CHANNEL_ID}: id of the channel that was clicked</li>
   * </ul>
   *
   * @param msgOnChannelClicked the message.
   *
   * @return this object.
   */
  public <T extends RadioChannelsFragment> T setOnChannelClickedMessage(Message msgOnChannelClicked) {
    // Null removes the stored message, so later clicks are not reported.
    if (msgOnChannelClicked != null)
      getArguments().putParcelable(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER, msgOnChannelClicked);
    else
      getArguments().remove(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
    return (T) this;
  }

  public <T extends RadioChannelsFragment> T setRegionName(CharSequence name) {
    getArguments().putCharSequence(EXTRA_REGION_NAME, name);
    return (T) this;
  }

  @Override
  protected void onBroadcastReceived(BroadcastReceiver receiver, Intent intent, String action,
                                     Uri data) {
    super.onBroadcastReceived(receiver, intent, action, data);
    // Acts only in the fragment whose EXTRA_POSITION argument is 0 and which is added, not
    // detached, not removing and visible; other instances that receive the same broadcast ignore
    // it.
    if (BACK_BUTTON_CLICK_ACTION.equals(action) && getArguments().getInt(EXTRA_POSITION, -1) == 0 && isAdded()
        && !isDetached() && !isRemoving() && isVisible()) {
      final Activity activity = getActivity();
      if (activity == null) return;
      activity.onBackPressed();
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    final int id = loader.getId();
    if (id == regionLoaderId) {
      // Closes the region cursor held by setRegionCursor.
      setRegionCursor(null);
    } else if (id == channelsLoaderId) {
      // adapter is created in onActivityCreated before any loader is started there, so it exists
      // when these callbacks run.
      adapter.swapCursor(null);
      showContent();
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader,
                Cursor data) {
    final int id = loader.getId();
    if (id == regionLoaderId) {
      // The region cursor is kept in regionCursor and never handed to the adapter.
      setRegionCursor(data);
    } else if (id == channelsLoaderId) {
      // The adapter takes ownership of the cursor; showContent undoes the showProgress from
      // onCreateLoader.
      adapter.swapCursor(data);
      showContent();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    searchView = (SearchViewEx) ViewFinder.findView(view, R.id.search);
    searchView.setQueryRefinementEnabled(true);
    searchView.setSubmitButtonEnabled(true);
    searchView.setOnQueryTextListener(queryListener);
    searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchEventListener);
    // Placeholder message until onActivityCreated replaces it with the mode-specific one.
    showMessage(getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY)
        ? R.string.msg__no_favorite_radios : R.string.text__no_channels);
    getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Any scroll state change, including the start of a drag, hides the soft keyboard.
        ViewFinder.hideSoftKeyboard(getContext(), recyclerView);
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
    });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment__radio_channels;
  }

  @Override
  protected RecyclerView.LayoutManager createLayoutManager() {
    return new GridLayoutManager(getContext(),
        getResources().getInteger(R.integer.fragment__radio_channels__columns));
  }

  @Override
  protected IntentFilter createIntentFilter() {
    return new IntentFilter(BACK_BUTTON_CLICK_ACTION);
  }

  @Override
  public void onTrimMemory(int level) {
    // TRIM_MEMORY_MODERATE and above runs evictAll() on the adapter cache. TRIM_MEMORY_BACKGROUND up to
    // moderate calls trimToSize() with half of what size() returns.
    Log.d("RUY_28DCAB52_5", TAG + "#onTrimMemory() >> " + level);
    // adapter is null until onActivityCreated, so trim requests before that do nothing.
    if (adapter != null) {
      if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
        adapter.getCache().evictAll();
      } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
        adapter.getCache().trimToSize(adapter.getCache().size() / 2);
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    final boolean forSearchOnly = getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY);
    final boolean showFavoritesOnly = getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY);

    adapter = new ChannelsAdapter(getActivity(),
        !showFavoritesOnly,
        getResources().getInteger(R.integer.fragment__radio_channels__columns),
        getArguments().getCharSequence(EXTRA_REGION_NAME));
    adapter.setChannelClickListener(channelClickListener);

    setAdapter(adapter);

    // Search-only mode starts no channels loader here; the first restartLoader from the query
    // listener creates it.
    if (forSearchOnly) {
      showMessage(R.string.text__no_channels);
    } else {
      if (showFavoritesOnly)
        showMessage(R.string.msg__no_favorite_radios);
      else
        showMessage(R.string.text__loading_radios);
      getLoaderManager().initLoader(channelsLoaderId, null, this);
    }

    // The region loader starts in every mode, so an unvisited region triggers its update even in
    // search-only mode.
    getLoaderManager().initLoader(regionLoaderId, null, this);
  }

  @Override
  public void onDestroy() {
    // Detaching the cursor first closes it before the adapter's own resources are released; an
    // IOException from close is only logged.
    adapter.swapCursor(null);
    try {
      adapter.close();
    } catch (IOException e) {
      Log.e("RUY_28DCAB52_5", e.getMessage(), e);
    }

    super.onDestroy();
  }

}
