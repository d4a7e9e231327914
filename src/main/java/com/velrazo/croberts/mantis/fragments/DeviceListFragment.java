/*
 * Shows the devices found by the MantisConnector singleton in a one-column list and relays scan
 * events to a DeviceListListener. While the fragment is resumed it is the connector's scan
 * listener. Connector callbacks are posted to the UI thread through the activity, and they are
 * dropped when getActivity() is null. The adapter keeps no list of its own: the count, binding and
 * tap lookup all read getFoundDevices() each time. A scan timeout that reports a device model also
 * offers the store page of the app matching that model.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Utilities;

public class DeviceListFragment extends Fragment implements MantisConnector.ScanListener
{
    private RecyclerView deviceList;

    /**
     * Created with the fragment, attached to the RecyclerView in onCreateView and refreshed in
     * onDevicesReady.
     */
    private DeviceListFragment.DeviceAdapter adapter = new DeviceAdapter();

    /**
     * Optional; every call through it is null-checked.
     */
    private DeviceListFragment.DeviceListListener listener;

    /**
     * The adapter itself is the click listener for every row it creates.
     */
    public class DeviceAdapter extends RecyclerView.Adapter<DeviceListFragment.DeviceAdapter.DeviceViewHolder> implements View.OnClickListener
    {
        public class DeviceViewHolder extends RecyclerView.ViewHolder
        {
            private TextView nameView;

            private View strengthView;

            public DeviceViewHolder(View itemView)
            {
                super(itemView);

                nameView = (TextView) itemView.findViewById(R.id.device_name);
                strengthView = itemView.findViewById(R.id.device_strength);
            }

            /**
             * For example, level 3 gives a 14.4 dp bar. Level 0 or below gives 24 dp, and any
             * level of 5 or more gives 4.8 dp.
             */
            public void bind(MantisDevice device)
            {
                nameView.setText(device.getDisplayName());

                int strength = device.getLevel();
                int px;

                // Lower level values give a wider strength bar
                if(strength <= 1)
                    px = Utilities.dpToPxInt(24.0f);
                else if(strength <= 2)
                    px = Utilities.dpToPxInt(19.2f);
                else if(strength <= 3)
                    px = Utilities.dpToPxInt(14.4f);
                else if(strength <= 4)
                    px = Utilities.dpToPxInt(9.6f);
                else
                    px = Utilities.dpToPxInt(4.8f);

                // Mutates the row's existing LayoutParams object in place instead of assigning a
                // new one.
                strengthView.getLayoutParams().width = px;
            }
        }

        @Override
        public int getItemCount()
        {
            // The count is read live from the connector, so it must agree with the list used in
            // onBindViewHolder.
            return MantisConnector.getInstance().getFoundDevices().size();
        }

        @Override
        public void onClick(View v)
        {
            // The tapped row's position is resolved at click time, because every row shares this
            // one listener.
            int index = deviceList.getChildLayoutPosition(v);

            // A position outside the current found-device list, for example after the list shrank,
            // starts a new scan instead of connecting.
            if(index >= MantisConnector.getInstance().getFoundDevices().size())
            {
                MantisConnector.getInstance().startScan();

                if(listener != null)
                    listener.onDeviceSelected();
            }
            else
            {
                MantisDevice device = MantisConnector.getInstance().getFoundDevices().get(index);

                // Null entries are ignored: no connection attempt and no callback.
                if(device != null)
                {
                    MantisConnector.getInstance().connectToDevice(device);

                    if(listener != null)
                        listener.onDeviceSelected();
                }
            }
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position)
        {
            // The position indexes the connector's live list, not a snapshot.
            holder.bind(MantisConnector.getInstance().getFoundDevices().get(position));
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int type)
        {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mantis_device, parent, false);

            row.setOnClickListener(this);

            return new DeviceViewHolder(row);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // This registration is undone in onPause, which clears the scan listener so the connector no
        // longer calls into this fragment.
        MantisConnector.getInstance().setScanListener(this);
    }

    /**
     * onDeviceSelected follows a tap, onStrengthChanged relays onStateChanged, and onDisconnected
     * is sent on scan timeout.
     */
    public interface DeviceListListener
    {
        void onDeviceSelected();
        void onStrengthChanged(int strength);
        void onDisconnected();
    }

    public void setListener(DeviceListListener listener)
    {
        this.listener = listener;
    }

    public void showWrongAppDialog(String model)
    {
        // Model "X8" maps to archery, "X7" to shotgun and any other value to pistol/rifle. The
        // current app's name comes from AppConfig.
        String currentAppName = AppConfig.isArcheryApp() ? getString(R.string.archery) : (AppConfig.isShotgunApp() ? getString(R.string.shotgun) : getString(R.string.pistol_rifle));
        String newAppName;

        if(model.equals("X8"))
        {
            newAppName = getString(R.string.archery);
        }
        else if(model.equals("X7"))
        {
            newAppName = getString(R.string.shotgun);
        }
        else
        {
            newAppName = getString(R.string.pistol_rifle);
        }

        // The new app's name fills the first and third format arguments, and the current app's
        // name fills the second.
        String description = getString(R.string.wrong_app_description, newAppName, currentAppName, newAppName);

        // Only the second callback is supplied; it opens the store listing for the app that
        // matches the model.
        AlertDialogView.show(getLayoutInflater(),getContext(), getString(R.string.wrong_app),
                                            description,getString(R.string.cancel),getString(R.string.yes),
                                            null, new Runnable() {
            @Override
            public void run()
            {
                String appID;

                // Uses the same model mapping as the name lookup above, so both branch sets must
                // stay in step.
                if(model.equals("X8"))
                    appID = "com.velrazo.croberts.mantis.archery";
                else if(model.equals("X7"))
                    appID = "com.velrazo.croberts.mantis.shotgun";
                else
                    appID = "com.velrazo.croberts.mantis";

                // The market: URI is tried first. If no activity handles it, the https store page
                // is opened instead.
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appID)));
                }
                catch (ActivityNotFoundException anfe)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appID)));
                }
            }
        });
    }

    @Override
    public void onDevicesReady()
    {
        // getActivity() is null once the fragment is detached; the update is then dropped.
        final Activity activity = getActivity();

        if(activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // With fewer than four devices, the list shrinks to 50 dp per row; for example, 2
                // devices give 100 dp and 0 give 0. With four or more, the current height is left
                // as it is.
                int deviceCount = MantisConnector.getInstance().getFoundDevices().size();
                final int rowHeight = 50;

                if(deviceCount < 4)
                {
                    ViewGroup.LayoutParams params = deviceList.getLayoutParams();

                    params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rowHeight * deviceCount, getResources().getDisplayMetrics());

                    deviceList.setLayoutParams(params);
                }

                adapter.notifyDataSetChanged();
                // The fragment's root view becomes visible after the first batch of results
                // arrives.
                getView().setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onStateChanged(final int strength)
    {
        final Activity activity = getActivity();

        if(activity == null)
            return;

        // Strength updates are only forwarded on the UI thread; this fragment keeps no state from
        // them.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(listener != null)
                    listener.onStrengthChanged(strength);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);

        deviceList = (RecyclerView) view.findViewById(R.id.devicesList);

        deviceList.setLayoutManager(new GridLayoutManager(getContext(), 1));
        deviceList.setAdapter(adapter);

        return view;
    }

    @Override
    public void onScanTimeout(String model)
    {
        final Activity activity = getActivity();

        if(activity == null)
            return;

        // The wrong-app dialog appears only when the timeout reports a model, and it is posted to
        // the UI thread before the disconnect work is posted.
        if(model != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    showWrongAppDialog(model);
                }
            });

        // Runs on every timeout, whether or not a model was reported. It notifies the listener,
        // stops recording in the DataController singleton and shows a failure toast.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(listener != null)
                    listener.onDisconnected();

                DataController.getInstance().stopRecording();

                Toast.makeText(activity, R.string.mantis_failed_to_connect_alert, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();

        MantisConnector.getInstance().setScanListener(null);
    }
}
