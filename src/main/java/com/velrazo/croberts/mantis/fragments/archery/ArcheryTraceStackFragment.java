/*
 * Hosts four tabs, a full trace and three comparison views for setup, hold and release, which are
 * switched by custom text buttons that show the selection with border backgrounds. onCreateView
 * builds the tab host and caches the views, and onAttachFragment tells each comparison child which
 * phase to compare, based on its tab tag. Session start shows an awaiting-shot overlay and starts
 * a 45-second timer on a shared Handler; when it fires, a not-detecting button appears. A shot or
 * a session stop cancels that timer, and the button opens a dialog that explains detection
 * problems with a list of answers.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapters.AnswerAdapter;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.archery.ArcheryController;
import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.instruction.InstructionStep;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

public class ArcheryTraceStackFragment extends ArcheryBaseFragment implements View.OnClickListener
{
    protected FragmentTabHost tabHost;
    private TextView fullButton;
    private TextView setupButton;
    private TextView holdButton;
    private TextView releaseButton;
    private View awaitingShotView;
    private TextView notDetectingButton;
    private AlertDialog explainDialog;
    /**
     * Holds only the pending not-detecting timer, because removeCallbacksAndMessages(null) on it
     * drops every queued post, so any other work placed here would be cancelled too.
     */
    private Handler handler = new Handler();

    private void showNotDetectingDialog()
    {
        Activity activity = getActivity();
        // A non-null explainDialog acts as a guard, so repeated taps never stack dialogs; the
        // activity check avoids showing a dialog on a missing or closing window.
        if (explainDialog == null && activity != null && !activity.isFinishing())
        {
            String tag = "ArcheryTraceStackFragment";
            Logger.logDebug(tag, "SHOWING");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = activity.getLayoutInflater().inflate(R.layout.view_archery_explain_not_detecting, null);
            explainDialog = builder.setView(view).show();
            // Clearing the reference on any dismissal, including back press or an outside tap,
            // lets the dialog be opened again later.
            explainDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    explainDialog = null;
                }
            });

            // Answers
            InstructionStep instructionStep = InstructionStep.create();
            // The answers shown come from instruction step 14 with its string; the adapter reads
            // them from that step.
            instructionStep.setup(R.string.instruction_14, 14);
            AnswerAdapter answerAdapter = new AnswerAdapter(activity);
            answerAdapter.setAnswers(instructionStep);

            RecyclerView answersList = (RecyclerView) view.findViewById(R.id.list_answers);
            answersList.setLayoutManager(new GridLayoutManager(getContext(), 1));
            answersList.setAdapter(answerAdapter);

            // Handle button clicks
            view.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // dismiss() also fires the dismiss listener, which clears the field as well.
                    explainDialog.dismiss();
                    explainDialog = null;
                }
            });
        }
    }

    private void selectTab(int index)
    {
        // All four buttons are reset to the unselected border first, and then only the button that
        // matches index gets the selected one; an index outside 0 to 3 still switches the tab host
        // but highlights nothing.
        Drawable selectedBg = ContextCompat.getDrawable(getContext(), R.drawable.border_selected_button);
        Drawable unselectedBg = ContextCompat.getDrawable(getContext(), R.drawable.border_unselected_button);
        fullButton.setBackground(unselectedBg);
        setupButton.setBackground(unselectedBg);
        holdButton.setBackground(unselectedBg);
        releaseButton.setBackground(unselectedBg);

        // Indexes follow the addTab order in onCreateView: 0 full, 1 is_setup, 2 hold, 3 release.
        tabHost.setCurrentTab(index);
        switch (index)
        {
            case 0:
                fullButton.setBackground(selectedBg);
                break;
            case 1:
                setupButton.setBackground(selectedBg);
                break;
            case 2:
                holdButton.setBackground(selectedBg);
                break;
            case 3:
                releaseButton.setBackground(selectedBg);
                break;
        }
    }

    private void scheduleNotDetecting()
    {
        // Fires 45000 ms (45 seconds) after the call unless onShotUpdate or onSessionStopped
        // clears the handler first; each call queues another runnable.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                notDetectingButton.setVisibility(View.VISIBLE);
            }
        }, 45000);
    }

    @Override
    public void onSessionStarted()
    {
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        // The work is posted to the UI thread because it touches views; a null activity means the
        // fragment is detached, so nothing is done.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                notDetectingButton.setVisibility(View.GONE);
                // A session that already has shots skips the overlay and the timer; an empty one
                // shows the overlay and starts the 45-second countdown.
                if (ArcheryController.getInstance().getSession().getShots().size() == 0)
                {
                    awaitingShotView.setVisibility(View.VISIBLE);
                    scheduleNotDetecting();
                }
                else
                {
                    awaitingShotView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onRoundSelected(final ArcheryShotAnalyzer currentRound, boolean didSelect)
    {

    }

    @Override
    public void onRoundCleared()
    {

    }

    @Override
    public void onSessionReset()
    {

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The base onResume has already registered the listeners; reapplying the current tab
        // restores the button highlight, because a recreated view starts with no button
        // highlighted.
        selectTab(tabHost.getCurrentTab());
    }

    @Override
    public void onSessionStopped()
    {
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Cancelling the timer keeps the not-detecting button from appearing after the
                // session has ended.
                handler.removeCallbacksAndMessages(null);
                notDetectingButton.setVisibility(View.GONE);
                awaitingShotView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);

        // FragmentTabHost uses each tab's tag as the child fragment's tag, so the tag selects the
        // phase: is_setup becomes SET_UP, hold becomes AIM and release becomes FOLLOW_THROUGH; the
        // full tab holds an ArcheryTraceFragment and is skipped.
        if (fragment instanceof ArcheryCompareFragment)
        {
            ArcheryCompareFragment thisFragment = (ArcheryCompareFragment)fragment;
            String name = thisFragment.getTag();
            if (name.equals("is_setup"))
            {
                thisFragment.comparing = "SET_UP";
            }
            else if (name.equals("hold"))
            {
                thisFragment.comparing = "AIM";
            }
            else if (name.equals("release"))
            {
                thisFragment.comparing = "FOLLOW_THROUGH";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        View view = inflater.inflate(R.layout.fragment_archery_trace_stack, container, false);

        tabHost = (FragmentTabHost) view.findViewById(R.id.tab_host);
        // setup has to run before addTab, and the inflated layout must contain
        // android.R.id.tabcontent as the container for the child fragments.
        tabHost.setup(getContext(), getChildFragmentManager(), android.R.id.tabcontent);
        // The three comparison tabs share one class and differ only by these tags, which
        // onAttachFragment reads.
        tabHost.addTab(tabHost.newTabSpec("full").setIndicator("full"), ArcheryTraceFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("is_setup").setIndicator("is_setup"), ArcheryCompareFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("hold").setIndicator("hold"), ArcheryCompareFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("release").setIndicator("release"), ArcheryCompareFragment.class, null);

        fullButton = (TextView) view.findViewById(R.id.button_full);
        setupButton = (TextView) view.findViewById(R.id.button_setup);
        holdButton = (TextView) view.findViewById(R.id.button_hold);
        releaseButton = (TextView) view.findViewById(R.id.button_release);
        awaitingShotView = view.findViewById(R.id.view_awaiting_shot);
        notDetectingButton = (TextView) view.findViewById(R.id.button_not_detecting);

        // The fragment handles clicks for all five buttons, and onClick dispatches on the view id.
        fullButton.setOnClickListener(this);
        setupButton.setOnClickListener(this);
        holdButton.setOnClickListener(this);
        releaseButton.setOnClickListener(this);
        notDetectingButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.button_full:
                selectTab(0);
                break;
            case R.id.button_setup:
                selectTab(1);
                break;
            case R.id.button_hold:
                selectTab(2);
                break;
            case R.id.button_release:
                selectTab(3);
                break;
            case R.id.button_not_detecting:
                showNotDetectingDialog();
                break;
        }
    }

    @Override
    public void onRefresh()
    {

    }

    @Override
    public void onShotUpdate(Shot shot)
    {
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A shot cancels the timer and hides the overlay, but a not-detecting button that
                // is already visible stays shown.
                handler.removeCallbacksAndMessages(null);
                awaitingShotView.setVisibility(View.GONE);
            }
        });
    }
}
