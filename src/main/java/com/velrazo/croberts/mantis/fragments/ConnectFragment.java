/*
 * Runs the Bluetooth connect screen. A scan is gated on Bluetooth being enabled and location
 * permission being granted; whichever is missing is requested, and the method reruns itself when
 * the request is granted. Once both checks pass, the connect button is swapped for a progress bar
 * and status text, and MantisConnector is asked to scan. A child DeviceListFragment reports
 * progress, device choice and disconnects through the DeviceListListener callbacks, which update
 * the same views. A stored "connect_pressed" flag removes the introductory text once the user has
 * pressed connect, including on later visits.
 */
package com.velrazo.croberts.mantis.fragments;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.activities.ConnectionDebugActivity;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.session.BootState;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.AppPermissions;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

public class ConnectFragment extends Fragment implements View.OnClickListener, DeviceListFragment.DeviceListListener {

	private DeviceListFragment deviceListFragment;
	private View rootView;

    private View connectInfoView;
	private Button connectButton;
	private TextView troubleTextView, statusText;
	private ProgressBar progressBar;
	private ImageView logoView, backgroundView, organizationSeal;

    private String tag = "ConnectFragment";
    /**
     * Counts startConnect calls that got past the Bluetooth check. From the third such call (count
     * 3) the trouble link is shown.
     */
    public int pressCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_connect, container, false);
        // The device list is declared in the layout as a child fragment, so it exists once the
        // view is inflated; its view starts hidden.
        deviceListFragment = (DeviceListFragment) getChildFragmentManager().findFragmentById(R.id.deviceListFragment);
        deviceListFragment.getView().setVisibility(View.GONE);

        logoView = (ImageView)rootView.findViewById(R.id.m_logo);
        backgroundView = (ImageView)rootView.findViewById(R.id.gun_background);
		connectButton = (Button)rootView. findViewById(R.id.connect_btn);
		progressBar = (ProgressBar)rootView. findViewById(R.id.activityIndicator);

        organizationSeal = (ImageView)rootView. findViewById(R.id.organization_seal);

        // Drawable loading is wrapped so that an OutOfMemoryError or any other exception is only
        // logged, and the screen still inflates.
        try {
            organizationSeal.setVisibility(View.GONE);
        } catch (OutOfMemoryError e) {
            Logger.logDebug(tag, "" +e);
        } catch (Exception e) {
            Logger.logError(tag, "" + e, e);
        }

        try{
            logoView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.m_logo));
            backgroundView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shotgun_background));
        } catch (OutOfMemoryError e) {
            Logger.logDebug(tag, "" +e);
        } catch (Exception e) {
            Logger.logError(tag, "" + e, e);
        }

        troubleTextView = (TextView)rootView.findViewById(R.id.havingTroubleTextView);
		troubleTextView.setOnClickListener(this);
		statusText = (TextView)rootView.findViewById(R.id.statusView);

        connectInfoView = rootView.findViewById(R.id.connect_info_text);

        rootView.findViewById(R.id.button_skip).setOnClickListener(this);
		connectButton.setOnClickListener(this);

		// Progress, status and the trouble link stay hidden until startConnect gets far enough to
		// start a scan.
		progressBar.setVisibility(View.INVISIBLE);
		statusText.setVisibility(View.INVISIBLE);
		troubleTextView.setVisibility(View.INVISIBLE);

        // If connect was pressed in any earlier session, the info view is detached from its parent
        // and the field set to null. startConnect's null check then skips it.
        if(Prefs.getBoolean("connect_pressed", false)){
            if(connectInfoView != null) {
                ((ViewGroup) connectInfoView.getParent()).removeView(connectInfoView);
                connectInfoView = null;
            }
        }

		return rootView;
	}

	/**
	 * The listener is set in onResume and cleared in onPause, so device list callbacks reach this fragment
	 * only between those calls.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The returned instance is not used.
		BootState.getInstance();
        deviceListFragment.setListener(this);
	}

    @Override
    public void onPause() {
        super.onPause();

        deviceListFragment.setListener(null);
    }

    @Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.connect_btn:
            startConnect();
			break;
        case R.id.button_skip:

            // Skip acts only in pistol mode, where it reports a connection to MantisConnector
            // without scanning; in rifle mode it only logs.
            if(ShooterSettings.getInstance().isPistol()) {
                MantisConnector.getInstance().onConnected();
            }else{
                Logger.logDebug(this.tag, "There is no skip in rifle mode");
            }
            break;
		case R.id.havingTroubleTextView:
			openDebugActivity();
			break;
		}
	}

    public void startConnect() {
        Prefs.putBoolean("connect_pressed", true);
	    if(connectInfoView != null) connectInfoView.setVisibility(View.GONE);

        // When Bluetooth is off, this requests the enable actions with request code 1 and stops.
        // onRequestPermissionsResult reruns this method if the first result is granted.
        if(!AppPermissions.isBluetoothEnabled(getActivity())) {
            String[] permissionList = AppPermissions.REQUEST_ENABLE_ACTIONS;
            requestPermissions(permissionList, 1);
            return;
        }

        // A failed initialize only shows a toast; the method still goes on to the counter,
        // permission check and scan.
        if(!MantisConnector.getInstance().initialize((BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE))) {
            Logger.logDebug(tag, "We could not initialize bluetooth regulator");
            Toast.makeText(getContext(), R.string.turn_on_location_settings_alert, Toast.LENGTH_LONG).show();
        }

        pressCount++;
        if( pressCount > 2){
            troubleTextView.setVisibility(View.VISIBLE);
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            // Both coarse and fine location must be granted. If either is missing, the request is
            // posted 2000 ms later, a short toast shows in the meantime, and no scan starts.
            if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the request if the fragment has left its activity during the
                        // two-second delay.
                        if(getActivity() == null) return;
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                }, 2000);

                Toast.makeText(getContext(), R.string.turn_on_location_settings_alert, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.INVISIBLE);
        MantisConnector.getInstance().startScan();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// The Bluetooth enable request and the location request both use code 1, so granting
		// either reruns startConnect from the top. Only the first entry of grantResults is
		// checked, and an empty array counts as denied.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startConnect();
                } else {
					Toast.makeText(getContext(), R.string.turn_on_location_settings_alert, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

    /**
     * If the device list is showing, this hides it and restores the connect button. It returns
     * whether anything was hidden; on false no view is changed.
     */
    public boolean dismissDeviceList() {
        if(deviceListFragment.getView().getVisibility() == View.VISIBLE) {
            deviceListFragment.getView().setVisibility(View.GONE);

            connectButton.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    public void openDebugActivity() {
        Analytics.logEvent("CONNECT_DEBUG_CLICKED");

        Intent intent = new Intent(getActivity(), ConnectionDebugActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Clears the status text without changing its visibility, whereas onDisconnected hides it.
     */
    public void resetUi() {
        connectButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        statusText.setText("");
    }

    @Override
    public void onDeviceSelected() {
        deviceListFragment.getView().setVisibility(View.GONE);
    }

    @Override
    public void onStrengthChanged(int mode) {
        // Modes 2, 3 and 5 set the scanning, connecting and waiting-for-data texts; any other mode
        // leaves the text unchanged.
        switch (mode) {
            case 2:
                statusText.setText(R.string.scanning);
                break;

            case 3:
                statusText.setText(R.string.connecting);
                break;
            case 5:
                statusText.setText(R.string.waiting_for_data);
                break;
        }
    }

    @Override
    public void onDisconnected() {
        progressBar.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        connectButton.setVisibility(View.VISIBLE);
    }
}
