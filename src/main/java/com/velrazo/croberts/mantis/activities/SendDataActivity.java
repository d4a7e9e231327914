/*
 * Lists the log files returned by ErrorReport.getLogFiles and lets the user send or delete them.
 * It also saves a contact email to Prefs under "last_user_email". onResume reloads both the email
 * and the file list each time the screen returns. Tapping a row reads that file into an
 * ErrorReport and sends it; on success the row is removed and the file deleted. The clear button
 * deletes every listed file after a confirmation. dataFiles is shared by the activity and the
 * adapter, and every change to it is followed by a notify call.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.ErrorReport;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class SendDataActivity extends MantisBaseActivity implements View.OnClickListener {
    private EditText emailField;

    /**
     * An inner class, so it reads the activity's current dataFiles field on each call. Replacing
     * that list in onResume or confirmDeleteFiles reaches the adapter without setting it again.
     */
    public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
        public class FileViewHolder extends RecyclerView.ViewHolder {
            private TextView nameLabel;

            public FileViewHolder(View itemView) {
                super(itemView);
                nameLabel = itemView.findViewById(R.id.label_name);
            }

            /**
             * The click listener captures this file. Reading happens on tap; an IOException is
             * logged and toasted, and nothing is sent.
             */
            public void bind(final File file) {
                nameLabel.setText(file.getName());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ErrorReport errorReport = new ErrorReport();
                        try {
                            errorReport.reportData = ErrorReport.readFile(file);
                            errorReport.send(SendDataActivity.this, new ErrorReport.ReportCallback() {
                                @Override
                                public void onError(final String message) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utilities.showToast(message);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utilities.showToast(getString(R.string.your_data_sent));

                                            // Looks up the file's current index instead of the
                                            // row's position, because the list may have changed or
                                            // been replaced during the send. A -1 means the file
                                            // is no longer listed, so it is only deleted. For
                                            // example, with [a, b, c], sending b removes index 1
                                            // and notifyItemRemoved(1) moves c up.
                                            int fileIndex = dataFiles.indexOf(file);
                                            if (fileIndex >= 0) {
                                                dataFiles.remove(fileIndex);
                                                filesAdapter.notifyItemRemoved(fileIndex);
                                            }

                                            file.delete();
                                        }
                                    });
                                }
                            });
                        } catch (IOException e) {
                            Logger.logError(logTag, e + "", e);
                            Utilities.showToast("Error reading file");
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return dataFiles.size();
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            holder.bind(dataFiles.get(position));
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_data_file, parent, false
            );
            return new FileViewHolder(v);
        }
    }

    private String logTag = "SendDataActivity";
    /**
     * Created with the activity; it shows an empty list until onResume fills dataFiles.
     */
    private FileAdapter filesAdapter = new FileAdapter();
    private ArrayList<File> dataFiles = new ArrayList<>();

    /**
     * On confirm, deletes each listed file, then swaps in an empty list and refreshes the whole
     * adapter.
     */
    private void confirmDeleteFiles() {
        AlertDialogView.show(getLayoutInflater(), this, "",
                getString(R.string.confirm_delete_data_files), getString(R.string.NO), getString(R.string.YES), null, new Runnable() {
                    @Override
                    public void run() {
                        for (File file : dataFiles) {
                            file.delete();
                        }

                        dataFiles = new ArrayList<>();
                        filesAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id for the two buttons that onCreate registers.
        switch (view.getId()) {
            case R.id.button_save_email:
                Utilities.showToast("Email saved!");
                // The email is saved as typed, with no check on its content.
                Prefs.putString("last_user_email", emailField.getText().toString());
                break;
            case R.id.clear_data_files:
                confirmDeleteFiles();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_send_data);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        emailField = findViewById(R.id.input_email);

        findViewById(R.id.button_save_email).setOnClickListener(this);
        findViewById(R.id.clear_data_files).setOnClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.list_files);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(filesAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows an empty field when no email has been saved.
        emailField.setText(Prefs.getString("last_user_email", ""));

        // Rebuilt from scratch on every resume, so files removed while the screen was away
        // disappear from the list.
        dataFiles = new ArrayList<>();
        Collections.addAll(dataFiles, ErrorReport.getLogFiles(this));
        filesAdapter.notifyDataSetChanged();
    }
}
