package com.velrazo.croberts.mantis.fragments.calibration;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.fragments.ProblemFragment;
import com.velrazo.croberts.mantis.session.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * DataController holds a single shotListener, so the fragment whose onResume ran most recently
 * receives the shots.
 */
public abstract class TrainingScreensFragment extends Fragment
		implements DataController.ShotListener {

	protected String TAG = "TrainingScreensFragment";

	protected ArrayList<String> screenNames = new ArrayList<>();
	protected Session session;

	public abstract void showScreen(int index);

	@Override
	public void onResume() {
		super.onResume();
		// Listen for shot events
		DataController.getInstance().shotListener = this;
	}

	public boolean hasSession() {
		return session != null;
	}

	public boolean hasNoSession() {
		return session == null;
	}

	// Pass the session to every child ProblemFragment
	public void updateScreens(Session session) {
		// With no session set, child ProblemFragments keep whatever session they already had.
		if (hasNoSession()) {
			return;
		}
		List<Fragment> fragments = getChildFragmentManager().getFragments();

		for (Fragment frag : fragments) {
			if (frag instanceof ProblemFragment) {
				((ProblemFragment) frag).setSession(session);
			}
		}
	}

	public void setSession(Session session) {
		this.session = session;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop listening for shot events
		if (DataController.getInstance().shotListener == this) {
			DataController.getInstance().shotListener = null;
		}
	}

}
