/*
 * Shows the answers for one instruction step, chosen by the "section" and "index" intent extras.
 * The section picks an InstructionSet through forPosition, and the index is matched against each
 * step's code. The matched step's name becomes the screen title, and the step is handed to an
 * AnswerAdapter that fills a single-column list. The home arrow closes the screen.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapters.AnswerAdapter;
import com.velrazo.croberts.mantis.instruction.InstructionSet;
import com.velrazo.croberts.mantis.instruction.InstructionStep;
import com.velrazo.croberts.mantis.shotgun.R;

public class QuestionActivity extends MantisBaseActivity {
    private InstructionStep selectedQuestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_question);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final Intent intent = getIntent();
        if (intent != null) {
            final int challengeType = intent.getIntExtra("section", -1);
            final int questionIndex = intent.getIntExtra("index", -1);

            // -1 is the default for a missing extra, so if either extra is absent the screen
            // closes before any lookup.
            if (challengeType == -1 || questionIndex == -1) {
                finish();
                return;
            }

            InstructionSet instructionSet = InstructionSet.forPosition(challengeType);
            // Linear scan that keeps the first step whose code equals the index. If no code
            // matches, selectedQuestion stays null, no title is set, and null is passed to
            // setAnswers.
            for (InstructionStep step : instructionSet.steps) {
                if (step.code == questionIndex) {
                    selectedQuestion = step;
                    break;
                }
            }

            if (selectedQuestion != null) {
                setTitle(getString(selectedQuestion.nameRes));
            }
        }

        AnswerAdapter answerAdapter = new AnswerAdapter(this);
        answerAdapter.setAnswers(selectedQuestion);

        RecyclerView recyclerView = findViewById(R.id.list_answers);
        // A span count of 1 makes the grid a plain one-column vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(answerAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
