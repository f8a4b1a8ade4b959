/*
 * Company-user picker screen whose constructor installs a CompanyUserAdapter, passing itself as
 * both context and activity.
 */
package com.ralvadex.cloak.contact;

import com.ralvadex.ui.contact.BaseCompanyUserActivity;

public class CompanyUserActivity extends BaseCompanyUserActivity {
	public CompanyUserActivity() {
		//Initialize base adapter
		CompanyUserAdapter adapter = new CompanyUserAdapter(this, this);
		setCompanyUserAdapter(adapter);
	}
}
