/*
 * Shows company groups by giving the shared base activity this package's CompanyGroupAdapter.
 */
package com.ralvadex.cloak.contact;

import com.ralvadex.ui.contact.BaseCompanyGroupActivity;

public class CompanyGroupActivity extends BaseCompanyGroupActivity {

    public CompanyGroupActivity() {
        setCompanyGroupAdapter(new CompanyGroupAdapter(this));
    }
}
