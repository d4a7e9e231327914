/*
 * Shows a full-screen dialog that lists the shots of one session with each shot's cant and its
 * difference from the average computed by a ShotCantView. setShotSession must be called before the
 * dialog shows, because without a session the list is empty and refreshes do nothing. While
 * resumed it is a DataController session listener: a refresh shows the last shot, a shot update
 * shows that shot, and a session start, stop or reset dismisses the dialog. showShot gives the
 * shots to the cant view, copies its average label, records which shot is selected and redraws the
 * list so that row is highlighted.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.customviews.ShotCantView;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;

import java.text.DecimalFormat;

public class ShotCantFragment extends DialogFragment implements DataController.SessionListener {

    private ShotCantView cantView;
    private Session shotSession;
    private RecyclerView shotsList;
    private ShotListAdapter adapter;
    /**
     * Index of the shot shown in the cant view. indexOf gives -1 for a shot not in the session,
     * which leaves no row highlighted.
     */
    private int selectedIndex = 0;
    private TextView doneButton;
    private TextView averageLabel;
    /**
     * One decimal with a leading zero, so 3.14 shows as "3.1" and 0.5 as "0.5".
     */
    private DecimalFormat format = new DecimalFormat("#0.0");


    @Override
    public void onSessionStarted() {
        getDialog().dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause(). Keep the two paired so callbacks stop once the
        // fragment is gone.
        DataController.getInstance().listeners.add(this);
        this.onRefresh();
    }

    /**
     * Stretches the dialog window to fill the screen in both directions.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onSessionStopped() {
        getDialog().dismiss();
    }

    /**
     * The adapter exists before onCreateView, and it reads the session at bind time, so it can be
     * attached as soon as the list is created.
     */
    public ShotCantFragment() {
        this.adapter = new ShotListAdapter();
    }

    public void setShotSession(Session shotSession) {
        this.shotSession = shotSession;
    }

    /**
     * Returns without an activity or a session. The average label is read only after setShotData,
     * so it matches the shots just given to the view.
     */
    public void showShot(final Shot shot, boolean scrollToShot) {
        if (this.getActivity() == null || shotSession == null)
            return;

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShotCantFragment.this.cantView.setShotData(shotSession.getShots(), shot);
                averageLabel.setText(cantView.averageLabel);
                selectedIndex = shotSession.getShots().indexOf(shot);
                ShotCantFragment.this.adapter.notifyDataSetChanged();
            }
        });


    }

    /**
     * A refresh always selects the session's last shot.
     */
    @Override
    public void onRefresh() {
        if (shotSession == null)
            return;
        this.showShot(shotSession.getLastShot(), true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shot_cant, container, false);

        this.averageLabel = (TextView) view.findViewById(R.id.label_average);
        this.cantView = (ShotCantView) view.findViewById(R.id.view_cant);
        this.shotsList = (RecyclerView) view.findViewById(R.id.list_shots);
        this.doneButton = (TextView) view.findViewById(R.id.button_done);

        this.shotsList.setLayoutManager(new GridLayoutManager(this.getContext(), 1));
        this.shotsList.setAdapter(this.adapter);

        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShotCantFragment.this.getDialog().dismiss();
            }
        });

        return view;
    }

    @Override
    public void onSessionReset() {
        this.getDialog().dismiss();
    }

    @Override
    public void onShotUpdate(Shot shot) {
        this.showShot(shot, true);
    }


    @Override
    public void onPause() {
        super.onPause();
        DataController.getInstance().listeners.remove(this);
    }

    private class ShotListAdapter extends RecyclerView.Adapter<ShotListAdapter.ShotViewHolder> {

        @Override
        public ShotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shot_cant, parent, false);
            return new ShotViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ShotViewHolder holder, int position) {
            holder.bindShot(shotSession.getShots().get(position), position);
        }

        @Override
        public int getItemCount() {
            return shotSession == null ? 0 : shotSession.getShots().size();
        }

        public class ShotViewHolder extends RecyclerView.ViewHolder {

            private TextView numberLabel;
            private TextView cantLabel;
            private TextView diffLabel;

            public ShotViewHolder(View view) {
                super(view);

                this.numberLabel = (TextView) view.findViewById(R.id.label_shot);
                this.cantLabel = (TextView) view.findViewById(R.id.label_cant);
                this.diffLabel = (TextView) view.findViewById(R.id.label_diff);
            }

            /**
             * The cant is the first roll sample with its sign flipped, and diff is the average
             * minus that cant, printed with the opposite sign. With an average of 2.0 and a first
             * sample of -3.0, the cant is 3.0 and the diff is -1.0, shown as "+1.0". Shots without
             * samples show blank texts.
             */
            public void bindShot(final Shot shot, int index) {
                this.numberLabel.setText("#" + (index + 1));

                if (shot.absoluteRoll != null && shot.absoluteRoll.size() > 0) {
                    this.cantLabel.setText(format.format(-shot.absoluteRoll.get(0)));

                    float cant = -shot.absoluteRoll.get(0);
                    float diff = cantView.averageCant - cant;

                    if (diff > 0)
                        this.diffLabel.setText("-" + format.format(diff));
                    else
                        this.diffLabel.setText("+" + format.format(Math.abs(diff)));
                }
                else {
                    this.cantLabel.setText("");
                    this.diffLabel.setText("");
                }


                if (selectedIndex == index) {
                    this.itemView.setBackgroundColor(getResources().getColor(R.color.cellGray));
                }
                else {
                    this.itemView.setBackgroundColor(getResources().getColor(R.color.mantisGray));
                }

                // Tapping a row shows that shot in the cant view, which also moves the highlight
                // to it.
                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShotCantFragment.this.showShot(shot, true);
                    }
                });
            }
        }

    }

}
