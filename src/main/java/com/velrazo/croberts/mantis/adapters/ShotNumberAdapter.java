/*
 * Lists shots as numbered buttons (1, 2, 3, ...) in a RecyclerView and keeps one selected index,
 * which is drawn with a highlight background. A tap on an item updates that index, passes its shot
 * to an optional listener and rebinds every row, so only the new row keeps the highlight. Adding,
 * clearing or replacing shots does not notify the view, so callers must call notifyDataSetChanged
 * afterwards.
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

import java.util.ArrayList;

public class ShotNumberAdapter extends RecyclerView.Adapter<ShotNumberAdapter.ShotNumberViewHolder> {

    private ArrayList<Shot> shots = new ArrayList<>();
    /**
     * Index into shots of the highlighted row. It starts at 0 even when the list is empty, so
     * readers must bounds-check it as getSelectedShot does.
     */
    private int selectedPosition = 0;
    private OnShotSelectedListener listener;
    /**
     * Loaded once in the constructor and shared by every row. Rows that are not selected get a
     * null background instead.
     */
    private Drawable selectedDrawable;

    public ShotNumberAdapter(Context context) {
        selectedDrawable =  ContextCompat.getDrawable(context, R.drawable.number_btn);
    }

    public void addShot(Shot shot) {
        shots.add(shot);
    }

    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    public Shot getSelectedShot() {
        // Yields null when the list is empty or when setSelectedPosition was given an index
        // outside the list.
        if (selectedPosition >= 0 && selectedPosition < shots.size()) {
            return shots.get(selectedPosition);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ShotNumberViewHolder holder, int position) {
        holder.bind(shots.get(position), position);
    }

    @Override
    public ShotNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shot, parent, false);
        return new ShotNumberViewHolder(view);
    }

    public void clear() {
        shots.clear();
        selectedPosition = 0;
    }

    public void setListener(OnShotSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setShots(ArrayList shots) {
        // Keeps a reference to the caller's list rather than a copy, so later edits to that list
        // change what the adapter shows.
        this.shots = shots;
    }

    @Override
    public int getItemCount() {
        return shots.size();
    }

    public interface OnShotSelectedListener {
        void onShotSelected(Shot shot);
    }

    public class ShotNumberViewHolder extends RecyclerView.ViewHolder {

        private AutoResizeTextView shotNumberView;

        public ShotNumberViewHolder(View view) {
            super(view);

            shotNumberView = (AutoResizeTextView) view.findViewById(R.id.shot_number);
        }

        public void bind(final Shot shot, final int position) {

            // Labels are 1-based: position 0 shows "1" and position 4 shows "5".
            shotNumberView.setText(position + 1 + "");

            if (selectedPosition == position) {
                shotNumberView.setBackground(selectedDrawable);
            } else {
                shotNumberView.setBackground(null);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured at bind time stays current because
                    // notifyDataSetChanged below rebinds every row after each tap.
                    selectedPosition = position;
                    if (listener != null) {
                        listener.onShotSelected(shot);
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }
}
