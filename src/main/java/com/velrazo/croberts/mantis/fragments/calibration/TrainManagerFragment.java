/*
 * Base training screen that hosts a tab host and a child connect panel. Tab 0 selects a drill and
 * tab 1 trains on it. The fragment listens to ConnectionController between onResume and onPause.
 * Connection changes and session restores show or hide the connect panel, and picking a drill from
 * a BaseListFragment child opens tab 1. goBack handles one step per press, in a fixed order: close
 * the device list, stop recording, clear shots, disconnect on tab 0, and finally return to drill
 * selection. Subclasses add the tabs through setupTabs during onCreateView.
 */
package com.velrazo.croberts.mantis.fragments.calibration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.FirmwareUpdateActivity;
import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.fragments.ConnectFragment;
import com.velrazo.croberts.mantis.session.ConnectionController;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

public abstract class TrainManagerFragment extends Fragment implements BaseListFragment.ResultSelectionListener, ConnectionController.ConnectionListener {

    protected String TAG = "TrainManagerFragment";

    /**
     * Assigned in onCreateView from the child fragment manager; the methods that use it assume
     * onCreateView has run.
     */
    protected ConnectFragment connectFragment;

    protected FragmentTabHost tabHost;
    /**
     * Only the first onResume call forces tab 0. Later calls keep whichever tab was current.
     */
    protected boolean firstLaunch = true;
    /**
     * Created lazily in onSessionRestored inside a Runnable on the UI thread, so it posts to that
     * thread's looper.
     */
    protected Handler handler;

    private boolean isOnFirstTab() {
        return tabHost.getCurrentTab() == 0;
    }

    private boolean isOnSecondTab() {
        return tabHost.getCurrentTab() == 1;
    }

    /**
     * Tab 0 is where a drill is chosen; goBack uses this to leave the training tab.
     */
    private void selectDrill() {
        Logger.logDebug(TAG, "selectDrill");
        tabHost.setCurrentTab(0);
    }

    // Registers for connection events and syncs the connection state
    @Override
    public void onResume() {
        super.onResume();

        if (firstLaunch) {
            firstLaunch = false;
            // select the first tab
            tabHost.setCurrentTab(0);
        }

        // Paired with removeListener in onPause, so connection events reach this fragment only
        // while it is resumed.
        ConnectionController.getInstance().addListener(this);

        // notify the controller of the current connection state
        if (AppConfig.debugMode || MantisConnector.getInstance().isConnected()) {
            Logger.logDebug(TAG, "We are connected!");
            ConnectionController.getInstance().onConnected();
        } else if (isOnSecondTab()) {
            Logger.logDebug(TAG, "We are disconnected!");
            ConnectionController.getInstance().onDisconnected();
        }
    }

    // Handles the back button; returns true if it was consumed
    public boolean goBack() {
        Logger.logDebug(TAG, "goBack");

        // Returns whatever connectFragment.dismissDeviceList() returns; a true result consumes the
        // press before any other step.
        if (isConnectPanelShown()) {
            return true;
        }
        // On tab 1, an active recording is stopped first; a later press clears recorded shots
        // through reset.
        if (isOnSecondTab()) {
            if (DataController.getInstance().recording) {
                DataController.getInstance().stopRecording();
                return true;
            }
            if (DataController.getInstance().session.getShots().size() > 0) {
                DataController.getInstance().reset();
                return true;
            }
        }
        // Disconnecting applies only on tab 0. When connected on tab 1 with no recording and no
        // shots, the press falls through to selectDrill.
        if ((MantisConnector.getInstance().isConnected()) && isOnFirstTab()) {
            MantisConnector.getInstance().disconnect();
            return true;
        }
        if (isOnSecondTab()) {
            selectDrill();
            return true;
        }
        // False means none of the steps applied to this press.
        return false;
    }

