/*
 * Shows a screen that lists required and optional runtime permissions, lets the user grant each
 * one by tapping its row, and then relaunches the calling activity. start() packs the permission
 * ids and the caller's class name into a bundle, opens this activity in a new task and finishes
 * the caller. onCreate, or onNewIntent, reads those extras back and builds one PermissionsAdapter
 * per list. Grant results arrive in onRequestPermissionsResult, which redraws both lists, and
 * onResume closes the screen through finishWithResult once no required permission is pending.
 * finishWithResult restarts the stored target class with a CANCEL flag, so the caller can tell
 * whether the user backed out.
 */
package com.meltetro.commons.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import app.res.AppConstants;
import app.res.Ids;
import app.res.Layouts;

import app.permission.PermissionUtils;

import app.core.AppEnv;
import app.core.FeatureFlags;
import app.core.Logger;
import app.core.Prefs;
import app.core.UiUtils;

public class PermissionsActivity extends AppCompatActivity {

    private static final String TAG = "PermissionsActivity";

    /**
     * Bundle keys written by start() and read by loadPermissionsFromIntent(); both sides must use
     * these same keys.
     */
    public static String REQUIRED_PERMISSIONS_EXTRA = "REQUIRED_PERMISSIONS_DATA";
    public static String OPTIONAL_PERMISSIONS_EXTRA = "OPTIONAL_PERMISSIONS_DATA";
    public static String ACTIVITY_NAME_EXTRA = "PERMISSIONS_ACTIVITY";

    public RecyclerView requiredList;
    public RecyclerView optionalList;

    public PermissionsAdapter requiredAdapter;
    public PermissionsAdapter optionalAdapter;

    /**
     * Fully qualified class name of the activity that called start(); finishWithResult loads it by
     * reflection to relaunch it.
     */
    public String targetClassName;

    public Thread.UncaughtExceptionHandler uncaughtHandler = (t, e) -> handleUncaughtException(t, e);

    /**
     * Installing the handler in the constructor replaces the process-wide default, so an uncaught
     * exception on any thread, not only this activity's, is logged and reported, and then this
     * screen closes.
     */
    public PermissionsActivity() {
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    private void handleUncaughtException(Thread t, Throwable e) {
        Logger.logException(TAG, "Uncaught exception in permissions activity.", e);
        UiUtils.sendErrorReport(this, e);
        finish();
    }

    private void onSendLogsClick(View view) {
        Logger.info(TAG, "Send logs button clicked.");
        UiUtils.sendErrorReport(this, null);
    }

    private void onCancelClick(View v) {
        Logger.info(TAG, "Cancel clicked.");
        // Cancel still relaunches the target activity, but passes CANCEL=true.
        finishWithResult(true);
    }

    private void onContinueClick(View v) {
        // Continue relaunches the target with CANCEL=false even if some required permissions are
        // still pending.
        finishWithResult(false);
    }

    /**
     * This method should be called when onActivityResult receives a result related to the working directory permission
     * @return  true if the input {@code requestCode} is the working directory request and the result is OK
     */
    public static boolean handleWorkingDirectoryResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "Processing permission " + requestCode);
        // Only the working-folder request code together with RESULT_OK is handled: the returned
        // Uri string is saved as the working directory in Prefs. Any other request code, or a
        // cancelled picker, leaves Prefs unchanged and returns false.
        if (requestCode == PermissionUtils.WORKING_FOLDER_REQUEST && resultCode == Activity.RESULT_OK) {
            String uri = data.getData().toString();
            Logger.info(TAG, "Setting working directory " + uri);
            Prefs.getInstance().setWorkingDirectory(uri);
            return true;
        }

