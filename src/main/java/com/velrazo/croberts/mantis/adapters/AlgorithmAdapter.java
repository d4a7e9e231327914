/*
 * Lists detection algorithms in a RecyclerView, marking the one the registry holds as current for
 * each algorithm's packet type. Tapping a row makes that algorithm current in the
 * AlgorithmRegistry, tells the listener, then rebinds all rows so the highlight moves. The score,
 * delay and options buttons all report back through onOptionsClicked. setItems must run before the
 * list is shown, since getItemCount reads items directly, and setListener before any button is
 * tapped.
 */
package com.velrazo.croberts.mantis.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRegistry;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;
import java.util.Locale;

public class AlgorithmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  
  /**
   * Callbacks for the host screen; a selection is reported after the registry has been updated.
   */
  public interface AlgorithmListener {
    void onAlgorithmSelected(DetectionAlgorithm algorithm);
    void onOptionsClicked(DetectionAlgorithm algorithm);
  }
  
  public class AlgorithmViewHolder extends RecyclerView.ViewHolder {
    
    private TextView title;
    private View minScoreButton;
    private TextView minScoreLabel;
    private View delayButton;
    private TextView delayLabel;
    private View optionsButton;
    private ImageView icon;
    private View selectionView;
    private DetectionAlgorithm algorithm;
    
    public AlgorithmViewHolder(View itemView) {
      super(itemView);
      title = itemView.findViewById(R.id.title);
      minScoreButton = itemView.findViewById(R.id.min_score_btn);
      minScoreLabel = itemView.findViewById(R.id.min_score_label);
      delayButton = itemView.findViewById(R.id.detection_delay_btn);
      delayLabel = itemView.findViewById(R.id.detection_delay_label);
      optionsButton = itemView.findViewById(R.id.options_btn);
      icon = itemView.findViewById(R.id.icon);
      selectionView = itemView.findViewById(R.id.cell_selection);
    }
    
    /**
     * Sets every view and listener each time, because recycled holders carry state from earlier
     * rows.
     */
    public void bind(DetectionAlgorithm algorithm) {
  
      // Kept so button clicks report the algorithm this holder shows now, not one captured by an
      // older binding.
      this.algorithm = algorithm;
  
      final AlgorithmRegistry registry = AlgorithmRegistry.getInstance();
      // The registry keeps one current algorithm per packet type, so rows of different types can
      // be highlighted at the same time.
      final DetectionAlgorithm currentAlgorithm = registry.getCurrent(algorithm.packetType);
      
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          registry.setCurrent(algorithm);
          if (listener != null) listener.onAlgorithmSelected(algorithm);
          // Rebinding all rows is needed because the previously selected row must lose its
          // highlight.
          notifyDataSetChanged();
        }
      });
      
      // Compared by reference, so only the very instance the registry holds counts as current.
      if (currentAlgorithm == algorithm) {
        selectionView.setBackgroundResource(R.color.lightMantisRed);
      } else {
        selectionView.setBackgroundColor(Color.DKGRAY);
      }
      
      title.setText(algorithm.displayName);
      minScoreLabel.setText(String.format(Locale.getDefault(), "%d", algorithm.minScore));
      // A value of 0 hides the button; for example minScore 0 hides the score button and also
      // makes the options button visible below.
      minScoreButton.setVisibility(algorithm.minScore > 0 ? View.VISIBLE : View.GONE);
      delayLabel.setText(String.format(Locale.getDefault(), "%.1f", algorithm.detectionDelay));
      delayButton.setVisibility(algorithm.detectionDelay > 0 ? View.VISIBLE : View.GONE);
      
      // The options button shows when either setting is 0, so with minScore 5 and detectionDelay
      // 0.5 it is hidden.
      if (algorithm.minScore == 0 || algorithm.detectionDelay == 0) {
        optionsButton.setVisibility(View.VISIBLE);
      } else {
        optionsButton.setVisibility(View.GONE);
      }
      
      // Checks run in order, so an algorithm matching several types gets the first matching icon.
      if (algorithm.isDryFire()) {
        icon.setImageResource(R.drawable.bullet_dry);
      } else if (algorithm.isLiveFire()) {
        icon.setImageResource(R.drawable.bullet_live);
      } else if (algorithm.isShotgunType()) {
        icon.setImageResource(R.drawable.bullet_co2);
      } else {
        icon.setImageResource(R.drawable.red_x);
      }
  
      // Only the light theme tints the icon; this method never clears the filter.
      if (ShooterSettings.getInstance().isLightTheme()) {
        icon.setColorFilter(androidx.core.content.ContextCompat.getColor(DataController.getInstance().context, R.color.gray), PorterDuff.Mode.MULTIPLY);
      }
      
      minScoreButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onOptionsClicked(AlgorithmViewHolder.this.algorithm);
        }
      });
  
      delayButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onOptionsClicked(AlgorithmViewHolder.this.algorithm);
        }
      });

      optionsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onOptionsClicked(AlgorithmViewHolder.this.algorithm);
        }
      });
      
    }
    
  }
  /**
   * Backing list, held as given rather than copied; it must be set before the RecyclerView asks
   * for its size.
   */
  private ArrayList<DetectionAlgorithm> items;
  private AlgorithmListener listener;
  
  @Override
  public int getItemCount() {
    return items.size();
  }
  
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder algorithmViewHolder, int i) {
    ((AlgorithmViewHolder) algorithmViewHolder).bind(items.get(i));
  }
  
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    View view = LayoutInflater
        .from(viewGroup.getContext())
        .inflate(R.layout.item_algorithm, viewGroup, false);
    return new AlgorithmViewHolder(view);
  }
  
  public void setItems(ArrayList<DetectionAlgorithm> items) {
    this.items = items;
  }
  
  public void setListener(AlgorithmListener listener) {
    this.listener = listener;
  }
}
