/*
 * Shows the about layout; its back view closes the page with finish(), returning to whatever page
 * opened it.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.view.View;

public class PageAbout extends BaseActivity {
	
	private View backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_about);
		backButton=findViewById(R.id.page_about_back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
