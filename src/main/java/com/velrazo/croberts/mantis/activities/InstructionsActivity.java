/*
 * Shows three instruction sets, at positions 0, 1 and 2, as one flat list in which each set's
 * header row comes before its steps. onCreate builds the questions list once, and QuestionAdapter
 * reads it by position. Header rows use their own layout and take no taps. Tapping a step opens
 * QuestionActivity with that step's section and code.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.instruction.InstructionSet;
import com.velrazo.croberts.mantis.instruction.InstructionStep;
import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;

public class InstructionsActivity extends MantisBaseActivity {

    /**
     * Shared with the adapter. It is filled before the adapter is attached and is not changed
     * afterwards, so no notify calls are made.
     */
    private ArrayList<QuestionItem> questions = new ArrayList<QuestionItem>();
    private QuestionAdapter adapter = new QuestionAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_instructions);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        InstructionSet onLegs = InstructionSet.forPosition(0);
        InstructionSet inStorage = InstructionSet.forPosition(1);
        InstructionSet offLegs = InstructionSet.forPosition(2);

        // Each step is tagged with its set's position (0 here). QuestionActivity receives that
        // value as the section extra.
        questions.add(new QuestionItem(onLegs.header));
        for (InstructionStep step : onLegs.steps) {
            questions.add(new QuestionItem(step, 0));
        }

        questions.add(new QuestionItem(inStorage.header));
        for (InstructionStep step : inStorage.steps) {
            questions.add(new QuestionItem(step, 1));
        }

        questions.add(new QuestionItem(offLegs.header));
        for (InstructionStep step : offLegs.steps) {
            questions.add(new QuestionItem(step, 2));
        }

        RecyclerView questionList = findViewById(R.id.list_questions);
        // A one-column grid lays the rows out as a plain vertical list.
        questionList.setLayoutManager(new GridLayoutManager(this, 1));
        questionList.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {

        @Override
        public int getItemViewType(int position) {
            QuestionItem item = questions.get(position);
            if (item.isHeader) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            return questions.size();
        }

        @Override
        public QuestionAdapter.QuestionViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            // This parameter holds the view type from getItemViewType, not a list position, so 1
            // inflates the header layout.
            if (position == 1) {
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_instruction_header, parent, false);
                return new QuestionViewHolder(v1);
            }
            View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_instruction, parent, false);
            return new QuestionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(QuestionAdapter.QuestionViewHolder holder, int position) {
            holder.bind(questions.get(position));
        }

        public class QuestionViewHolder extends RecyclerView.ViewHolder {
            private TextView questionText;

            public QuestionViewHolder(View itemView) {
                super(itemView);
                // Both layouts must contain text_question, because one holder class serves headers
                // and steps alike.
                questionText = (TextView)itemView.findViewById(R.id.text_question);
            }

            public void bind(final QuestionItem item) {
                if (item.isHeader) {
                    questionText.setText(item.titleRes);
                    itemView.setOnClickListener(null);
                } else {
                    questionText.setText(item.question.nameRes);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(InstructionsActivity.this, QuestionActivity.class);
                            // section is the set position from 0 to 2, and index is the step's
                            // code rather than its place in this list.
                            intent.putExtra("section", item.section);
                            intent.putExtra("index", item.question.code);
                            InstructionsActivity.this.startActivity(intent);
                        }
                    });
                }
            }
        }
    }

    /**
     * A row is either a header (isHeader true, titleRes set) or a step (question and section set).
     * The fields a row does not use keep their defaults.
     */
    public class QuestionItem {
        private int section;
        private InstructionStep question;
        private int titleRes;
        private boolean isHeader;

        public QuestionItem(InstructionStep question, int section) {
            this.question = question;
            this.section = section;
        }

        public QuestionItem(int titleRes) {
            this.isHeader = true;
            this.titleRes = titleRes;
        }
    }
}
