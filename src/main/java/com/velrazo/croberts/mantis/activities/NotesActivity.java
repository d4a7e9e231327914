/*
 * Edits the notes of one session and shows the saved tags as a horizontal row. Tapping a tag
 * appends it on a new line of the notes field, and a tag's remove button deletes it through
 * Session.removeTag. On submit, the trimmed notes are scanned for tags and stored on the session.
 * The session's row is written when it has a sessionId, and an account sync starts before the
 * screen closes. Cancel closes without saving.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.shotgun.R;

import java.util.ArrayList;

public class NotesActivity extends MantisBaseActivity implements View.OnClickListener {

    public Session session;
    private EditText notesField;
    private TagAdapter tagAdapter;
    /**
     * Shared with TagAdapter. parseTags and removeTag both receive this list.
     */
    private ArrayList<String> tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_notes);

        tags = Session.loadTags();
        tagAdapter = new TagAdapter();

        RecyclerView recycler = findViewById(R.id.note_tags);
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recycler.setAdapter(tagAdapter);

        findViewById(R.id.submit_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);

        // The session comes from saved state first, then the intent extra (-1 if absent), then
        // DataController's session. If none is found, the screen closes.
        if (savedInstanceState != null) {
            session = Session.findById(savedInstanceState.getInt("session"));
        } else {
            session = Session.findById(getIntent().getIntExtra("session", -1));
        }
        if (session == null) {
            session = DataController.getInstance().session;
        }

        if (session == null) {
            finish();
            return;
        }

        notesField = findViewById(R.id.notes_field);
        notesField.setText(session.notes);
        // Puts the cursor at the end of the existing notes.
        notesField.setSelection(session.notes.length());
    }

    private void saveNotes() {
        String notes = notesField.getText().toString().trim();

        // No adapter refresh follows this call, and finish() closes the screen at the end of the
        // method.
        Session.parseTags(notes, tags);

        this.session.notes = notes;
        // A sessionId of 0 skips the row write. Otherwise pk is set to 0 before updateRow.
        if (this.session.sessionId != 0) {
            session.pk = 0;
            session.updateRow();
        }
        // The sync runs with a null argument whether or not a row was written.
        Account.current().syncNow(null);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.submit_btn) {
            saveNotes();
        }
        if (view.getId() == R.id.cancel_btn) {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (session != null) {
            // Only a positive id is saved. Otherwise a restore reads the default 0, looks that up,
            // and falls back to DataController's session.
            if (session.sessionId > 0) {
                outState.putInt("session", session.sessionId);
            }
        }
    }

    private class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

        @Override
        public int getItemCount() {
            return tags.size();
        }

        @Override
        public TagAdapter.TagViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note_tag, parent, false);
            return new TagViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int position) {
            holder.bind(tags.get(position));
        }

        public class TagViewHolder extends RecyclerView.ViewHolder {

            private TextView tagName, removeButton;

            public TagViewHolder(View itemView) {
                super(itemView);
                tagName = (TextView)itemView.findViewById(R.id.tag_name);
                removeButton = (TextView)itemView.findViewById(R.id.button_remove);
            }

            public void bind(final String tag) {
                tagName.setText(tag);
                tagName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: notes "a" and tag "b" give "a\nb\n". With empty notes the
                        // leading newline is trimmed, which gives "b\n".
                        String t = notesField.getText().toString().trim() + "\n" + tag;
                        t = t.trim() + "\n";
                        notesField.setText(t);
                        notesField.setSelection(t.length());
                    }
                });
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read before Session.removeTag receives the list, so notifyItemRemoved
                        // gets the index the tag had while it was shown.
                        int position = tags.indexOf(tag);
                        Session.removeTag(tag, tags);
                        tagAdapter.notifyItemRemoved(position);
                    }
                });
            }
        }
    }
}
