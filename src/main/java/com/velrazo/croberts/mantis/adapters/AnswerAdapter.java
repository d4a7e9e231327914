/*
 * Shows the answers of one instruction step, each row carrying a text plus either an embedded
 * video or one or two images. Rows for indented answers use a sub-item layout chosen through
 * getItemViewType. bind first hides every media view, then shows only the one matching the answer,
 * so recycled rows don't keep old media. setAnswers must be called before the list is laid out,
 * since the count is read from it.
 */
package com.velrazo.croberts.mantis.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.instruction.Answer;
import com.velrazo.croberts.mantis.instruction.InstructionStep;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.AnswerViewHolder> {
  
  /**
   * Some views may be absent from a layout, which is why most are null-checked.
   */
  public class AnswerViewHolder extends RecyclerView.ViewHolder {
  
    private TextView text;
    private View imageContainer;
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    private WebView video;
  
    public AnswerViewHolder(View itemView) {
      super(itemView);
      text = itemView.findViewById(R.id.text_answer);
      image1 = itemView.findViewById(R.id.image_1);
      image2 = itemView.findViewById(R.id.image_2);
      image3 = itemView.findViewById(R.id.image_3);
      imageContainer = itemView.findViewById(R.id.image_2_3_container);
      video = itemView.findViewById(R.id.video);
      if (video != null) {
        video.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript is turned on so the embedded player inside the iframe can run.
        video.getSettings().setJavaScriptEnabled(true);
      }
    }
  
    public void bind(Answer answer) {
    
      // textRes is a string resource id shown as the row text, separate from the text field used
      // below.
      text.setText(answer.textRes);
    
      if (video != null) {
        video.setVisibility(View.GONE);
      }
      if (image1 != null) {
        image1.setVisibility(View.GONE);
      }
      if (imageContainer != null) {
        imageContainer.setVisibility(View.GONE);
      }
    
      // A non-null text is used as the src of a 300 by 165 iframe; any images are then ignored.
      if (answer.text != null) {
        String html = "<html><body style=\"margin:0px;padding:0px;\"><iframe width=\"300\" height=\"165\" src=\"" + answer.text + "\" frameborder=\"0\" allowfullscreen></body></iframe><html>";
        video.loadData(html, "text/html", "utf-8");
        video.setVisibility(View.VISIBLE);
      } else if (answer.tags.size() == 1) {
        image1.setVisibility(View.VISIBLE);
        try {
          for (int k = 0; k < answer.tags.size(); k++) {
            image1.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, answer.tags.get(k)));
          }
        } catch (OutOfMemoryError err) {
          Logger.logDebug(tag, "Out of memory :(");
        }
      } else if (answer.tags.size() == 2) {
        imageContainer.setVisibility(View.VISIBLE);
        for (int k = 0; k < answer.tags.size(); k++) {
          try {
            if (k == 0) {
              image2.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, answer.tags.get(k)));
            } else {
              image3.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, answer.tags.get(k)));
            }
          } catch (OutOfMemoryError err) {
            Logger.logDebug(tag, "Out of memory :(");
          }
        }
      } else {
        if (image1 != null) {
          image1.setVisibility(View.GONE);
        }
        if (imageContainer != null) {
          imageContainer.setVisibility(View.GONE);
        }
      }
    }
  
  }
  
  private String tag = "AnswersAdapter";
  private Context context = null;
  private InstructionStep answers;
  
  public AnswerAdapter(Context context) {
    this.context = context;
  }
  
  @Override
  public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // 1 marks an indented answer, as returned by getItemViewType.
    if (viewType == 1) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_answer_sub, parent, false);
      return new AnswerViewHolder(view);
    } else {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_answer, parent, false);
      return new AnswerViewHolder(view);
    }
  }
  
  public void setAnswers(InstructionStep answers) {
    this.answers = answers;
  }
  
  @Override
  public int getItemCount() {
    return answers.answers.size();
  }
  
  @Override
  public int getItemViewType(int position) {
    Answer a = answers.answers.get(position);
    return a.indented ? 1 : 0;
  }
  
  @Override
  public void onBindViewHolder(AnswerViewHolder holder, int position) {
    holder.bind(answers.answers.get(position));
  }
}
