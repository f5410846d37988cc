/*
 * Shows the cut rules from its layout; the back view simply finishes the page, returning to the
 * entry page that opened it.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.view.View;

public class PageDailyCutRule extends BaseActivity {
	
	private View backView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_daily_cut_rule);
		
		backView = findViewById(R.id.page_daily_cut_rule_back);
		
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

}
