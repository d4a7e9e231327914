/*
 * Shows the session's shots as a pitch/cant summary view plus a horizontal list with one cant cell
 * per shot, both read live from the ArcheryController session. Whenever a round is selected,
 * refreshed or reset, onRoundSelected hands the shot list to the summary view, rebinds every cell
 * on the UI thread and scrolls to the selected index. Tapping a cell passes its shot to
 * DataController.dispatchShot. The help dialog is tracked in helpController so only one is open at
 * a time until its onDone callback clears the field.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryCantView;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryExplainPitchCantDialog;
import com.velrazo.croberts.mantis.archery.ArcheryController;
import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

public class PitchCantFragment extends ArcheryBaseFragment implements View.OnClickListener, ArcheryExplainPitchCantDialog.OnDoneListener {
    private String logTag = "ArcheryPitchCantFragment";
    private ArcheryCantView cantView;
    private RecyclerView cantList;
    /**
     * Created with the fragment rather than in onCreateView, so the same adapter is reattached
     * whenever the view is rebuilt.
     */
    private CantAdapter adapter = new CantAdapter();
    private ArcheryExplainPitchCantDialog helpController;

    private class CantAdapter extends RecyclerView.Adapter<CantAdapter.CantViewHolder> {
        @NonNull
        @Override
        public CantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_cant, parent, false);
            return new CantViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CantViewHolder holder, int position) {
            // The adapter position is used directly as the index into the session's shot list, so
            // cell 0 is the first shot.
            holder.bind((ArcheryShotAnalyzer)ArcheryController.getInstance().getSession().getShots().get(position), position);
        }

        @Override
        public int getItemCount() {
            // The count is read from the live session list on each call and never cached, so any
            // change to the list needs notifyDataSetChanged to keep positions and count in step.
            return ((ArcheryController.getInstance().getSession().getShots().size()));
        }

        public class CantViewHolder extends RecyclerView.ViewHolder {
            private ArcheryCantView cantView;
            private TextView labelIndex;

            public CantViewHolder(@NonNull View itemView) {
                super(itemView);
                cantView = itemView.findViewById(R.id.view_cant);
                labelIndex = itemView.findViewById(R.id.label_index);
            }

            public void bind(final ArcheryShotAnalyzer shot, final int index) {
                // A null estimate hides the cant view, since a recycled cell still holds the tilt
                // and angle of an earlier shot.
                Hashtable<String, Float> cant = shot.estimateCant();
                cantView.setVisibility(cant != null ? View.VISIBLE : View.INVISIBLE);
                if(cant != null) {
                    // The "cant" entry drives the drawn roll (tilt) and "absolute_pitch" drives
                    // the pitch (angle); invalidate below forces a redraw with the new values.
                    cantView.tilt = cant.get("cant").floatValue();

                    cantView.angle = cant.get("absolute_pitch").floatValue();
                    Logger.logDebug(logTag, index + ": pitch " + cantView.angle + " roll: " + cantView.tilt);
                    cantView.invalidate();
                }
                // Labels are one-based, so position 0 shows "1".
                labelIndex.setText((index + 1) + "");

                // Every bind sets the background, either highlight or 0 (fully transparent), so a
                // recycled cell never keeps a stale highlight.
                if(index == ArcheryController.getInstance().getSelectedIndex()) {
                    itemView.setBackgroundColor(getResources().getColor(R.color.cellGray40));
                } else {
                    itemView.setBackgroundColor(0);
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener captures the shot bound at this moment, so a rebind
                        // replaces it with the new cell's shot.
                        DataController.getInstance().dispatchShot(shot);
                    }
                });
            }
        }
    }

    private void openHelp() {
        // The null check keeps a second tap from opening a stacked dialog; onDone resets the
        // field.
        if(getActivity() != null && helpController == null) {
            helpController = new ArcheryExplainPitchCantDialog(this);
            helpController.show(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archery_pitch_cant, container, false);
        cantView = view.findViewById(R.id.view_cant);
        cantView.showShots = true;
        view.findViewById(R.id.button_help).setOnClickListener(this);
        cantList = view.findViewById(R.id.cants);
        // Horizontal layout, one cell per shot side by side.
        cantList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        cantList.setAdapter(adapter);

        return view;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.button_help) {
            openHelp();
        }
    }

    @Override
    public void onRoundSelected(final ArcheryShotAnalyzer shot, boolean clear) {
        // The callback may arrive off the UI thread, so view work is posted to it; with no
        // attached activity the update is skipped.
        final Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cantView.setShots((ArrayList)ArcheryController.getInstance().getSession().getShots());
                    adapter.notifyDataSetChanged();
                    int index = ArcheryController.getInstance().getSelectedIndex();
                    // A negative selected index means no selection, so the list keeps its scroll
                    // position.
                    if(index >= 0) {
                        Logger.logDebug(logTag,"SCROLL TO " + index);
                        cantList.scrollToPosition(index);
                    }
                }
            });
        }
    }

    @Override
    public void onSessionReset() {
        // The shot argument is never read by onRoundSelected here, so passing null still rebuilds
        // everything from the session.
        onRoundSelected(null, false);
    }


    @Override
    public void onRoundCleared() {

    }

    @Override
    public void onDone() {
        // Clearing the reference lets the next help tap open a fresh dialog.
        helpController = null;
    }

    @Override
    public void onRefresh() {
        // Reuses the selection path with the controller's current round, redrawing both views from
        // the session.
        onRoundSelected(ArcheryController.getInstance().getSelectedRound(), false);
    }
}
