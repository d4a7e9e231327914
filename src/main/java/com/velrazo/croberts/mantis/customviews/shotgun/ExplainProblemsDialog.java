/*
 * Turns the event counts of a shotgun shot into a list of titled explanations and shows them in a
 * dialog with a Done button. loadProblems fills the shared problems list, which the inner adapter
 * reads at bind time, so it should run before show. The Done button dismisses the dialog and
 * reports to the listener. Only the event names are used; their counts are dropped.
 */
package com.velrazo.croberts.mantis.customviews.shotgun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.model.shotgun.ShotgunShot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class ExplainProblemsDialog {
  
  public static interface ExplainProblemsListener {
    void onDone();
  }
  
  private AlertDialog dialog;
  private String tag = "ShotgunExplainProblems";
  /**
   * Created once and reused by every show; it reads the outer problems list directly.
   */
  private ProblemAdapter problemAdapter = new ProblemAdapter();
  private ArrayList<Problem> problems = new ArrayList<>();
  private ExplainProblemsListener listener;
  
  public ExplainProblemsDialog(ExplainProblemsListener listener) {
    this.listener = listener;
  }
  
  /**
   * Dismisses the dialog, then tells the listener, which may be null. Only the
   * Done button calls this, so dialog has been set by show() by then.
   */
  private void onDonePressed() {
    Logger.logDebug(tag, "DONE PRESSED");
    dialog.dismiss();
    if (listener != null) listener.onDone();
  }
  
  public void loadProblems(ShotgunShot shot, Context context) {
    // Keys are event names; the counts are never read here.
    Hashtable<String, Integer> problems = shot.countEvents();
    // Clearing first means a second call replaces rather than appends; the adapter is not
    // notified, so a dialog already showing won't refresh.
    this.problems.clear();
    // Hashtable yields its keys in no defined order, so the problems can be listed in any order.
    Enumeration<String> problem_types = problems.keys();
    while (problem_types.hasMoreElements()) {
      String problem_type = problem_types.nextElement();
      Problem problem = new Problem();
      
      if (problem_type.equals("HOOKING")) {
        problem.title = context.getString(R.string.hooking);
        problem.explanation = context.getString(R.string.problem_hooking);
      } else if (problem_type.equals("PUSHING")) {
        problem.title = context.getString(R.string.pushing);
        problem.explanation = context.getString(R.string.problem_pushing);
      } else if (problem_type.equals("ANTICIPATING LEFT")) {
        problem.title = context.getString(R.string.anticipating_left);
        problem.explanation = context.getString(R.string.problem_anticipating_left);
      } else if (problem_type.equals("ANTICIPATING RIGHT")) {
        problem.title = context.getString(R.string.anticipating_right);
        problem.explanation = context.getString(R.string.problem_anticipating_right);
      } else if (problem_type.equals("ANTICIPATING CENTER")) {
        problem.title = context.getString(R.string.anticipating_center);
        problem.explanation = context.getString(R.string.problem_anticipating_center);
      } else if (problem_type.equals("WRONG DIRECTION")) {
        problem.title = context.getString(R.string.wrong_direction);
        problem.explanation = context.getString(R.string.problem_wrong_direction);
      } else if (problem_type.equals("LOW HOLD POINT")) {
        problem.title = context.getString(R.string.low_hold_point);
        problem.explanation = context.getString(R.string.problem_low_hold_point);
      } else if (problem_type.equals("NOODLING")) {
        problem.title = context.getString(R.string.noodling);
        problem.explanation = context.getString(R.string.problem_noodling);
      } else if (problem_type.equals("JERKY")) {
        problem.title = context.getString(R.string.jerky);
        problem.explanation = context.getString(R.string.problem_jerky);
      }
      
      // Unrecognised event names still add a row, with an empty title and explanation.
      this.problems.add(problem);
    }
  }
  
  public void show(Activity activity) {
    
    // A finishing activity can't host a dialog, so nothing is shown and dialog stays unset.
    if (activity.isFinishing()) {
      Logger.logDebug(tag, "IS FINISHING");
      return;
    }
    
    Logger.logDebug(tag, "SHOWING");
    
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    View view = activity.getLayoutInflater().inflate(R.layout.view_shotgun_explain_problems, null);
    // dialog is assigned before the Done listener is wired, so onDonePressed finds it set.
    dialog = builder.setView(view).show();
    
    RecyclerView list = view.findViewById(R.id.list_problems);
    // A one-column grid lays the problems out as a single vertical list.
    list.setLayoutManager(new GridLayoutManager(activity, 1));
    list.setAdapter(problemAdapter);
    
    view.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onDonePressed();
      }
    });
    
  }
  
  /**
   * Display text for one problem; both fields default to empty strings.
   */
  private class Problem {
    String title = "";
    String explanation = "";
  }
  
  private class ProblemAdapter extends RecyclerView.Adapter<ProblemAdapter.ProblemViewHolder> {
    
    public class ProblemViewHolder extends RecyclerView.ViewHolder {
      
      private TextView titleView;
      private TextView explanationView;
      
      public ProblemViewHolder(View view) {
        super(view);
        titleView = view.findViewById(R.id.label_title);
        explanationView = view.findViewById(R.id.label_explain);
      }
      
      public void bind(Problem problem) {
        Logger.logDebug(tag, problem.title + " - " + problem.explanation);
        titleView.setText(problem.title);
        explanationView.setText(problem.explanation);
      }
      
    }
    
    @Override
    public int getItemCount() {
      return problems.size();
    }
    
    @Override
    public void onBindViewHolder(ProblemViewHolder viewHolder, int i) {
      viewHolder.bind(problems.get(i));
    }
    
    @Override
    public ProblemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater
          .from(parent.getContext())
          .inflate(R.layout.item_shotgun_problem, parent, false);
      return new ProblemViewHolder(view);
    }
    
  }
  
}
