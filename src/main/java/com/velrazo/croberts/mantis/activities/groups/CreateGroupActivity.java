/*
 * Collects a name and an open-or-closed privacy choice for a new group and submits them through
 * Group.createGroup. The privacy field holds "open" or "closed" and is set by the two toggle
 * buttons, which also swap their highlight colors. The create button reads the field, together
 * with the typed name, at the moment it is tapped. The create button stays disabled while the
 * request runs, is re-enabled on error, and the screen closes on success.
 */
package com.velrazo.croberts.mantis.activities.groups;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrazo.croberts.mantis.activities.MantisBaseActivity;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

public class CreateGroupActivity extends MantisBaseActivity {

    private Button openButton;
    private Button closedButton;
    private Button createButton;
    private TextView groupNameInput;
    private String tag = "CreateGroupActivity";
    /**
     * Starts as "open", but selectOpen is not called in onCreate, so the buttons' first colors
     * come from the layout, not from this method.
     */
    private String privacy = "open";

    /**
     * Marks open as chosen: white text on mantisRed for it, gray on cellGray for closed. The
     * closed listener below applies the same pair of styles with the roles swapped, so the two
     * must be changed together.
     */
    private void selectOpen() {
        privacy = "open";
        openButton.setTextColor(getResources().getColor(R.color.white));
        openButton.setBackgroundColor(getResources().getColor(R.color.mantisRed));
        closedButton.setTextColor(getResources().getColor(R.color.gray));
        closedButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_create_group);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        groupNameInput = (EditText) findViewById(R.id.text_group_name);
        closedButton = (Button) findViewById(R.id.button_closed);
        openButton = (Button) findViewById(R.id.button_open);
        createButton = (Button) findViewById(R.id.button_create);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is taken as typed with no check here, so an empty field reaches Group
                // as an empty string. Privacy is whichever toggle was pressed last.
                final Group group = new Group();
                group.setName(groupNameInput.getText().toString());
                group.setPrivacy(privacy);
                // Disabling before the request keeps repeated taps from sending more create
                // requests while one is still pending.
                createButton.setEnabled(false);
                group.createGroup(new Group.ActionCallback() {
                    @Override
                    public void onError(final String message) {
                        Logger.logDebug(tag, "Error: "+ message);
                        // The callback may arrive off the main thread, so the toast and the button
                        // change are posted with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utilities.showToast(message);
                                // Re-enabling after a failure lets the user edit the name and try
                                // again.
                                createButton.setEnabled(true);
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        Logger.logDebug(tag, group.getName() + " has been created");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The button is re-enabled before finish, although the screen
                                // closes right after.
                                createButton.setEnabled(true);
                                finish();
                            }
                        });
                    }
                });

            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOpen();
            }
        });

        closedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacy = "closed";
                closedButton.setTextColor(getResources().getColor(R.color.white));
                closedButton.setBackgroundColor(getResources().getColor(R.color.mantisRed));
                openButton.setTextColor(getResources().getColor(R.color.gray));
                openButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
            }
        });

        groupNameInput.requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen, and the item is still passed on to super, whose result
        // is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
