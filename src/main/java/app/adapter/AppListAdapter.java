/*
 * Shows a list of recommended apps, each row with an icon, a name, a text resource and an action
 * button whose label depends on whether the app's package is installed. Each AppItem caches its
 * install state, and the first bind of an unchecked item starts a LoadInstalledTask that looks the
 * package up off the main thread and then updates the item and, if the row still shows that
 * package, its button. Tapping the button launches the installed app, or otherwise opens a store
 * page and logs the recommendation.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ViewUtils;

import com.liuyun.record.R;
import com.solvavan.superrecorder.App;

import app.recorder.core.AnalyticsTracker;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

// 推荐应用列表适配器

public class AppListAdapter extends BaseListAdapter<AppListAdapter.AppViewHolder> {
    public LayoutInflater inflater;
    /**
     * The items are used as given, so an install state found by a check stays on its AppItem and
     * later binds of that row skip the lookup.
     */
    public ArrayList<AppItem> apps;
    public Activity activity;

    public static class AppItem {
        public int iconRes;
        public String name;
        public int info;
        /**
         * -1 means not checked yet, 0 not installed and 1 installed; the constructor starts at -1
         * so the first bind runs a check.
         */
        public int installState;
        public String packageName;

        public AppItem(int iconRes, String name, int info, String packageName) {
            this.iconRes = iconRes;
            this.name = name;
            this.info = info;
            this.packageName = packageName;
            installState = -1;
        }
    }

    public AppListAdapter(Activity activity, ArrayList<AppItem> apps) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.apps = apps;
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView titleView;
        public TextView infoView;
        public TextView nextView;

        public AppViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.ic);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            infoView = (TextView) itemView.findViewById(R.id.tv_info);
            nextView = (TextView) itemView.findViewById(R.id.tv_next);
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppViewHolder(inflater.inflate(R.layout.layout_app_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        final AppItem app = apps.get(position);
        holder.iconView.setImageResource(app.iconRes);
        holder.titleView.setText(app.name);
        holder.infoView.setText(app.info);
        // Set first: setting a click listener makes the view clickable again, which would undo
        // the disable below.
        holder.nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launch goes through the application object rather than an Activity, which is
                // why FLAG_ACTIVITY_NEW_TASK is set below.
                if (app.installState == 1) {
                    try {
                        Intent launchIntent = App.instance.getPackageManager()
                                .getLaunchIntentForPackage(app.packageName);
                        // getLaunchIntentForPackage returns null for a package with no launchable
                        // activity; then the tap does nothing, and any exception thrown while
                        // launching is caught with the same result.
                        if (launchIntent != null) {
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.instance.startActivity(launchIntent);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // When App.instance.isGooglePlay() is true the store's package name is passed
                    // on to ViewUtils.openStorePage; otherwise null is passed.
                    String whichStore = App.instance.isGooglePlay() ? "com.android.vending" : null;
                    ViewUtils.openStorePage(activity, app.packageName, whichStore);
                    AnalyticsTracker.getInstance().logRecommendApp(app.name, "MoreAppPage");
                }
            }
        });
        // A recycled button may still be disabled by an earlier row's pending check, so it is made
        // clickable before this row decides its own state.
        holder.nextView.setClickable(true);
        // An unchecked item starts a background check: the button is disabled until the result
        // arrives, and the view's tag records which package it is currently showing.
        if (app.installState == -1) {
            LoadInstalledTask task = new LoadInstalledTask(holder.nextView, app);
            TextView view = task.textRef.get();
            if (view != null && task.app != null) {
                view.setClickable(false);
                view.setTag(task.app.packageName);
                task.execute(task.app.packageName);
            }
        } else {
            holder.nextView.setText(app.installState == 1 ? R.string.open : R.string.install);
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return apps == null ? 0 : apps.size();
    }

    /**
     * Checks one package name on a background thread and writes the result back on the main
     * thread; the button is held through a SoftReference so a pending check does not keep it in
     * memory.
     */
    public static class LoadInstalledTask extends AsyncTask<String, Integer, Boolean> {
        public SoftReference<TextView> textRef;
        public AppItem app;

        public LoadInstalledTask(TextView view, AppItem app) {
            textRef = new SoftReference<>(view);
            this.app = app;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String packageName = params[0];
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }
            PackageManager pm = App.instance.getPackageManager();
            if (pm == null) {
                return false;
            }
            boolean installed;
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which is caught below as false.
                installed = pm.getPackageInfo(packageName, 0) != null;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }

            return installed;
        }

        @Override
        protected void onPostExecute(Boolean installed) {
            if (app != null) {
                // The result is stored on the item even if the view is gone, so the next bind uses
                // it without another check.
                app.installState = installed ? 1 : 0;
                TextView view = textRef.get();
                if (view != null) {
                    // The button is re-enabled even when it now shows another package, as that
                    // row's own bind set its state.
                    view.setClickable(true);
                    // The text is only changed if the view's tag still names this package; a view
                    // rebound to another app during the check keeps its own label.
                    if (app.packageName.equals(view.getTag())) {
                        view.setText(app.installState == 1
                                ? R.string.open : R.string.install);
                    }
                }
            }
        }
    }
}
