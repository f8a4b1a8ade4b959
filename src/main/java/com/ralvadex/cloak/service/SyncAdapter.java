package com.ralvadex.cloak.service;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.ralvadex.service.model.RefreshChatInput;
import com.ralvadex.util.LogUtil;

/**
 * Syncs chat messages for the sync account that CloakActivity sets up: each sync, periodic or
 * requested, starts a refresh of all groups and their messages. The refresh runs in the app's
 * service and needs a signed-in user; without one it ends at once.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Log.d(LogUtil.getTag(), "Message sync requested for " + authority);
        try {
            ChatOperations.REFRESH_CHAT.start(getContext(), new RefreshChatInput());
        } catch (IllegalStateException e) {
            // Newer Android versions may refuse to start a service for an app in the background.
            // Counted as a soft error, so the sync manager tries again later.
            Log.w(LogUtil.getTag(), "Unable to start chat refresh from sync.", e);
            syncResult.stats.numIoExceptions++;
        }
    }
}
