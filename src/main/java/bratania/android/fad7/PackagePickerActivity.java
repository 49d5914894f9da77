/*
 * Lists the apps that have a launcher entry and returns the package name the user taps. The
 * activity adds one fragment, which starts a background task that queries the package manager into
 * two parallel lists of labels and package names. When the task completes on the main thread, it
 * hands both lists to the adapter, and the adapter's change notice lets the base recycler fragment
 * switch from its progress view to the list. A tap sets RESULT_OK with Intent.EXTRA_PACKAGE_NAME
 * on the host activity and finishes it.
 */
package bratania.android.fad7;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bratania.android.fad7.fragments.RecyclerFragment;
import bratania.android.fad7.utils.ViewFinder;
import bratania.android.intent.ActivityIntentBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to pick a package.
 */
public final class PackagePickerActivity extends ActivityWithFragments {

    private static final String CLASS_NAME = PackagePickerActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it, so adding it again would show a second copy.
        if (savedInstanceState == null) {
            PackagePickerFragment f = new PackagePickerFragment().initArguments();
            if (getIntent().hasExtra(ActivityIntentBuilder.EXTRA_TITLE)) {
                // The title may be a string resource id or text; any other type is ignored and the
                // fragment keeps its default title.
                Object title = getIntent().getExtras().get(ActivityIntentBuilder.EXTRA_TITLE);
                if (title instanceof Integer)
                    f.setTitle((int) title);
                else if (title instanceof CharSequence)
                    f.setTitle((CharSequence) title);
            }//if

            f.show(getSupportFragmentManager());
        }//if
    }//onCreate()

    public static final class PackagePickerFragment extends RecyclerFragment {

        private static final String CLASS_NAME = PackagePickerFragment.class.getName();

        private AppListAdapter adapter;

        private LoadAppsTask loadTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Default title applies only when the caller gave none; it must be set before
            // super.onCreate() reads the arguments.
            if (!getArguments().containsKey(EXTRA_TITLE))
                setTitle(R.StringRes.fad7_f5f48ccd__text__pick_an_app);

            super.onCreate(savedInstanceState);
        }//onCreate()

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);

            // The adapter starts empty, so setAdapter() shows the progress view (when the message
            // view has no text) until the task delivers data.
            adapter = new AppListAdapter();
            setAdapter(adapter);
        }//onViewCreated()

        @Override
        protected int getLayoutId() {
            // Always the wrap-content layout, whatever the base class's height argument says.
            return R.LayoutRes.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height;
        }//getLayoutId()

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // A new task starts each time onActivityCreated() runs; onDestroy() cancels the latest one.
            loadTask = new LoadAppsTask();
            loadTask.execute();
        }//onActivityCreated()

        @Override
        public void onDestroy() {
            // Cancels with interrupt so a running load stops when the fragment is torn down; null
            // if onActivityCreated() never ran.
            if (loadTask != null)
                loadTask.cancel(true);

            super.onDestroy();
        }//onDestroy()

        private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

            /**
             * Taken when the task is built, on the main thread, so doInBackground() never touches
             * the fragment's context.
             */
            private final PackageManager packageManager = getContext().getPackageManager();

            /**
             * Index i in labels and in packageNames describes the same activity; both are filled
             * only by load() and then given to the adapter without copying.
             */
            private final List<CharSequence> labels = new ArrayList<>();

            private final List<String> packageNames = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params)
            {

                return load(params);
            }//doInBackground()

            /**
             * The query returns one entry per launcher activity, so a package with two such
             * activities is listed twice under the same package name.
             */
            protected Void load(Void... params) {
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
                    // Checked per entry so a cancel from onDestroy() stops the loop early; a
                    // cancelled task never reaches onPostExecute(), so partial lists are dropped.
                    if (isCancelled())
                        break;
                    labels.add(info.loadLabel(packageManager));
                    packageNames.add(info.activityInfo.packageName);
                }//for

                return null;
            }//load()

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread; adapter is already set because onViewCreated() comes
                // before onActivityCreated(), which starts the task.
                adapter.setApps(labels, packageNames);
            }//onPostExecute()

        }//LoadAppsTask

        public final class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

            /**
             * Empty lists keep getItemCount() at zero before loading instead of failing on null.
             */
            private List<CharSequence> labels = new ArrayList<>();

            private List<String> packageNames = new ArrayList<>();

            public AppListAdapter() {
                super();

                setHasStableIds(true);
            }//AppListAdapter()

            /** Same with {@link #newViewHolder(ViewGroup, int)}. */
            @Override
            public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {

                return newViewHolder(parent, viewType);
            }//onCreateViewHolder()

            @Override
            public void onBindViewHolder(AppViewHolder holder, int position)
            {
                bindItem(holder, position);
            }//onBindViewHolder()

            @Override
            public long getItemId(int position)
            {

                // The list is loaded once, so an item keeps its position.
                return position;
            }//getItemId()

            @Override
            public int getItemCount()
            {

                // The count comes from labels alone, which holds because setApps() always receives
                // two lists of equal length from the task.
                return labels.size();
            }//getItemCount()

            public AppViewHolder newViewHolder(ViewGroup parent, int viewType) {
                return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.LayoutRes.fad7_f5f48ccd__fragment__package_picker__list_item, parent,
                        false));
            }//newViewHolder()

            public void bindItem(final AppViewHolder holder, int position) {
                holder.nameView.setText(labels.get(position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, not captured at bind time, because a
                        // recycled holder may now show another item; NO_POSITION means an update
                        // is pending and a null activity means the fragment is detached, and both
                        // cases ignore the tap.
                        int adapterPosition = holder.getAdapterPosition();
                        Activity activity = getActivity();
                        if (adapterPosition == RecyclerView.NO_POSITION || activity == null)
                            return;

                        activity.setResult(Activity.RESULT_OK,
                                new Intent().putExtra(Intent.EXTRA_PACKAGE_NAME, packageNames.get(adapterPosition)));
                        activity.finish();
                    }//onClick()
                });
            }//bindItem()

            /**
             * Replaces the lists by reference; notifyDataSetChanged() reaches the base fragment's
             * observer, which calls updateVisibility() and shows the list, or the message or
             * progress view if no apps were found.
             */
            void setApps(List<CharSequence> labels, List<String> packageNames) {
                this.labels = labels;
                this.packageNames = packageNames;
                notifyDataSetChanged();
            }//setApps()

            public class AppViewHolder extends RecyclerView.ViewHolder {

                public final TextView nameView;

                public AppViewHolder(View v) {
                    super(v);

                    nameView = (TextView) ViewFinder.find(v, R.IdRes.fad7_f5f48ccd__text__name);
                }//AppViewHolder()

            }//AppViewHolder

        }//AppListAdapter

    }//PackagePickerFragment

}//PackagePickerActivity
