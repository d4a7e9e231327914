/*
 * A settings screen fragment whose four option grids read and write the process-wide
 * ShooterSettings and AlgorithmRegistry singletons. onCreate builds one OptionAdapter per grid,
 * and each provider's onSelected writes the choice and then calls an update* method that maps the
 * stored value back to a grid index. onCreateView binds the views, routes every clickable row to
 * the single onClick dispatcher, and preselects the grids before attaching adapters. onResume
 * registers the fragment as Account.changeListener and refreshes the Bluetooth, sync, account,
 * subuser and battery rows; onPause unregisters it. Callbacks that may arrive off the UI thread
 * post through runOnUiThread and do nothing once the fragment is detached.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.AccountLibraryActivity;
import com.velrazo.croberts.mantis.activities.AddSubusersActivity;
import com.velrazo.croberts.mantis.activities.AdvancedSettingsActivity;
import com.velrazo.croberts.mantis.activities.InstructionsActivity;
import com.velrazo.croberts.mantis.activities.SendDataActivity;
import com.velrazo.croberts.mantis.activities.ShotgunTroubleShooterActivity;
import com.velrazo.croberts.mantis.activities.SignupActivity;
import com.velrazo.croberts.mantis.activities.SimulatorSettingsActivity;
import com.velrazo.croberts.mantis.activities.groups.ManageProfileActivity;
import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.adapters.OptionAdapter;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRegistry;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.subuser.Subuser;
import com.velrazo.croberts.mantis.session.subuser.SubuserManager;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.AppCustomizations;
import com.velrazo.croberts.mantis.util.ErrorReport;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.RandomId;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

/**
 * Settings screen: four option grids (hand, fire type, mount direction, mount position), account,
 * sync and Bluetooth rows, and a send-data row that is hidden until enabled. Every grid choice is
 * written straight to ShooterSettings.getInstance() and the grid is then reselected from that stored
 * value.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, Account.AccountChangeListener{

    /**
     * Two-column grid where index 0 is left-handed and index 1 is right-handed, matching
     * updateHandSelection.
     */
    private RecyclerView handRecycler;
    private OptionAdapter handAdapter;

    /**
     * Grid where index 0 is live fire and index 1 is dry fire. Index 2 exists only when the
     * registry has an algorithm with values, and it stands for that algorithm.
     */
    private RecyclerView ammoRecycler;
    private OptionAdapter ammoAdapter;

    /**
     * Two-column grid where index 0 is a forward mount and index 1 is a backward mount, matching
     * updateForwardState.
     */
    private RecyclerView directionRecycler;
    private OptionAdapter directionAdapter;

    /**
     * Four-column grid in the order bottom, top, left, right, which must stay in step with both
     * onSelected and updatePositionSelection.
     */
    private RecyclerView positionRecycler;
    private OptionAdapter positionAdapter;

    private ImageView bluetoothIcon, syncIcon, userPicture, changeAccountsButton;
    private TextView bluetoothText, syncText, subuserLabel, fireTypeText, userName, batteryLabel, appVersionText, serialNumberText;
    private View subuserButton, sendDataView;
    private View accountOptions, logoutOption;

    /**
     * Counts taps on the version text. It is reset only on the tenth tap, so taps add up across
     * visits for as long as this fragment instance lives.
     */
    private int tapCount = 0;


    @Override
    public void onCreate(Bundle smurf) {
        super.onCreate(smurf);

        //*****************************************************//
        //***********************hand  adapter ****************//
        //*****************************************************//

        handAdapter = new OptionAdapter();
        handAdapter.setViewType(1);
        // Two cells only, so getTitle and getIcon test position 0 and treat every other position
        // as right.
        handAdapter.setCount(2);
        handAdapter.setProvider(new OptionAdapter.OptionProvider() {

            @Override
            public Context getContext() {
                return SettingsFragment.this.getContext();
            }

            @Override
            public String getTitle(int position) {
                if(position == 0) return getString(R.string.left);
                else return getString(R.string.right);
            }

            @Override
            public Drawable getIcon(int position) {
                if(position == 0) return ContextCompat.getDrawable(getContext(),R.drawable.hand_left_1);
                else return ContextCompat.getDrawable(getContext(),R.drawable.hand_right_1);

            }

            @Override
            public void onSelected(int position) {
                // Position 0 stores left-handed and any other position stores right-handed. The
                // grid is then reselected from the stored flag, so it shows what ShooterSettings
                // actually holds.
                boolean right = position != 0;
                ShooterSettings.getInstance().setRightHanded(right);
                updateHandSelection();
            }
        });


        //*****************************************************//
        //***********************ammo  adapter ****************//
        //*****************************************************//
        ammoAdapter = new OptionAdapter();

        // The ammo grid's size depends on whether the registry has an algorithm with values. With
        // none, it has 2 cells and view type 2. With one, it has 3 cells, and the third is that
        // algorithm. The lookup runs once here, and onCreateView repeats it to pick the column
        // count.
        DetectionAlgorithm config = AlgorithmRegistry.getInstance().getFirstWithValues();
        int numOptions = config == null ? 2: 3;

        ammoAdapter.setCount(numOptions);
        if(config == null) ammoAdapter.setViewType(2);
        else ammoAdapter.setViewType(1);

        ammoAdapter.setProvider(new OptionAdapter.OptionProvider() {

            @Override
            public Context getContext() {
                return SettingsFragment.this.getContext();
            }

            @Override
            public String getTitle(int position) {
                // Position 2 is only bound when the count is 3, that is, when the lookup in
                // onCreate found an algorithm. The algorithm is fetched again here on each bind.
                if(position == 0) return getString(R.string.live);
                else if(position == 1) return getString(R.string.dry);

                else return AlgorithmRegistry.getInstance().getFirstWithValues().shortName;
            }

            @Override
            public Drawable getIcon(int position) {
                if(position == 0) return ContextCompat.getDrawable(getContext(),R.drawable.bullet_live);
                else if(position == 1) return ContextCompat.getDrawable(getContext(),R.drawable.bullet_dry);
                else{
                    // The third cell's icon follows that algorithm's fire type: the live bullet if
                    // it is live fire, otherwise the dry bullet.
                    DetectionAlgorithm config = AlgorithmRegistry.getInstance().getFirstWithValues();
                    if(config.isLiveFire())return ContextCompat.getDrawable(getContext(),R.drawable.bullet_live);
                    else return ContextCompat.getDrawable(getContext(),R.drawable.bullet_dry);
                }

            }

            @Override
            public void onSelected(int position) {
                // fire type 1 is live fire, 2 is dry fire
                if(position == 0) AlgorithmRegistry.getInstance().activateForFireType(1);
                else if(position == 1) AlgorithmRegistry.getInstance().activateForFireType(2);
                else {
                    // The third cell makes that specific algorithm current directly, instead of
                    // letting the registry choose one by fire type.
                    DetectionAlgorithm config = AlgorithmRegistry.getInstance().getFirstWithValues();
                    AlgorithmRegistry.getInstance().setCurrent(config);
                }

                // Whichever branch ran, the stored fire type is read back from
                // DetectionAlgorithm.getCurrent(), so ShooterSettings follows the algorithm the
                // registry actually activated. updateFireTypeLabel then reselects the matching
                // cell.
                ShooterSettings.getInstance().setFireType(DetectionAlgorithm.getCurrent().fireType);
                updateFireTypeLabel();
            }
        });


        //*****************************************************//
        //***********************direction adapter ****************//
        //*****************************************************//

        directionAdapter = new OptionAdapter();
        directionAdapter.setViewType(1);
        directionAdapter.setCount(2);
        directionAdapter.setProvider(new OptionAdapter.OptionProvider() {

            @Override
            public Context getContext() {
                return SettingsFragment.this.getContext();
            }

            @Override
            public String getTitle(int position) {
                // Direction titles are uppercased here, unlike the hand and ammo titles, which use
                // the string resources as they are.
                if(position == 0) return getString(R.string.forward).toUpperCase();
                else return getString(R.string.backward).toUpperCase();
            }

            @Override
            public Drawable getIcon(int position) {
                if(position == 0) return ContextCompat.getDrawable(getContext(),R.drawable.m_forward);
                else return ContextCompat.getDrawable(getContext(),R.drawable.m_backwards);

            }

            @Override
            public void onSelected(int position) {
                // Position 0 stores a forward mount and any other position stores a backward
                // mount. updateForwardState then reselects from the stored flag.
                boolean backwards = position != 0;
                ShooterSettings.getInstance().setBackwardsMount(backwards);
                updateForwardState();
            }
        });

        //*****************************************************//
        //***********************position adapter ****************//
        //*****************************************************//

        positionAdapter = new OptionAdapter();
        positionAdapter.setCount(4);
        positionAdapter.setViewType(4);
        positionAdapter.setProvider(new OptionAdapter.OptionProvider() {

            @Override
            public Context getContext() {
                return SettingsFragment.this.getContext();
            }

            @Override
            public String getTitle(int position) {
                if(position == 0) return getString(R.string.bottom).toUpperCase();
                else if(position == 1) return getString(R.string.top).toUpperCase();
                else if(position == 2) return getString(R.string.left).toUpperCase();
                else return getString(R.string.right).toUpperCase();
            }

            @Override
            public Drawable getIcon(int position) {
                // Position cells are text-only, so no icon is supplied for any position.
                return null;
            }

            @Override
            public void onSelected(int position) {
                int key;
                // Maps a grid index to an AppConfig mount constant. Every index from 3 upward
                // falls through to RIGHT, the same cell that updatePositionSelection uses as its
                // default.
                if(position == 0) key = AppConfig.MOUNT_LOCATION_BOTTOM;
                else if(position == 1) key = AppConfig.MOUNT_LOCATION_TOP;
                else if(position == 2) key = AppConfig.MOUNT_LOCATION_LEFT;
                else key = AppConfig.MOUNT_LOCATION_RIGHT;

                ShooterSettings.getInstance().setMountLocation(key);
                // Reselecting from ShooterSettings means the highlighted cell is whatever
                // isBottomMount/isTopMount/isLeftMount report for the stored key.
                updatePositionSelection();

            }


        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        handRecycler = (RecyclerView)v.findViewById(R.id.hand_settings);

        ammoRecycler = (RecyclerView)v.findViewById(R.id.ammo_settings);
        directionRecycler = (RecyclerView)v.findViewById(R.id.direction_settings);
        positionRecycler = (RecyclerView)v.findViewById(R.id.position_settings);

        userPicture = (ImageView)v.findViewById(R.id.user_picture);
        subuserLabel = (TextView)v.findViewById(R.id.label_subuser);
        subuserButton = v.findViewById(R.id.button_subuser);

        fireTypeText = (TextView)v.findViewById(R.id.text_fire_type);

        bluetoothIcon = (ImageView)v.findViewById(R.id.bluetooth_icon);
        bluetoothText = (TextView)v.findViewById(R.id.bluetooth_text);
        View bluetoothButton = v.findViewById(R.id.button_bluetooth);

        syncIcon = (ImageView)v.findViewById(R.id.sync_icon);
        syncText = (TextView)v.findViewById(R.id.sync_text);
        View syncButton = v.findViewById(R.id.button_sync);

        userName = (TextView)v.findViewById(R.id.user_name);
        accountOptions = v.findViewById(R.id.account_options);
        changeAccountsButton = (ImageView)v.findViewById(R.id.button_change_accounts);
        logoutOption = v.findViewById(R.id.option_logout);

        batteryLabel = (TextView)v.findViewById(R.id.label_battery);

        sendDataView = v.findViewById(R.id.view_send_data);
        appVersionText = (TextView)v.findViewById(R.id.text_appVersion);
        serialNumberText = (TextView)v.findViewById(R.id.text_serialNumber);


        // Every clickable row shares this fragment as its listener, and onClick tells them apart
        // by view id.
        sendDataView.setOnClickListener(this);
        appVersionText.setOnClickListener(this);
        subuserButton.setOnClickListener(this);
        v.findViewById(R.id.manage_profile).setOnClickListener(this);
        v.findViewById(R.id.button_troubleshooting).setOnClickListener(this);
        v.findViewById(R.id.button_feedback).setOnClickListener(this);
        v.findViewById(R.id.button_direction_explain).setOnClickListener(this);
        v.findViewById(R.id.button_position_explain).setOnClickListener(this);
        v.findViewById(R.id.button_advanced).setOnClickListener(this);
        // The third-party simulator link is offered only in builds that enable it.
        v.findViewById(R.id.button_simulator).setVisibility(AppConfig.SHOW_SIMULATOR_MODE ? View.VISIBLE : View.GONE);
        // The listener is set even when the row is GONE. A hidden row takes no taps, so the
        // simulator screen can only be opened in builds that show it.
        v.findViewById(R.id.button_simulator).setOnClickListener(this);
        v.findViewById(R.id.button_instructions).setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
        syncButton.setOnClickListener(this);
        v.findViewById(R.id.button_login).setOnClickListener(this);
        changeAccountsButton.setOnClickListener(this);

        // Selections are pushed into the adapters from stored settings before the adapters are
        // attached, so the first bind already shows the current values.
        updateHandSelection();
        updateFireTypeLabel();
        updateForwardState();
        updatePositionSelection();

        handRecycler.setLayoutManager(new GridLayoutManager(getContext(),2));

        // Repeats the onCreate lookup so that the column count equals the ammo cell count: three
        // cells share one row when the extra algorithm exists, otherwise two.
        DetectionAlgorithm config = AlgorithmRegistry.getInstance().getFirstWithValues();
        int numColumns = config == null ? 2: 3;
        ammoRecycler.setLayoutManager(new GridLayoutManager(getContext(),numColumns));

        directionRecycler.setLayoutManager(new GridLayoutManager(getContext(),2));
        positionRecycler.setLayoutManager(new GridLayoutManager(getContext(),4));

        handRecycler.setAdapter(handAdapter);
        ammoRecycler.setAdapter(ammoAdapter);
        directionRecycler.setAdapter(directionAdapter);
        positionRecycler.setAdapter(positionAdapter);

        // Only the light theme changes these: it sets the light profile picture and tints the
        // three icons gray. The dark theme keeps the layout's drawables.
        if(ShooterSettings.getInstance().isLightTheme()){
            int c= ThemeColors.getGrayIfLightTheme();
            updateUserPicture();
            ThemeColors.tintImage((ImageView)v.findViewById(R.id.info_icon), c);
            ThemeColors.tintImage((ImageView)v.findViewById(R.id.troubleshoot_icon), c);
            ThemeColors.tintImage((ImageView)v.findViewById(R.id.feedback_icon), c);
        }
        return v;

    }




    /**
     * Opens a custom dialog that asks to turn on data sending. The email field is prefilled from
     * the last stored address, or left empty when none is stored.
     */
    private void showSendDataDialog(){
        AlertDialog.Builder dlg = new AlertDialog.Builder( getContext());
        View dialogView =  getLayoutInflater().inflate(R.layout.view_troubleshoot_email, null);
        final EditText emailInput = (EditText) dialogView.findViewById(R.id.input_email);

        final TextView infoLabel = (TextView)dialogView.findViewById(R.id.label_info);

        String lastEmail = Prefs.getString("last_user_email", "");
        emailInput.setText(lastEmail);

        infoLabel.setText(R.string.send_data_enabled);
        // show() returns the dialog, which is kept so the custom layout's own Send and Cancel
        // buttons can close it. Those buttons are not built-in dialog buttons, so nothing
        // dismisses it automatically.
        final DialogInterface dialog = dlg.setView(dialogView).show();

        dialogView.findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send shows the send-data row, turns on debugRecord and stores the flag, so onResume
                // keeps the row visible on later visits. Cancel changes nothing.
                sendDataView.setVisibility(View.VISIBLE);
                AppCustomizations.debugRecord = true;
                Prefs.putBoolean("SEND_DATA_ENABLED", true);
                // The typed address is stored so the next opening of this dialog is prefilled with
                // it.
                Prefs.putString("last_user_email", emailInput.getText().toString());
                dialog.cancel();
            }
        });

        dialogView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }




    /**
     * Only acts when connected: it disconnects, then grays the row with override set, so the row
     * turns gray whatever isConnected reports straight after the disconnect call. When not
     * connected, a tap does nothing.
     */
    private void toggleBluetooth(){
        if(MantisConnector.getInstance().isConnected()){
            MantisConnector.getInstance().disconnect();
            updateBluetoothState(true);
        }
    }


    private void openSubuserScreen(){
        // Only a null account is refused, with a toast. Guest accounts pass this check and open
        // the subuser screen.
        if(Account.current() == null){
            String msg = getString(R.string.subuser_signin_required);
            Utilities.showToast(msg);
            return;
        }

        Intent subuserScreen = new Intent(getActivity(), AddSubusersActivity.class);
        getActivity().startActivity(subuserScreen);
    }


    private void openSignupScreen(){
        // Starts the signup screen through the fragment's context rather than through the
        // activity.
        Intent signup = new Intent(getContext(), SignupActivity.class);
        getContext().startActivity(signup);
    }


    private void openAccountLibrary(){
        Intent accountLib = new Intent(getActivity(), AccountLibraryActivity.class);
        startActivity(accountLib);
    }

    /**
     * Appends the settings' toString() after a line of asterisks in the message body.
     */
    private void sendFeedbackEmail(){

        // The message body starts with blank lines and a row of asterisks, followed by the
        // settings' text form.
        String str ="\n\n\n*********************";
        str +=  ShooterSettings.getInstance().toString();
        final ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
        builder.setType("message/rfc822");
        builder.setText(str);
        Intent i = builder.getIntent();

        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@acme.example"});
        Account currentAccount = Account.current();
        // With no account, or an account without a username, the subject uses "!" plus ten random
        // characters. For example, a guest gets "Android App Feedback - !" followed by ten
        // characters, while a named user gets their username.
        String username = currentAccount == null || currentAccount.getUsername() == null ? "!" + RandomId.randomString(10) :currentAccount.getUsername();
        i.putExtra(Intent.EXTRA_SUBJECT, "Android App Feedback - " + username);

        // Wrapping the intent in a chooser lets the user pick which mail app sends the message.
        getActivity().startActivity(Intent.createChooser(i, "Send email to feedback@acme.example"));
    }




    /**
     * Maps the current algorithm to an ammo cell. A default live algorithm selects 0 with the live
     * label, and a default dry algorithm selects 1 with the dry label. Any non-default algorithm
     * selects 2 and shows its own displayName.
     */
    private void updateFireTypeLabel(){
        DetectionAlgorithm config = DetectionAlgorithm.getCurrent();

        if(config.isDefault && config.isLiveFire()) {
            fireTypeText.setText(getString(R.string.live_fire));
            ammoAdapter.setSelected(0);
        }
        else if(config.isDefault && config.isDryFire()) {
            fireTypeText.setText(getString(R.string.dry_fire));
            ammoAdapter.setSelected(1);
        }
        else {
            fireTypeText.setText(config.displayName);
            ammoAdapter.setSelected(2);
        }
    }




    private void updateBatteryLabel(){
        // A negative percent hides the label. Otherwise the value fills the format argument of the
        // resource string; for example, p = 75 produces that string with 75 in place.
        int p = MantisConnector.getInstance().batteryPercent;
        if(p < 0) batteryLabel.setVisibility(View.GONE);
        else{
            batteryLabel.setVisibility(View.VISIBLE);
            String txt = String.format(getString(R.string.estimated_battery), p);

            batteryLabel.setText(txt);
        }
    }




    private void updateBluetoothState(boolean override){
        // When override is true, the row is always gray. Otherwise it is gray only while
        // disconnected, and takes the theme color while connected.
        if(override || !MantisConnector.getInstance().isConnected()){
            bluetoothText.setTextColor(getResources().getColor(R.color.gray));
            bluetoothIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.gray), PorterDuff.Mode.MULTIPLY);
        }
        else{
            bluetoothText.setTextColor(ThemeColors.getGrayIfLightTheme());
            bluetoothIcon.setColorFilter(ThemeColors.getGrayIfLightTheme(), PorterDuff.Mode.MULTIPLY);
        }

    }

    private void updateUserPicture(){
        // Picks the default profile drawable for the theme. It is used when there is no remote
        // picture, and at view creation in the light theme.
        if(ShooterSettings.getInstance().isLightTheme())userPicture.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.profile_light));
        else userPicture.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.profile));
    }




    private void updateForwardState(){
        if(ShooterSettings.getInstance().isBackwards())directionAdapter.setSelected(1);
        else directionAdapter.setSelected(0);
    }


    /**
     * With no account or a guest account, this shows the sign-in options and hides logout. A
     * signed-in user gets their name and either their remote picture, loaded by ImageLoader, or
     * the themed default. The change-accounts button is shown in every case.
     */
    private void updateAccountInfo(){
        Account current = Account.current();

        if(current == null || current.isGuest()) {
            accountOptions.setVisibility(View.VISIBLE);
            logoutOption.setVisibility(View.GONE);
        } else {
            accountOptions.setVisibility(View.GONE);
            logoutOption.setVisibility(View.VISIBLE);
            userName.setText(current.getUsername());
            if (current.hasProfilePic())
                ImageLoader.getInstance().displayImage(current.getProfilePicUrl(), userPicture);
            else updateUserPicture();
        }
        changeAccountsButton.setVisibility(View.VISIBLE);
    }




    private void updatePositionSelection(){
        if(ShooterSettings.getInstance().isBottomMount())positionAdapter.setSelected(0);
        else if(ShooterSettings.getInstance().isTopMount())positionAdapter.setSelected(1);
        else if(ShooterSettings.getInstance().isLeftMount())positionAdapter.setSelected(2);
        else positionAdapter.setSelected(3);
    }




    private void updateHandSelection(){
        boolean right = ShooterSettings.getInstance().isRightHanded();
        if(right) handAdapter.setSelected(1);
        else  handAdapter.setSelected(0);
    }




    /**
     * Returns early when detached, then posts to the UI thread so it can be called from any
     * thread. A null account dims the button to 0.6 alpha and fills the label with an empty name.
     * A signed-in user with no selected subuser also gets the empty name.
     */
    private void updateSubuserLabel(){
        final Activity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(Account.current() == null){
                    subuserButton.setAlpha(0.6f);
                    String limaBean = getString(R.string.settings_subuser, "");
                    subuserLabel.setText(limaBean);
                }
                else{
                    subuserButton.setAlpha(1f);
                    Subuser su = SubuserManager.getInstance().getSelectedSubuser();
                    if(su == null) {
                        String limaBean = getString(R.string.settings_subuser, "");
                        subuserLabel.setText(limaBean);
                    }
                    else {
                        String limaBean = getString(R.string.settings_subuser, su.getDisplayName());
                        subuserLabel.setText(limaBean);
                    }

                }
            }
        });
}




    /**
     * Sets the sync row's look. No account makes it gray, and a syncing account also refreshes the
     * account info and makes it gray. An idle account gets the theme color and the default sync
     * text. The text is reset only in the non-gray case.
     */
    private void updateSyncState(){

        boolean isGray = false;
        Account current = Account.current();

        if(current == null){
            isGray = true;
        }
        else if(!Account.current().isSyncing()){
            isGray = false;
        }
        else {
            updateAccountInfo();
            isGray = true;
        }


        // In the gray case the text is left untouched, so it keeps whatever updateLastSyncLabel
        // last wrote.
        if(isGray){
            syncText.setTextColor(getResources().getColor(R.color.gray));
            syncIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.gray), PorterDuff.Mode.MULTIPLY);
        }
        else{
            syncText.setTextColor(ThemeColors.getGrayIfLightTheme());
            syncText.setText(R.string.sync_account_data);
            syncIcon.setColorFilter(ThemeColors.getGrayIfLightTheme(), PorterDuff.Mode.MULTIPLY);
        }
    }




    private void showMountInfoDialog(String title, String message){
        Activity activity = getActivity();
        // Skips the dialog when the fragment is detached or the activity is closing, since there
        // is no window left to show it in.
        if(activity == null || activity.isFinishing())return;

        AlertDialogView.show(
                getLayoutInflater(), getContext(),
                title, message,
                null, getString(R.string.done),
                null, null);

    }


    /**
     * Guests and a null account get a sign-in toast. A real account fetches customizations and
     * then syncs. Success goes through onAccountChanged, which moves to the UI thread itself.
     * Errors toast on the UI thread only if the fragment is still attached.
     */
    private void syncAccountData(){
        Account current = Account.current();
        if(current == null || current.isGuest()) {
            String msg = Utilities.getStringResource(R.string.please_signin);
            Utilities.showToast(msg);
        }
        else {
            AppCustomizations.fetchCustomizations();
            current.syncNow(new Account.SyncCallback() {
                @Override
                public void onSuccess() {
                    Logger.logDebug("SettingsFragment", "Sync completed");
                    onAccountChanged();
                }

                @Override
                public void onError(final String message) {
                    final Activity activity = getActivity();
                    if(activity != null)activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            });
        }

    }




    /**
     * The troubleshooter needs a live connection; without one, an explanation dialog is shown and
     * nothing else happens.
     */
    private void startTroubleshooter(){
        if(!MantisConnector.getInstance().isConnected()){
            String msg = getString(R.string.troubleshoot_connect);
            AlertDialogView.show(
                getLayoutInflater(), getContext(),
                "",msg,
                null,
                getString(R.string.done),
                null, null);
            return;
        }

        // Any recording in progress is stopped and the DataController is reset, so the
        // troubleshooter starts from an empty session. onResume does the same cleanup on return.
        if(DataController.getInstance().recording) DataController.getInstance().stopRecording();
        DataController.getInstance().reset();

        Intent troubleShoot = new Intent(getContext(), ShotgunTroubleShooterActivity.class);
        getContext().startActivity(troubleShoot);
    }



    /**
     * With no account, this shows the default text in gray and stops. Otherwise it reports how
     * long ago the last sync was, in whole units.
     */
    private void updateLastSyncLabel(){

        Account current = Account.current();
        if(current == null)
        {
            syncText.setText(R.string.sync_account_data);
            syncText.setTextColor(getResources().getColor(R.color.gray));
            syncIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.gray), PorterDuff.Mode.MULTIPLY);
            return;
        }

        long diff = System.currentTimeMillis() - current.getLastSyncedTime();
        // Integer division truncates at each step. For example, diff = 7,500,000 ms gives 7500 s,
        // 125 min, 2 h and 0 days.
        int secondsElapsed = (int)(diff/1000);

        int minutesElapsed = secondsElapsed/60;
        int hoursElapsed = minutesElapsed/60;
        int daysElapsed = hoursElapsed/24;

        // Starts gray; only the ten-minute check below can switch to the theme color. A sync in
        // progress keeps it gray and shows the syncing text.
        syncText.setTextColor(getResources().getColor(R.color.gray));
        syncIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.gray), PorterDuff.Mode.MULTIPLY);

        if( current.isSyncing()){
            syncText.setText(R.string.syncing);
            return;
        }

        // Under 60 s shows the under-a-minute text. Under 100 minutes shows minutes, so 90 minutes
        // reads as 90. Under 48 hours shows hours, so the 125-minute example reads as 2 hours.
        // Anything older shows days, such as 3 days for 72 hours.
        if(secondsElapsed<60){
            syncText.setText(R.string.last_synced_less_than_one_minute_ago);
        }
        else if(minutesElapsed<100) {
            syncText.setText(getResources().getQuantityString(R.plurals.minutes_elapsed, minutesElapsed, minutesElapsed));
        }
        else if(hoursElapsed<48) {
            syncText.setText(getResources().getQuantityString(R.plurals.hours_elapsed,hoursElapsed,hoursElapsed));
        }
        else{
            syncText.setText(getResources().getQuantityString(R.plurals.days_elapsed,daysElapsed,daysElapsed));
        }

        // Only a sync at least ten minutes old gets the theme color. Newer syncs stay gray, which
        // matches the disabled look used while syncing.
        if(minutesElapsed>=10){
            syncText.setTextColor(ThemeColors.getGrayIfLightTheme());
            syncIcon.setColorFilter(ThemeColors.getGrayIfLightTheme(), PorterDuff.Mode.MULTIPLY);
        }

    }



    /**
     * Registers this fragment as the single Account.changeListener. onPause clears it again.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Registered before the refreshes below, so a sync that finishes during them still updates
        // this screen.
        Account.changeListener = this;

        // A session still flagged as troubleshooting means the user has come back from the
        // troubleshooter. Its recording is stopped and the controller reset so the flag does not
        // carry over.
        if(DataController.getInstance().session.troubleshooting){
            Logger.logDebug("SettingsFragment", "END THE TROUBLESHOOTER");
            if(DataController.getInstance().recording) DataController.getInstance().stopRecording();
            DataController.getInstance().reset();
        }

        updateBluetoothState(false);
        updateSyncState();
        updateAccountInfo();
        updateSubuserLabel();
        updateBatteryLabel();

        String serial = ShooterSettings.getInstance().getSerialNumber();
        // The serial line is written only for a non-empty serial. Otherwise the view keeps its
        // previous or layout text.
        if(serial != null && serial.length() > 0){
            serialNumberText.setText("Acme: " + serial);
        }

        String versionName = "1.0.1";
        appVersionText.setText("App: " + versionName);

        boolean showSendData = Prefs.getBoolean("SEND_DATA_ENABLED", false);

        // The row is made visible when the stored flag is set or error log files exist. The else
        // branch only logs and never hides the row, so hiding happens only in the tap handler.
        if(showSendData || ErrorReport.hasLogFiles(getActivity())) {
            Log.i("SettingsFragment", "SHOW SEND DATA");
            sendDataView.setVisibility(View.VISIBLE);
        } else{
            Log.i("SettingsFragment", "DO NOT SHOW SEND DATA");
        }
    }

    @Override
    public void onAccountChanged() {
        final Activity activity = getActivity();
        // May run off the UI thread, for example from the sync callback. It returns when detached
        // and otherwise posts the label refresh to the UI thread.
        if(activity == null)return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLastSyncLabel();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause so account changes stop reaching this fragment while it is not in the
        // foreground.
        Account.changeListener = null;
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id. Rows without a case, such as the send-data dialog's own buttons,
        // have separate listeners.
        switch (v.getId()){
            case R.id.button_troubleshooting: startTroubleshooter(); break;
            case R.id.button_subuser: openSubuserScreen(); break;
            case R.id.button_change_accounts: openAccountLibrary(); break;
            case R.id.button_bluetooth: toggleBluetooth(); break;
            case R.id.button_sync: syncAccountData(); break;
            case R.id.manage_profile: startActivity(new Intent(getActivity(), ManageProfileActivity.class)); break;
            case R.id.button_feedback: sendFeedbackEmail(); break;
            case R.id.view_send_data: startActivity(new Intent(getActivity(), SendDataActivity.class)); break;
            case R.id.button_advanced: startActivity(new Intent(getActivity(), AdvancedSettingsActivity.class)); break;
            case R.id.button_simulator: startActivity(new Intent(getActivity(), SimulatorSettingsActivity.class)); break;
            case R.id.button_login: openSignupScreen(); break;
            case R.id.button_instructions: startActivity(new Intent(getActivity(), InstructionsActivity.class)); break;

            case R.id.button_direction_explain:
                String direction = getString(R.string.mount_direction);
                String mountInfo = getString(R.string.mountDirectionInfo);
                showMountInfoDialog(direction, mountInfo);
                break;

            case R.id.button_position_explain:
                String position = getString(R.string.mount_position);
                String infoMsg = getString(R.string.mountPositionInfo);
                showMountInfoDialog(position, infoMsg);
                break;


            case R.id.text_appVersion:
                // Taps 1 through 9 only log. The tenth resets the count to 0 and toggles data
                // sending. If it is on, the row is hidden, debugRecord is cleared, the flag is
                // stored as false and a confirmation is shown. If it is off, the enable dialog
                // opens instead.
                tapCount++;
                Logger.logDebug("SettingsFragment", "TAP " + tapCount);
                if(tapCount == 10) {
                    tapCount = 0;
                    boolean sendData = Prefs.getBoolean("SEND_DATA_ENABLED", false);
                    if(sendData){
                        sendDataView.setVisibility(View.GONE);
                        AppCustomizations.debugRecord = false;
                        Prefs.putBoolean("SEND_DATA_ENABLED", false);

                        String msg = getString(R.string.send_data_disabled);
                        AlertDialogView.show(
                                getLayoutInflater(), getContext(), "",
                                msg,
                                null, getString(R.string.okay),
                                null, null);
                    }
                    else showSendDataDialog();
                }
                break;

        }
    }
}
