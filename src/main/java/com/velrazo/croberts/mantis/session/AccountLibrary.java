package com.velrazo.croberts.mantis.session;

import android.content.ContentValues;
import android.util.Log;

import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the known accounts. Only their user_pk list is persisted, in list order.
 */
public class AccountLibrary {

    private String tag = "AccountLibrary";

    private static AccountLibrary instance;

    private ArrayList<Account> accounts = new ArrayList<Account>();

    /**
     * Each stored user_pk is read back from its own "<pk>_account" entry. Entries that fail to
     * parse or give no account are skipped.
     */
    public static AccountLibrary getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new AccountLibrary();

        // Populate the accounts

        JSONArray existingAccounts = Prefs.getJsonArray("account_library");                  // Find the existing stored accounts from SharedPrefs
        if (existingAccounts != null) {
            for (int i = 0; i < existingAccounts.length(); ++i) {
                try {
                    Account account = Account.fromJson(Prefs.getJsonObject(existingAccounts.getInt(i) + "_account"));
                    if (account != null) {
                        instance.accounts.add(account);                                     // If the account is still stored then pre-populate it
                    }
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            }
        }

        return instance;
    }

    /**
     * No duplicate check; the list is saved at once.
     */
    public Account addAccount(String username, String organization) {
        Logger.logDebug(tag, "Adding new military name " + username + " in " + organization);

        Account account = new Account();
        account.username = username;
        account.organization = organization;
        accounts.add(account);

        saveAccounts();                                                                    // Persist the account list

        return account;
    }

    public Account importAccount(JSONObject jsonObject) {                                   // Adds an account from JSON unless one with the same user_pk exists
        Account newAccount = Account.fromJson(jsonObject);

        if (newAccount == null) {
            return null;
        }

        // An existing match is returned instead of the parsed copy, so callers always get the
        // instance in the list. save runs only for a newly added account.
        for (Account account : accounts) {
            if (account.getUserPk() == newAccount.getUserPk()) {
                return account;
            }
        }

        accounts.add(newAccount);
        newAccount.save();
        saveAccounts();

        return newAccount;
    }

    public void clearAccounts() {                                                           // Log out of the selected account and remove all accounts
        Account oldAccount = getSelectedAccount();
        if (oldAccount != null) {
            oldAccount.logout();
        }

        accounts.clear();
        saveAccounts();
    }

    public ArrayList<Account> getAccounts() {
        return accounts;
    }

    /**
     * Compares username, not organization, against the argument. Accounts with a null organization
     * never match.
     */
    public Account findByOrganization(String organization) {
        for (Account account : accounts) {
            if (account.organization != null && account.username.equals(organization)) {
                Logger.logDebug(tag, "Organization is " + account.username + " already exists");
                return account;
            }
        }
        Logger.logDebug(tag, organization + " does not exist");

        return null;
    }

    public Account getSelectedAccount() {                                                   // The account whose user_pk is stored as selected
        // Defaults to 0 when nothing is stored. With no match, the local account is returned
        // instead.
        int selectedUserPk = Prefs.getInt("selected_user_pk", 0);

        // Return the account that matches this user_pk

        for (Account a : accounts) {
            if (a.getUserPk() == selectedUserPk) {
                return a;
            }
        }

        // Return the default account

        return Account.loadLocalAccount();
    }

    /**
     * Syncs before the account is removed and its sessions deleted. If it was selected, the first
     * remaining account becomes selected; if none remain, nothing is selected.
     */
    public void logout(Account account) {
        account.syncNow(null);

        Log.i("trace", "AL: Starting logout");

        // Must be read before removal, because getSelectedAccount searches the account list.
        boolean wasCurrent = getSelectedAccount() == account;

        accounts.remove(account);
        saveAccounts();
        Session.deleteAllForUser(account);

        if (wasCurrent) {
            account.logout();
        }

        if (wasCurrent && accounts.size() > 0) {
            selectAccount(accounts.get(0));
        }
    }

    /**
     * getInstance reads each account from its own "<pk>_account" entry, so only the user_pk list
     * is written here.
     */
    public void saveAccounts() {
        JSONArray a = new JSONArray();

        for (Account account : accounts) {
            a.put(account.getUserPk());
        }

        Prefs.putString("account_library", a.toString());                                  // Store the user_pk list in the phone prefs
    }

    public void selectAccount(Account account) {                                            // Activate the account and move it to the top of the list
        Logger.logDebug(tag, "Select " + account.getUsername() +
                " [" + account.getUserPk() + "]");

        Account.resetCurrent();

        account.activate();

        // The new order is not saved here; it persists at the next saveAccounts.
        accounts.remove(account);
        accounts.add(0, account);                                                           // This moves the newly selected account to the top of the list
    }

    public void updateAccountPk(String organization_id, JSONObject result) {                // Assign the server's user_pk and secret to a local account

        if (result == null) {
            return;
        }

        Account account = findByOrganization(organization_id);
        // Only accounts still without a positive user_pk are updated.
        if (account == null || account.getUserPk() > 0) {
            // No account found (...we shouldn't just add one) or
            // an existing user_pk.
            return;
        }

        // optInt gives 0 when user_pk is missing, so the account stays unassigned.
        account.setUserPk(result.optInt("user_pk"));
        account.setUserSecretKey(result.optString("user_secret_key"));

        // If currently signed-in to this account, also update
        // the current account.

        Account current = Account.current();
        // The current account may be a separate object equal to this one, so the new key values
        // are copied onto it too.
        if (current != null && account.equals(current)) {
            current.setUserPk(account.getUserPk());
            current.setUserSecretKey(account.getUserSecretKey());
            current.save();
        }

        ContentValues values = new ContentValues();
        values.put("user_pk", account.getUserPk());

        // Sessions stored under organization_id = username now get the user_pk. That lets the
        // filter's user_pk condition find them once the account has a pk.
        DatabaseCore.getInstance().getWritableDatabase().update("sessions",
                values, "organization_id=?",
                new String[]{account.username});

        Logger.logDebug(tag, "Updating " + account.username + " with pk " + account.getUserPk());

        saveAccounts();
    }

    public void updateAccounts(JSONArray accounts) {                                        // Apply server results to the matching accounts
        if (accounts == null) {
            return;
        }

        for (int i = 0; i < accounts.length(); ++i) {
            JSONObject result = accounts.optJSONObject(i);
            if (result == null) {
                continue;
            }

            // optString gives "" when the field is missing, which matches only an account whose
            // username is "".
            String organizationId = result.optString("organization_id");
            updateAccountPk(organizationId, result);
        }
    }
}
