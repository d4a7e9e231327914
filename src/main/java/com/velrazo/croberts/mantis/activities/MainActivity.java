/*
 * Hosts the four main tabs (train, history, groups, settings) in a FragmentTabHost, and a
 * MenuFragment reports tab choices back through TabListener. Before the layout is set, onCreate
 * sets up the database, the shooter settings and the packet-drop monitor. It then adds the tabs,
 * initialises drills, fetches customizations, and registers with Amazon Device Messaging when that
 * class is present. While resumed, the activity is DataController's back listener. Back first
 * returns to the train tab, then lets TrainManagerFragment handle it, and only then leaves.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.widget.TabHost;

import androidx.fragment.app.FragmentTabHost;

import com.amazon.device.messaging.ADM;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.bluetooth.PacketDropMonitor;
import com.velrazo.croberts.mantis.fragments.DrillTabFragment;
import com.velrazo.croberts.mantis.fragments.MenuFragment;
import com.velrazo.croberts.mantis.fragments.SettingsFragment;
import com.velrazo.croberts.mantis.fragments.ShotgunHistoryFragment;
import com.velrazo.croberts.mantis.fragments.calibration.TrainManagerFragment;
import com.velrazo.croberts.mantis.fragments.groups.GroupsFragment;
import com.velrazo.croberts.mantis.session.DatabaseCore;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.SessionFilter;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.AppCustomizations;
import com.velrazo.croberts.mantis.util.Logger;

public class MainActivity extends MantisBaseActivity implements DataController.BackListener, MenuFragment.TabListener {

    private String tag = MainActivity.class.getSimpleName();
    /**
     * Tab indexes follow the addTab order in onCreate: 0 is train, 1 is history, 2 is groups and 3
     * is settings.
     */
    private FragmentTabHost tabHost;
    private MenuFragment menuFragment;
    /**
     * Holds the light-theme value read once in onCreate. The tab listener uses it to turn the
     * light theme back on after the groups tab.
     */
    private boolean notificationsEnabled = false;

    @Override
    public void onTrainSelected() {
        // Resets the cached drill id to -1 whenever the train tab is chosen, including when back
        // leads here.
        SessionFilter.cachedDrillId = -1;

        tabHost.setCurrentTab(0);
        if (menuFragment != null) {
            menuFragment.setSelectedTab(0);
        }
    }

    @Override
    public void onHistorySelected() {
        try {
            // A failed tab switch is logged instead of being thrown.
            tabHost.setCurrentTab(1);
            if (menuFragment != null) {
                menuFragment.setSelectedTab(1);
            }
        } catch (IllegalStateException e) {
            Logger.logError(tag, "" + e, e);
        }
    }

    @Override
    public void onGroupsSelected() {
        // Unlike train and history, groups and settings (onExit) do not update the menu fragment's
        // selected tab.
        tabHost.setCurrentTab(2);
    }

    @Override
    public void onExit() {
        tabHost.setCurrentTab(3);
    }

    /**
     * Called when the firearm label on the train settings is tapped. This app has no firearm
     * picker screen, so nothing opens.
     */
    @Override
    public void showFirearmSelection() {
    }

    @Override
    public void onBackPressed() {
        if (tabHost.getCurrentTab() != 0) {
            onTrainSelected();
            return;
        }

        // The train tab's fragment is found by its tab tag. If goBack returns true, that fragment
        // has handled back itself.
        TrainManagerFragment trainManagerFragment = (TrainManagerFragment)getSupportFragmentManager().findFragmentByTag("train");
        if (trainManagerFragment != null) {
            if (trainManagerFragment.goBack()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so DataController holds this activity as back listener only while it
        // is resumed.
        DataController.getInstance().backListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataController.getInstance().backListener = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate and setContentView, so the setup is done before any tab
        // fragment is created.
        DatabaseCore.getInstance();

        // The application context is stored here, while LauncherActivity stores the activity
        // itself.
        DataController.getInstance().context = getApplicationContext();

        ShooterSettings preferences = ShooterSettings.getInstance();
        preferences.loadPreferences();

        PacketDropMonitor.getInstance();

        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_main);

        tabHost = (FragmentTabHost)findViewById(R.id.tab_host);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        tabHost.addTab(tabHost.newTabSpec("train")
                .setIndicator(getString(R.string.train)),
                DrillTabFragment.class,
                null);

        tabHost.addTab(tabHost.newTabSpec("history")
                .setIndicator(getString(R.string.history)),
                ShotgunHistoryFragment.class,
                null);

        tabHost.addTab(tabHost.newTabSpec("groups")
                .setIndicator(getString(R.string.groups)),
                GroupsFragment.class,
                null);

        tabHost.addTab(tabHost.newTabSpec("settings")
                .setIndicator(getString(R.string.settings)),
                SettingsFragment.class,
                null);

        menuFragment = (MenuFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        // No null check: fragment_menu must be present in activity_main.
        menuFragment.setListener(this);

        Drill.initialize();

        if (AppConfig.forceConnected) {
            // When forceConnected is set, the connector's state is forced at startup.
            MantisConnector.getInstance().setConnectionState(6);
        }

        AppCustomizations.fetchCustomizations();

        // Amazon Device Messaging is only present on Amazon devices
        try {
            // Loading the class by name checks whether the ADM library is present at runtime. A
            // ClassNotFoundException leaves admAvailable as it was.
            Class.forName("com.amazon.device.messaging.ADM");
            AppConfig.admAvailable = true;
        } catch (ClassNotFoundException e) { }

        if (AppConfig.admAvailable) {
            final ADM adm = new ADM(this);
            if (adm.isSupported()) {
                // With no registration id yet, registration is started. Otherwise the existing id
                // is stored in AppConfig.
                if (adm.getRegistrationId() == null) {
                    adm.startRegister();
                } else {
                    AppConfig.admRegistrationId = adm.getRegistrationId();
                    Logger.logDebug(tag, "Amazon id: " + adm.getRegistrationId());
                }
            } else {
                Logger.logDebug(tag, "ADM is not supported");
            }
        }

        notificationsEnabled = ShooterSettings.getInstance().isLightTheme();

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The groups tab always turns the light theme off. Other tabs turn it back on only
                // if it was on when onCreate ran.
                if(tabId.equals("groups")) {
                    ShooterSettings.getInstance().setLightTheme(false);
                } else {
                    if (notificationsEnabled) {
                        ShooterSettings.getInstance().setLightTheme(true);
                    }
                }
            }
        });
    }
}
