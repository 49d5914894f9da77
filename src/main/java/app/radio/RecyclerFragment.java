/*
 * Base fragment that shows either a recycler view, a message text or a progress bar, all inflated
 * from a layout that subclasses may replace. updateViewState picks among them from the adapter's
 * item count and whether a message is set. It reruns whenever the registered adapter reports a
 * full data change. CursorRecyclerAdapter is a recycler adapter backed by one Cursor, which it
 * owns and closes on swap.
 */
package app.radio;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.internetradio.Mali.R;

import bratania.android.fad7.utils.ViewFinder;

/**
 * RecyclerFragment is a fragment to have a recycler view in place.
 *
 */
public abstract class RecyclerFragment extends BaseFragment {

    private View contentView;

    private RecyclerView recyclerView;

    private TextView messageView;

    private ProgressBar progressBar;

    public RecyclerFragment() {
    }

    /**
     * Only onChanged is overridden, so only full notifications such as notifyDataSetChanged
     * refresh the view state; range notifications do not.
     */
    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateViewState();
        }
    };

    public static abstract class CursorRecyclerAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

        /**
         * Message 0 triggers notifyDataSetChanged() on the handler's thread, so other threads can ask for a refresh
         * there.
         */
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        notifyDataSetChanged();
                        break;
                }
            }
        };

        private final Context context;

        /**
         * Owned by the adapter: swapCursor closes it when it is replaced.
         */
        private Cursor cursor;

        public CursorRecyclerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // No cursor counts as an empty list.
            return cursor == null ? 0 : cursor.getCount();
        }

        /**
         * Closes the previous cursor, so callers must not use it after swapping; passing null
         * empties the list.
         */
        public synchronized void swapCursor(Cursor newCursor) {
            if (cursor != null)
                cursor.close();
            cursor = newCursor;
            notifyDataSetChanged();
        }

        public Context getContext() {
            return context;
        }

        public Cursor getCursor() {
            return cursor;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View ret = inflater.inflate(getLayoutId(), container, false);
        // Unlike the other lookups, findViewById may yield null; showProgress and showContent then
        // do nothing.
        contentView = ret.findViewById(R.id.recycler_fragment__content);
        recyclerView = (RecyclerView) ViewFinder.findView(ret, R.id.recycler_fragment__recycler);
        messageView = (TextView) ViewFinder.findView(ret, R.id.recycler_fragment__text__message);
        progressBar = (ProgressBar) ViewFinder.findView(ret, R.id.recycler_fragment__progress_bar);
        recyclerView.setLayoutManager(createLayoutManager());
        return ret;
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        // Moves the observer from the old adapter to the new one, so only the current adapter
        // drives the view state.
        if (getRecyclerView().getAdapter() != null)
            getRecyclerView().getAdapter().unregisterAdapterDataObserver(adapterDataObserver);
        if (adapter != null)
            adapter.registerAdapterDataObserver(adapterDataObserver);
        getRecyclerView().setAdapter(adapter);
        updateViewState();
    }

    /**
     * A non-empty message makes an empty list show this text instead of the progress bar.
     */
    public void showMessage(int messageResId) {
        messageView.setText(messageResId);
        updateViewState();
    }

    protected int getLayoutId() {
        return R.layout.recycler_fragment;
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void showProgress() {
        // The views are null before onCreateView, so calls made that early are ignored.
        if (contentView != null && progressBar != null) {
            contentView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void showContent() {
        if (contentView != null && progressBar != null) {
            progressBar.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    protected void updateViewState() {
        final RecyclerView.Adapter<?> adapter = getRecyclerView().getAdapter();
        // No items and an empty message shows progress; no items with a message shows the message
        // and hides the recycler; any item shows the recycler and hides the message.
        if (adapter == null || adapter.getItemCount() == 0) {
            if (TextUtils.isEmpty(messageView.getText()))
                showProgress();
            else {
                showContent();
                getRecyclerView().setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
            }
        } else {
            showContent();
            messageView.setVisibility(View.GONE);
            getRecyclerView().setVisibility(View.VISIBLE);
        }
    }
}
