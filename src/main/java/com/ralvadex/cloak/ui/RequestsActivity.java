/*
 * Keeps the current pager page across activity recreation. The page comes from saved state first
 * and otherwise from the EX_PAGE intent extra. When state is saved, the ViewPager's current item
 * is stored if a pager exists, and the stored page value otherwise.
 */
package com.ralvadex.cloak.ui;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.ralvadex.cloak.R;
import com.ralvadex.ui.BaseDialog;

public class RequestsActivity extends CloakActivity {

    public static final String EX_PAGE = "ex_page";
    private static final String EX_SENT = "ex_sent";
    private static final String EX_RECEIVED = "ex_received";


    private ViewPager viewPager;


    /**
     * Page index, starting at 0. It is the fallback both for the intent extra and when saving
     * state without a pager.
     */
    private int page = 0;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        setContentView(R.layout.pager_view);

        if (saved != null) {
            // A saved state without EX_PAGE gives page 1, while an intent without the extra keeps
            // 0.
            page = saved.getInt(EX_PAGE, 1);
        } else {
            getIntent().hasExtra(EX_PAGE);
            page = getIntent().getIntExtra(EX_PAGE, page);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        // Saves the pager's live position when it exists, so returning restores the page the user
        // was on.
        saved.putInt(EX_PAGE, viewPager != null ? viewPager.getCurrentItem() : page);
    }

    @Override
    public void onClick(BaseDialog baseDialog, int which) {

    }

}
