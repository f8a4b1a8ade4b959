/*
 * Base activity that drives the Android sync framework for one fixed account and content
 * authority. initializeSync marks the account syncable and automatic and adds a periodic sync.
 * requestMessageSync does the same marking and then asks for an immediate expedited manual sync.
 * removeSync undoes the periodic setup. Every path gets the account from createSyncAccount, which
 * adds it to the account manager. The class also offers an up-button helper for subclasses.
 */
package com.ralvadex.cloak.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.ralvadex.ui.BaseActivity;
import com.ralvadex.ui.BaseDialog;

public abstract class CloakActivity extends BaseActivity {

    public static final String AUTHORITY = "com.ralvadex.cloak.db.StubProvider";
    public static final String ACCOUNT_TYPE = "ralvadex.com";
    public static final String ACCOUNT = "dummyaccount";
    // Sync interval constants
    private static final long SECONDS_IN_MIN = 60L;
    private static final long FREQ_IN_MIN = 10L;
    /**
     * addPeriodicSync takes seconds, so 60 × 10 = 600 seconds.
     */
    public static final long FREQUENCY = SECONDS_IN_MIN * FREQ_IN_MIN; // every 10 mins
    // Instance fields
    Account mAccount;

    public void initializeSync() {
        mAccount = createSyncAccount(this);
        ContentResolver.setIsSyncable(mAccount, AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(mAccount, AUTHORITY, true);
        ContentResolver.addPeriodicSync(
                mAccount,
                AUTHORITY,
                new Bundle(),
                FREQUENCY);
    }

    public void removeSync() {
        // The account is rebuilt here rather than taken from mAccount. Steps run in order:
        // automatic sync is turned off, the periodic sync is removed using the same empty extras
        // it was added with, and the account is marked not syncable.
        mAccount = createSyncAccount(this);

        ContentResolver.setSyncAutomatically(mAccount, AUTHORITY, false);
        ContentResolver.removePeriodicSync(mAccount, AUTHORITY, new Bundle());
        ContentResolver.setIsSyncable(mAccount, AUTHORITY, 0);
    }

    public void requestMessageSync() {
        // An account set by an earlier initializeSync is reused; otherwise one is created here.
        if (mAccount == null) {
            mAccount = createSyncAccount(this);
        }
        ContentResolver.setIsSyncable(mAccount, AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(mAccount, AUTHORITY, true);

        Bundle settingsBundle = new Bundle();
        // The expedited and manual flags ask the framework to run this sync now instead of waiting
        // for the schedule.
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(mAccount, AUTHORITY, settingsBundle);
    }

    public static Account createSyncAccount(Context context) {
        // Create the account type and default account
        Account newAccount = new Account(
                ACCOUNT, ACCOUNT_TYPE);
        // Get an instance of the Android account manager
        AccountManager accountManager = (AccountManager) context.getSystemService(ACCOUNT_SERVICE);
        // Add the account and account type, no password or user data
        accountManager.addAccountExplicitly(newAccount, null, null);
        // addAccountExplicitly returns false when the account already exists. That result is
        // ignored, so repeated calls simply return an equal Account.
        return newAccount;
    }

    public void setupActionBar() {
        // Up navigation is enabled only when a support action bar is present.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onClick(BaseDialog dialog, int which) {
        super.onClick(dialog, which);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

}
