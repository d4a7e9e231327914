/*
 * Lists the signed-in accounts held by the AccountLibrary singleton and lets the user switch to
 * one, sign one out, clear them all, or add another. reloadAccounts rebuilds the shared accounts
 * list and then tells the adapter to redraw. The list starts with one entry that has no account,
 * followed by one entry per stored account. It runs on every onResume and after a single sign-out.
 * The adapter reads that same list by position, and each view holder treats a null account as the
 * add-account row. Sign-out and clear-all go through a confirmation dialog whose confirm action
 * switches to the UI thread before changing the library.
 */
package com.velrazo.croberts.mantis.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.AccountLibrary;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.OrganizationUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;

public class AccountLibraryActivity extends MantisBaseActivity implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult for the organization signup screen;
     * onActivityResult matches on it to close this screen after a successful signup.
     */
    private int signupRequestCode;
    /**
     * Backing list for the adapter; after each reloadAccounts call, index 0 is the add-account
     * entry and stored accounts start at index 1.
     */
    private ArrayList<AccountItem> accounts;
    /**
     * Created in the constructor so onCreate can attach it to the list before the list is first
     * filled in onResume.
     */
    private AccountAdapter adapter;
    private String tag;

    public AccountLibraryActivity() {
        this.signupRequestCode = 2;
        this.accounts = new ArrayList<>();
        this.adapter = new AccountAdapter();
        this.tag = "AccountLibraryActivity";
    }

    /**
     * Logs the account out through the library, then rebuilds the list so its row disappears;
     * reached from the sign-out dialog on the UI thread.
     */
    final void removeAccount(Account account) {

        AccountLibrary.getInstance().logout(account);
        reloadAccounts();

    }

    /**
     * Passes a cancel label, a yes label and, last, the Runnable that does the removal; that
     * Runnable goes through runOnUiThread because the list and adapter must be changed on the UI
     * thread.
     */
    private void confirmSignout(final Account account) {

        AlertDialogView.show(getLayoutInflater(), this, getString(R.string.account_signout), getString(R.string.are_you_sure_account_signout), getString(R.string.cancel), getString(R.string.yes), null, new Runnable() {
            @Override
            public void run() {
                AccountLibraryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AccountLibraryActivity.this.removeAccount(account);
                    }
                });
            }
        });

    }

    /**
     * Empties the whole library and then leaves this screen instead of redrawing an empty list.
     */
    private void clearAccounts() {
        AccountLibrary.getInstance().clearAccounts();
        onBackPressed();
    }

    /**
     * Uses the same confirmation flow as confirmSignout, but the confirm action clears every
     * account.
     */
    private void confirmClearAll() {

        AlertDialogView.show(getLayoutInflater(), this, getString(R.string.account_signout), getString(R.string.are_you_sure_account_signout), getString(R.string.cancel), getString(R.string.yes), null, new Runnable() {
            @Override
            public void run() {
                AccountLibraryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AccountLibraryActivity.this.clearAccounts();
                    }
                });
            }
        });

    }

    /**
     * Rebuilds from scratch: clears the list, adds one entry with a null account for the add row,
     * appends one entry per library account in iteration order, then notifies the adapter. With
     * two stored accounts the list holds three entries: the add row at 0 and the accounts at 1 and
     * 2.
     */
    private void reloadAccounts() {

        this.accounts.clear();

        AccountItem addItem = new AccountItem();
        this.accounts.add(addItem);

        // The iterator is raw, so each element is cast to Account below.
        Iterator accountIterator = AccountLibrary.getInstance().getAccounts().iterator();

        while (accountIterator.hasNext()) {
            Account account = (Account) accountIterator.next();
            AccountItem newItem = new AccountItem();
            newItem.account = account;
            accounts.add(newItem);
        }

        // Full refresh, because every entry was replaced.
        adapter.notifyDataSetChanged();

    }

    /**
     * Reacts only to the organization signup started with signupRequestCode; the regular signup is
     * started with startActivity, so it delivers no result here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == this.signupRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.logDebug(this.tag, "Account created");
                // A new account exists, so this screen is closed instead of reloaded.
                onBackPressed();
            } else {
                Logger.logDebug(this.tag, "Account not created");
            }
        }

    }

    @Override
    public void onClick(View view) {
        // The clear-all button is the only view registered with this listener in onCreate.
        if (view.getId() == R.id.button_clear_all) {
            confirmClearAll();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_account_library);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.list_accounts);
        // A one-column grid, so the rows stack as a single vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this.adapter);


        findViewById(R.id.button_clear_all).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action-bar up arrow closes the screen; the item is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate makes accounts added or removed on other screens
        // appear when the user comes back.
        reloadAccounts();
    }

    /**
     * Holds no data of its own and reads the activity's accounts list, so any change to that list
     * must be followed by notifyDataSetChanged.
     */
    public class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Set in the constructor: 0 for the add row, 1 for account rows.
         */
        public int VIEW_TYPE_ACCOUNT;
        public int VIEW_TYPE_ADD;

        public AccountAdapter() {
            this.VIEW_TYPE_ADD = 0;
            this.VIEW_TYPE_ACCOUNT = 1;
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        /**
         * Both view types inflate the same layout in onCreateViewHolder, so the type returned here
         * does not change which view is built.
         */
        @Override
        public int getItemViewType(int position) {

            int type;

            if ((accounts.get(position)).isAddButton) {
                type = VIEW_TYPE_ADD;
            } else {
                type = VIEW_TYPE_ACCOUNT;
            }

            return type;

        }

        /**
         * Every holder is an AccountViewHolder; it receives the entry's account, which is null for
         * the add row.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((AccountViewHolder) holder).bind((accounts.get(position)).account);
        }

        /**
         * Ignores viewType and always inflates item_account; bind decides whether the row shows an
         * account or the add action.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_account, parent, false);
            AccountAdapter.AccountViewHolder viewHolder = new AccountAdapter.AccountViewHolder(view);
            return viewHolder;
        }

        /**
         * Looks up the row's views once, then resets listeners, visibility and background on every
         * bind because a recycled holder can switch between the add row and an account row.
         */
        public class AccountViewHolder extends RecyclerView.ViewHolder {

            private CircleImageView pictureView;
            private View selectButton;
            private View selectionView;
            private TextView nameLabel;
            private TextView signoutButton;

            public AccountViewHolder(View itemView) {
                super(itemView);
                this.pictureView = (CircleImageView) itemView.findViewById(R.id.view_picture);
                this.selectButton = itemView.findViewById(R.id.button_select);
                this.selectionView = itemView.findViewById(R.id.cell_selection);
                this.nameLabel = (TextView) itemView.findViewById(R.id.label_name);
                this.signoutButton = (TextView) itemView.findViewById(R.id.button_signout);

            }

            public void bind(Account account) {

                // A null account is the "add another account" row
                if (account == null) {
                    this.nameLabel.setText(R.string.add_another_account);
                    this.nameLabel.setAllCaps(true);
                    this.pictureView.setImageDrawable(ContextCompat.getDrawable(AccountLibraryActivity.this, R.drawable.add_account_36_white));
                    this.selectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Organization builds start a dedicated signup screen for a result, so
                            // onActivityResult can close this screen on success; otherwise the
                            // regular signup is started without a result.
                            if (OrganizationUtils.isOrganization()) {
                                Intent intent = new Intent(AccountLibraryActivity.this, SpecialSignupActivity.class);
                                AccountLibraryActivity.this.startActivityForResult(intent, AccountLibraryActivity.this.signupRequestCode);
                            } else {
                                Intent intent = new Intent(AccountLibraryActivity.this, SignupActivity.class);
                                AccountLibraryActivity.this.startActivity(intent);
                            }


                        }
                    });
                    // The add row has nothing to sign out; hiding the button also undoes VISIBLE
                    // left over from a holder that showed an account before.
                    this.signoutButton.setVisibility(View.GONE);
                    // Color.DKGRAY
                    this.selectionView.setBackgroundColor(-12303292);
                } else {
                    // The row whose user pk matches the current account gets the red highlight;
                    // every other account row gets the same background as the add row.
                    Account currentAccount = Account.current();
                    if (account.getUserPk() == currentAccount.getUserPk()) {
                        this.selectionView.setBackgroundResource(R.color.lightMantisRed);
                    } else {
                        this.selectionView.setBackgroundColor(-12303292);
                    }

                    this.nameLabel.setText(account.getUsername());
                    // Without a profile picture URL a bundled placeholder is shown; otherwise the
                    // image loader loads the URL into the circle view.
                    if (account.getProfilePicUrl() == null) {
                        this.pictureView.setImageDrawable(ContextCompat.getDrawable(AccountLibraryActivity.this, R.drawable.profile));
                    } else {
                        ImageLoader.getInstance().displayImage(account.getProfilePicUrl(), this.pictureView);
                    }

                    this.selectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Makes this account the selected one in the library and returns to
                            // the previous screen.
                            AccountLibrary.getInstance().selectAccount(account);
                            AccountLibraryActivity.this.onBackPressed();
                        }
                    });
                    // Made visible again because a recycled holder may have hidden it while it
                    // showed the add row.
                    this.signoutButton.setVisibility(View.VISIBLE);
                    this.signoutButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AccountLibraryActivity.this.confirmSignout(account);
                        }
                    });
                }

            }
        }
    }

    /**
     * One list entry: an account or, with account left null, the add-account row.
     */
    private class AccountItem {

        public Account account;
        public boolean isAddButton;

    }

}
