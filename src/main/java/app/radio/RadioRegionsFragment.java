/*
 * Shows radio regions from a content provider as a grid of cards and reports a click on one by
 * sending a Message that the host stored in the arguments. The fragment binds to the channels
 * updater service and registers a callback. That callback's state changes are posted to the
 * fragment's handler, where showEmptyMessage picks a downloading, loading or no-network message
 * for an empty list. The regions loader feeds RegionsAdapter, and on an empty result with network
 * available it starts an update of all regions. On the first loaded list, the adapter re-selects
 * the last working region saved in preferences by sending the same click message.
 */
package app.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.providers.RadioChannelsProvider;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppPreferences;
import app.utils.NetworkUtils;

import com.internetradio.Mali.R;

import bratania.android.fad7.utils.ViewFinder;
import bratania.android.ids.IdGenerator;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.wls.BaseWakeLockService;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceCallback;
import bratania.android.wls.ToastsService;

public class RadioRegionsFragment extends RecyclerFragment implements ServiceConnection,
        LoaderManager.LoaderCallbacks<Cursor> {

  private static final String TAG = RadioRegionsFragment.class.getName();

  public static final String EXTRA_REGION_ID = TAG + ".REGION_ID";

  public static final String EXTRA_REGION_NAME = TAG + ".REGION_NAME";

  private static final String EXTRA_ON_REGION_CLICK_LISTENER = TAG + ".ON_REGION_CLICK_LISTENER";

  private final int regionsLoaderId = IdGenerator.nextId();

  /**
   * Binder proxy of the updater service; it is null before onServiceConnected and after
   * onServiceDisconnected.
   */
  private IWakeLockService serviceClient;

  private RegionsAdapter adapter;

  /**
   * Bound to the looper of the thread that constructs the fragment; service callbacks post their
   * view work to it.
   */
  private final Handler handler = new Handler();

  /**
   * Last state reported by the service, written from the callback and read by showEmptyMessage.
   */
  private int serviceState = BaseWakeLockService.STATE_IDLE;

  private final IWakeLockServiceCallback serviceCallback = new IWakeLockServiceCallback.Stub() {
    @Override
    public void onStateChanged(int state) {
      // The callback runs on a binder thread, so the view update is posted to the handler rather
      // than done here.
      serviceState = state;
      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            // The message is skipped while the loader manager reports hasRunningLoaders().
            if (RadioRegionsFragment.this.getLoaderManager().hasRunningLoaders())
              return;
            showEmptyMessage();
          } catch (Throwable t) {
            Log.e("RUY_28DCAB52_5", t.getMessage(), t);
          }
        }
      });
    }

    @Override
    public void onMessage(Message msg) {
      // Do nothing
    }
  };

  /**
   * Binds region rows (_id, display_name, sub_channel_count) to cards; the column indexes are
   * cached in swapCursor and used by binding and getItemId.
   */
  protected class RegionsAdapter extends RecyclerFragment.CursorRecyclerAdapter {

    private final int columns;

    public class RegionViewHolder extends RecyclerView.ViewHolder {

      public final CardView card;

      public final TextView title;

      public final TextView subTitle;

      public RegionViewHolder(View itemView) {
        super(itemView);
        card = (CardView) ViewFinder.findView(itemView, R.id.card);
        title = (TextView) ViewFinder.findView(itemView, R.id.text__title);
        subTitle = (TextView) ViewFinder.findView(itemView, R.id.text__sub_title);
      }
    }

    private int columnId;

    private int columnDisplayName;

    private int columnSubChannelCount;

    public RegionsAdapter(Context context, int columns) {
      super(context);
      this.columns = columns;
    }

    /**
     * Does nothing if no Message was set through setOnRegionClickMessage; otherwise the message's
     * data is replaced with the region id and name.
     */
    private void sendRegionClick(long id, CharSequence name) {
      final Message msgOnRegionClickListener = RadioRegionsFragment.this.getMessageArgument(EXTRA_ON_REGION_CLICK_LISTENER);
      if (msgOnRegionClickListener != null) {
        final Bundle data = new Bundle();
        data.putLong(EXTRA_REGION_ID, id);
        data.putCharSequence(EXTRA_REGION_NAME, name);
        msgOnRegionClickListener.setData(data);
        RadioRegionsFragment.this.sendMessage(msgOnRegionClickListener);
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createRegionViewHolder(parent, viewType);
    }

    @Override
    public synchronized void swapCursor(Cursor newCursor) {
      // Column indexes are looked up before the scan below and before the base class stores the
      // cursor, so binding after notifyDataSetChanged uses this cursor's indexes.
      if (newCursor != null) {
        columnId = newCursor.getColumnIndex("_id");
        columnDisplayName = newCursor.getColumnIndex("display_name");
        columnSubChannelCount = newCursor.getColumnIndex("sub_channel_count");

        // Re-selects the last working region, if there is one.
        if (RadioRegionsFragment.this.shouldAutoSelect()) {
          // shouldAutoSelect flips its flag on its first call, so this scan runs for the first
          // non-null cursor only; -1 means no saved region, and only the first row with a matching
          // id sends a click.
          long lastRegionId = AppPreferences.getLastWorkingRadioRegionId(getContext());
          if (lastRegionId != -1L) {
            if (newCursor.moveToFirst()) {
              do {
                final long regId = newCursor.getLong(columnId);
                if (lastRegionId == regId) {
                  sendRegionClick(regId, newCursor.getString(columnDisplayName));
                  break;
                }
              } while (newCursor.moveToNext());
            }
          }
        }
      }

      // The base swap closes the old cursor. The scan above moved the new cursor's position, but
      // getItemId repositions it for each bind.
      super.swapCursor(newCursor);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindRegionViewHolder((RegionViewHolder) holder, position);
    }

    public void bindRegionViewHolder(RegionViewHolder holder, int position) {
      final Cursor cursor = getCursor();
      // getItemId(position) moves the cursor to the row that the display name and count are then read
      // from.
      final long id = getItemId(position);
      final String displayName = cursor.getString(columnDisplayName);
      final int subChannelCount = cursor.getInt(columnSubChannelCount);

      // A null name stays null instead of failing on toUpperCase.
      holder.title.setText(displayName == null ? null : displayName.toUpperCase());
      // The count both selects the plural form and fills in the number, so 3 gives the form for 3
      // with "3" inserted.
      holder.subTitle.setText(RadioRegionsFragment.this.getResources().getQuantityString(
              R.plurals.ptext__x_stations, subChannelCount, subChannelCount));
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        holder.subTitle.setTypeface(Typeface.MONOSPACE);

      // id and displayName are captured at bind time, so a click reports the row that was shown,
      // whatever the cursor's position is later.
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sendRegionClick(id, displayName);
        }
      });
    }

    @Override
    public long getItemId(int position) {
      // Returns -1 when the position cannot be reached; setHasStableIds relies on this returning
      // the row _id.
      return getCursor().moveToPosition(position) ? getCursor().getLong(columnId) : -1L;
    }

    public RegionViewHolder createRegionViewHolder(ViewGroup parent, int viewType) {
      final View view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.list_item__radio_region, parent, false);
      return new RegionViewHolder(view);
    }
  }

  /**
   * Acts only on a missing or empty cursor; service states other than busy and idle leave the
   * current message as it is.
   */
  private void showEmptyMessage() {
    final Cursor cursor = adapter.getCursor();
    if (cursor == null || cursor.getCount() <= 0) {
      switch (serviceState) {
        case BaseWakeLockService.STATE_BUSY:
          showMessage(R.string.msg__downloading_channels_data);
          break;
        case BaseWakeLockService.STATE_IDLE:
          // When idle, network available means a load is expected; without network, the retry
          // message is shown.
          showMessage(NetworkUtils.isNetworkAvailable(getContext())
                  ? R.string.text__loading_radios
                  : R.string.msg__network_not_available_try_again);
          break;
      }
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Loader<Cursor> ret = null;
    if (id == regionsLoaderId) {
      // Progress shows while the provider query runs; onLoadFinished calls showContent.
      showProgress();
      ret = new CursorLoader(getContext(),
              ProviderUris.getContentUri(getContext(),
                      RadioChannelsProvider.class,
                      RadioChannelsProvider.RegionsTable.class),
              null, null, null, null);
    }
    return ret;
  }

  /**
   * Set once the first regions list has been loaded.
   */
  private boolean regionsLoaded;

  /**
   * Tells whether a loaded regions list may open the last working region by itself: true only for
   * the first load, so the region opens once and not again when Back returns to the list.
   */
  protected boolean shouldAutoSelect() {
    final boolean ret = !regionsLoaded;
    regionsLoaded = true;
    return ret;
  }

  /**
   * Messages with the data extra is <code>On Region Click</code> property, which should include the
   * following values:
   * <ul>
   * <li>{@link #EXTRA_REGION_ID}: id of the region that was clicked</li>
   * <li>{@link #EXTRA_REGION_NAME}: name of the region</li>
   * </ul>
   *
   * @param msgOnRegionClick the message.
   * @return this object.
   */
  public <T extends RadioRegionsFragment> T setOnRegionClickMessage(Message msgOnRegionClick) {
    // Null removes the message, so region clicks and the automatic re-selection no longer send
    // anything.
    if (msgOnRegionClick != null)
      getArguments().putParcelable(EXTRA_ON_REGION_CLICK_LISTENER, msgOnRegionClick);
    else
      getArguments().remove(EXTRA_ON_REGION_CLICK_LISTENER);
    return (T) this;
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    if (loader.getId() == regionsLoaderId) {
      adapter.swapCursor(null);
      showContent();
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    if (loader.getId() == regionsLoaderId) {
      // The swap happens first, so showEmptyMessage sees the new cursor's count.
      adapter.swapCursor(data);
      // A null cursor shows an error; a non-null empty one shows the state-based message.
      if (data == null)
        showMessage(R.string.msg__unknown_error_try_again);
      else if (data.getCount() == 0) {
        showEmptyMessage();
        // A download of all regions is started only when the network is available.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
          RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(getContext()).start();
        }
      }
      // Reverses the showProgress from onCreateLoader in every outcome.
      showContent();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Created here, before onActivityCreated starts the loader and binds the service, so both
    // paths find an adapter.
    adapter = new RegionsAdapter(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
    // Stable ids come from getItemId, which returns the row _id.
    adapter.setHasStableIds(true);
    setAdapter(adapter);

    showMessage(R.string.text__loading_radios);
  }

  @Override
  protected RecyclerView.LayoutManager createLayoutManager() {
    return new GridLayoutManager(getContext(),
            getResources().getInteger(R.integer.fragment__radio_channels__columns));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // onDestroy() releases the binding whether or not the connection has arrived.
    getContext().bindService(new Intent(getContext(), RadioChannelsUpdaterService.class), this, Context.BIND_AUTO_CREATE);

    getLoaderManager().initLoader(regionsLoaderId, null, this);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // asInterface wraps the binder in the AIDL interface, either as a remote proxy or as the local
    // object.
    serviceClient = IWakeLockService.Stub.asInterface(service);

    try {
      // Once registered, state changes arrive on serviceCallback.
      serviceClient.registerCallback(serviceCallback);
    } catch (RemoteException e) {
      Log.e("RUY_28DCAB52_5", e.getMessage(), e);
      ToastsService.showLongToastInService(getContext(), R.string.msg__unknown_error_try_again);

      // If registration fails, the user sees an error toast and the fragment is dismissed.
      dismiss();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Only the proxy is dropped; the binding itself stays until unbindService in onDestroy.
    serviceClient = null;
  }

  @Override
  public void onDestroy() {
    try {
      // unbindService runs in the finally block, so it runs even if unregistering throws or the
      // service never connected.
      if (serviceClient != null)
        serviceClient.unregisterCallback(serviceCallback);
    } catch (Throwable t) {
      Log.e("RUY_28DCAB52_5", t.getMessage(), t);
    } finally {
      try {
        getContext().unbindService(this);
      } catch (Throwable t) {
        Log.e("RUY_28DCAB52_5", t.getMessage(), t);
      }
    }

    super.onDestroy();
  }
}
