/*
 * Lists a session's shots behind a leading "Hold" entry, so the RecyclerView shows one more row
 * than there are shots. Row 0 binds a null shot and row n binds shot n-1, labelled n. Each row
 * shows a marker when its shot's target_guid equals myTargetGuid, and the Hold row always shows
 * it. Tapping a row stores it as selected, passes its shot (null for Hold) to the listener and
 * rebinds all rows so the highlight moves.
 */
package com.velrazo.croberts.mantis.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.customviews.AutoResizeTextView;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class TargetShotAdapter extends RecyclerView.Adapter<TargetShotAdapter.TargetShotViewHolder> {

    /**
     * Compared against each shot's target_guid extra. While this is null, no shot row shows the
     * target marker, because equals(null) is false.
     */
    public String myTargetGuid;
    private ArrayList<Shot> shots = new ArrayList<>();
    /**
     * A row index, not a shot index: 0 is the Hold row and shot k sits at row k+1.
     */
    private int selectedPosition = 0;
    private ShotSelectionListener listener;
    private Drawable selectedDrawable;

    public TargetShotAdapter(Context context) {
        selectedDrawable =  ContextCompat.getDrawable(context, R.drawable.number_btn);
    }

    @Override
    public TargetShotAdapter.TargetShotViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shot, parent, false);
        return new TargetShotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TargetShotAdapter.TargetShotViewHolder holder, int position) {

        Shot shot = null;
        // Position 0 is the Hold row and keeps a null shot. For example, position 3 binds
        // shots.get(2).
        if (position > 0) {

            // Look up proper shot
            shot = shots.get(position - 1);
        }

        holder.bind(shot, position);
    }

    @Override
    public int getItemCount() {
        // The extra row is Hold, so an empty list still shows one row.
        return shots.size()+ 1;
    }

    public void setListener(ShotSelectionListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setShots(ArrayList<Shot> shots) {
        this.shots = shots;
    }

    public class TargetShotViewHolder extends RecyclerView.ViewHolder {

        private AutoResizeTextView shotNumberView;
        private View myTargetView;

        public TargetShotViewHolder(View view) {
            super(view);

            shotNumberView = (AutoResizeTextView) view.findViewById(R.id.shot_number);
            myTargetView = view.findViewById(R.id.view_my_target);
        }

        public void bind(final Shot shot, final int position) {

            if (shot == null) {
                shotNumberView.setText("Hold");
            } else {
                // Because row 0 is Hold, the row number equals the 1-based shot number.
                shotNumberView.setText(position + "");
            }

            if (selectedPosition == position) {
                shotNumberView.setBackground(selectedDrawable);
            } else {
                shotNumberView.setBackground(null);
            }

            if (shot == null) {
                // The hold entry always shows the target marker.
                myTargetView.setVisibility(View.VISIBLE);
            } else {
                String targetGuid = shot.extras.optString("target_guid");
                Logger.logDebug("ShotCountAdapter", "My target guid: " + myTargetGuid);
                if (targetGuid.equals(myTargetGuid)) {
                    myTargetView.setVisibility(View.VISIBLE);
                } else {
                    myTargetView.setVisibility(View.GONE);
                }
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    if (listener != null) {
                        // On the Hold row the shot is null, so listeners must accept null.
                        listener.onShotSelected(shot);
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    public interface ShotSelectionListener {
        void onShotSelected(Shot shot);
    }
}
