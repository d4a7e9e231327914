/*
 * Abstract list screen that reloads its results each time it resumes and passes a chosen Drill to
 * a listener. The listener is cleared on detach, so a detached fragment reports no selections.
 */
package com.velrazo.croberts.mantis.fragments.calibration;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.session.Drill;

public abstract class BaseListFragment extends Fragment {
    protected RecyclerView resultsList;

    @Override
    public void onResume() {
        super.onResume();
        loadResults();
    }

    protected ResultSelectionListener listener;

    public void setListener(ResultSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Runs from onResume on every return to the foreground, so implementations must tolerate
     * repeated calls.
     */
    protected abstract void loadResults();

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface ResultSelectionListener {
        void onResultSelected(Drill drill);
    }
}