        return false;
    }


    /**
     * Opens the permissions activity with the given required and optional permissions.
     * @param permissionIds The ids of the permissions that must be granted before closing the activity
     * @param optionalIds   The ids of the optional permissions.
     */
    public static void start(Activity activity, int[] permissionIds, int[] optionalIds) {
        Bundle b = new Bundle();
        b.putIntArray(REQUIRED_PERMISSIONS_EXTRA, permissionIds);
        b.putIntArray(OPTIONAL_PERMISSIONS_EXTRA, optionalIds);
        // The caller's own class name is stored so this screen can restart exactly that activity
        // when it closes.
        b.putString(ACTIVITY_NAME_EXTRA, activity.getClass().getName());

        UiUtils.startActivityNewTask(activity, PermissionsActivity.class, b);
        // The caller is finished right after the launch, and when task removal is supported its
        // whole task is removed as well.
        if(FeatureFlags.supportsTaskRemoval()) {
            activity.finishAndRemoveTask();
        } else {
            activity.finish();
        }
    }

    public final void finishWithResult(boolean cancel) {
        try {
            // The stored name is resolved with Class.forName. If it cannot be resolved, nothing is
            // started, but finish() below still runs, so the screen closes either way.
            Class cls = Class.forName(targetClassName);
            Bundle bundle = new Bundle();
            // The relaunched activity receives only this CANCEL boolean; the permission ids are
            // not passed back.
            bundle.putBoolean("CANCEL", cancel);
            UiUtils.startActivityNewTask(this, cls, bundle);
        } catch (ClassNotFoundException e) {}

        finish();
    }

    public final void loadPermissionsFromIntent(Intent intent) {
        // Recover the required permissions from the intent
        int[] permissionIds = intent.getIntArrayExtra(REQUIRED_PERMISSIONS_EXTRA);

        // Recover the optional permissions from the intent
        int[] optionalIds = intent.getIntArrayExtra(OPTIONAL_PERMISSIONS_EXTRA);

        // Name of the activity to call once the permissions are fullfilled
        targetClassName = intent.getStringExtra(ACTIVITY_NAME_EXTRA);

        // Add the permissions adapter
        requiredAdapter = new PermissionsAdapter(permissionIds);
        // The list fields must already be assigned by onCreate, because setAdapter is called on
        // them here.
        requiredList.setAdapter(requiredAdapter);

        optionalAdapter = new PermissionsAdapter(optionalIds);
        optionalList.setAdapter(optionalAdapter);

        // If there are no optional permissions, hide the header and the list
        if (optionalIds.length == 0) {
            findViewById(Ids.optionalPermissionsHeader).setVisibility(View.GONE);
            optionalList.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        // Every close path, including finishWithResult and the crash handler, comes through here,
        // so each one also removes the task when the feature flag allows it.
        if(FeatureFlags.supportsTaskRemoval()) {
            finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned boolean is ignored; the call matters only because it stores the picked
        // working directory.
        handleWorkingDirectoryResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String appName = AppEnv.getInstance().getAppName();

        // The theme is applied before setContentView so the views inflated there pick it up.
        UiUtils.applyTheme(this, true);

        setContentView(Layouts.activityPermissions);
        // The title and message resources are format strings that receive the app name as their
        // argument.
        setTitle(String.format(getString(AppConstants.permissionsTitle), appName));
        ((ImageView)findViewById(Ids.appIcon)).setImageResource(UiUtils.getLauncherIconId());

        ((TextView)findViewById(Ids.permissionsMessage)).setText(String.format(getString(AppConstants.permissionsMessage), appName));

        // The lists get their layout managers here, before loadPermissionsFromIntent attaches the
        // adapters at the end of onCreate.
        requiredList = findViewById(Ids.requiredPermissionsList);
        requiredList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        optionalList = findViewById(Ids.optionalPermissionsList);
        optionalList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        ((Button)findViewById(Ids.sendLogsButton)).setOnClickListener(v -> onSendLogsClick(v));
        ((Button)findViewById(Ids.cancelButton)).setOnClickListener(v -> onCancelClick(v));
        ((Button)findViewById(Ids.continueButton)).setOnClickListener(v -> onContinueClick(v));

        // Load permissions from intent
        loadPermissionsFromIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When a new intent reaches the running instance, both adapters and the target class name
        // are replaced with the values from its extras.
        loadPermissionsFromIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.info(TAG, "Processing request permissions result");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both lists are rebound so that each switch re-reads PermissionUtils.isGranted; the
        // request code and the grant results are not inspected.
        requiredList.getAdapter().notifyDataSetChanged();
        optionalList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If there are no permissions left to grant, call the target activity and close this
        if (!PermissionUtils.hasPendingPermissions(this, PermissionsAdapter.getPermissionIds(requiredAdapter))) {
            finishWithResult(false);
        }
    }

    /**
     * Binds one row per permission id: a switch that shows the grant state and carries the
     * permission name, plus a description. The id array is held as given, and onResume reads it
     * through getPermissionIds.
     */
    public class PermissionsAdapter extends RecyclerView.Adapter<PermissionsAdapter.PermissionViewHolder>
    {
        public class PermissionViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout itemLayout;
            public PermissionViewHolder(LinearLayout layout) {
                super(layout);
                this.itemLayout = layout;
            }
        }

        public int[] permissionIds;

        public PermissionsAdapter(int[] permissionIds) {
            this.permissionIds = permissionIds;
        }

        @Override
        public PermissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            LinearLayout view = (LinearLayout)inflater.inflate(Layouts.permissionItem, parent, false);
            return new PermissionViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return permissionIds.length;
        }

        @Override
        public void onBindViewHolder(PermissionViewHolder viewHolder, int i) {
            Context context = viewHolder.itemLayout.getContext();
            SwitchCompat toggle = viewHolder.itemLayout.findViewById(Ids.permissionSwitch);
            TextView txtDesc = viewHolder.itemLayout.findViewById(Ids.permissionDescription);

            // viewHolder.getBindingAdapterPosition() is read again at each step rather than using
            // the bind position i.
            toggle.setChecked(PermissionUtils.isGranted(context, permissionIds[viewHolder.getBindingAdapterPosition()]));
            toggle.setText(PermissionUtils.getPermissionName(context, permissionIds[viewHolder.getBindingAdapterPosition()]));
            txtDesc.setText(PermissionUtils.getPermissionDescription(context, permissionIds[viewHolder.getBindingAdapterPosition()]));

            // For a permission not yet granted, the row container, the switch and the description
            // share one listener, so a tap anywhere on the row requests just that permission.
            if (!toggle.isChecked()) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The id is looked up when the click happens, from the holder's current
                        // position, rather than captured at bind time.
                        int permissionId = getPermissionIds(PermissionsAdapter.this)[viewHolder.getBindingAdapterPosition()];
                        PermissionUtils.requestPermissions(PermissionsActivity.this,new int[] {permissionId},false);
                    }
                };


                ((View) toggle.getParent()).setOnClickListener(listener);
                toggle.setOnClickListener(listener);
                txtDesc.setOnClickListener(listener);

            } else {
                // For a granted permission the switch is made non-clickable, so it cannot be
                // toggled off from this screen.
                toggle.setClickable(false);
            }
        }

        /**
         * Static accessor that onResume uses to pass the required ids to hasPendingPermissions.
         */
        public static int[] getPermissionIds(PermissionsAdapter adapter) {
            return adapter.permissionIds;
        }
    }
}