    /**
     * Shows an alert each time the local "all0s" broadcast arrives. It is registered in
     * onCreateView and unregistered in onDestroyView.
     */
    private BroadcastReceiver sensorProblemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlertDialogView.show(getLayoutInflater(), getContext(), getString(R.string.sensor_problem_title),
                    getString(R.string.sensor_problem_text), null,
                    getString(R.string.done), null, null);
        }
    };

    /**
     * Called from onCreateView after tabHost.setup, so implementations add tabs to a ready tab
     * host.
     */
    abstract protected void setupTabs();

    protected void showExplainDisconnectDialog() {
        // EXPLAIN_DISCONNECT becomes true only when Done is pressed with the box ticked. After
        // that the dialog never appears again; closing it any other way lets it show next time.
        if (!Prefs.getBoolean("EXPLAIN_DISCONNECT", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View dialogView = getLayoutInflater().inflate(R.layout.view_explain_disconnect, null);
            final AlertDialog dialog = builder.setView(dialogView)
                    .show();
            final CheckBox checkBox = dialogView.findViewById(R.id.checkbox_enable);
            dialogView.findViewById(R.id.button_done)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (checkBox.isChecked()) {
                                Prefs.putBoolean("EXPLAIN_DISCONNECT", true);
                            }
                            dialog.dismiss();
                        }
                    });
        }
    }

    public boolean isConnectPanelShown() {
        // goBack relies on this result to decide whether the press was used on the device list.
        return connectFragment.dismissDeviceList();
    }

    @Override
    public void onResultSelected(final Drill drill) {
        // A missing connection only notifies the controller; the drill is still stored and tab 1
        // still opens.
        if (!MantisConnector.getInstance().isConnected() && !AppConfig.debugMode) {
            Logger.logDebug(TAG, "We need to connect!");
            ConnectionController.getInstance().onDisconnected();
        }

        // A null drill is logged but still assigned, so DataController.drill can be null
        // afterwards.
        if (drill == null) {
            Analytics.logEvent("BTMF_DRILL_NULL");
        }
        DataController.getInstance().drill = drill;

        Logger.logDebug(TAG, "train");
        tabHost.setCurrentTab(1);
    }

    /*
        ConnectionListener methods
    */
    @Override
    public void onConnectionStateChanged(final boolean connected) {
        // Debug mode ignores every connection change, consistent with onResume reporting connected
        // in debug mode.
        if (AppConfig.debugMode) {
            return;
        }
        Logger.logDebug(TAG, "Disconnected!!!");
        // When getActivity() returns null, all UI work for this change is skipped.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // If the controller still reports connected while this change is a disconnect and
                // shots exist, only the explain dialog appears and the panel is left untouched.
                if (ConnectionController.getInstance().isConnected() && !connected) {
                    if (DataController.getInstance().session.getShots().size() > 0) {
                        showExplainDisconnectDialog();
                        return;
                    }
                }
                // Otherwise the panel is reset and shown. A connected change also zeroes
                // pressCount and starts the connect flow.
                connectFragment.resetUi();

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.show(connectFragment);
                transaction.commit();

                if (connected) {
                    connectFragment.pressCount = 0;
                    connectFragment.startConnect();
                }
            }
        });
    }

    @Override
    public void onSessionRestored(Session session) {
        // Skipped when the fragment is detached, as in onConnectionStateChanged.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Reloads the drill list if the "select-drill" child exists, then hides the
                // connect panel because a session is back.
                BaseListFragment selectDrillFragment =
                        (BaseListFragment)getChildFragmentManager()
                                .findFragmentByTag("select-drill");
                if (selectDrillFragment != null) {
                    selectDrillFragment.loadResults();
                }
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.hide(connectFragment);
                transaction.commit();

                Logger.logDebug(TAG, "Remove Connect");

                if (handler == null) {
                    handler = new Handler();
                }
                // One second after a restore, FirmwareUpdateActivity opens if
                // isSimulatorDisabled() is true. Every restore posts on the same handler, so
                // onDestroyView cancels them all.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // isSimulatorDisabled is read when the Runnable runs, one second later,
                        // not at restore time.
                        if (ShooterSettings.getInstance().isSimulatorDisabled()) {
                            Intent intent = new Intent(getActivity(), FirmwareUpdateActivity.class);
                            startActivity(intent);
                        }
                    }
                }, 1000);
            }
        });
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each BaseListFragment child gets this fragment as its listener, which is how
        // onResultSelected is reached.
        if (fragment instanceof BaseListFragment) {
            Logger.logDebug(TAG, "Attaching select");
            ((BaseListFragment) fragment).setListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_train_manager, container, false);

        // connect_fragment is looked up through getChildFragmentManager(), not in the inflated view.
        connectFragment = (ConnectFragment) getChildFragmentManager()
                .findFragmentById(R.id.connect_fragment);

        tabHost = view.findViewById(R.id.tab_host);
        // Tab contents live in android.R.id.tabcontent under the child fragment manager, the same
        // manager onSessionRestored searches for "select-drill".
        tabHost.setup(getContext(), getChildFragmentManager(),
                android.R.id.tabcontent);

        setupTabs();

        // This registration is paired with the unregister in onDestroyView. The two must stay in
        // matching callbacks.
        LocalBroadcastManager.
                getInstance(getContext())
                .registerReceiver(sensorProblemReceiver, new IntentFilter("all0s"));

        return view;
    }

    // Unregisters the sensor problem receiver
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.
                getInstance(getContext()).unregisterReceiver(sensorProblemReceiver);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    // Stops listening for connection events
    @Override
    public void onPause() {
        super.onPause();
        ConnectionController.getInstance().removeListener(this);
    }
}
