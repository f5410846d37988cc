/*
 * Shows two tabs, user comments and system messages, each backed by a fragment placed in
 * page_message_content. Each fragment is created the first time its tab is needed, and later
 * switches hide one and show the other rather than replace them. commentShown records which one is
 * visible, so choosing the tab already shown does nothing.
 */
package com.pelnonor.lianke;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.pelnonor.lianke.fragment.CommentListFragment;
import com.pelnonor.lianke.fragment.SystemMessageFragment;
import com.pelnonor.lianke.widget.CustomTabWidget;

public class PageMessage extends BaseActivity {

	private View backButton;
	private CustomTabWidget tabWidget;
	private CommentListFragment commentFragment;
	private SystemMessageFragment systemFragment;

	/**
	 * True while the comment fragment is the one visible.
	 */
	private boolean commentShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_message);
		backButton = findViewById(R.id.page_message_list_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tabWidget = (CustomTabWidget) findViewById(R.id.page_message_list_tab);
		tabWidget.removeAllTabs();
		tabWidget.addTabs(new String[] {
				getString(R.string.message_usercomment_title),
				getString(R.string.message_system_title) });
		tabWidget.setOnChangeListener(new CustomTabWidget.OnTabChangeListener() {

			@Override
			public void onTabChanged(int index) {
				// Index 0 is the comment tab, and any other index is treated as the system tab.
				if (index == 0) {
					if (!commentShown) {
						FragmentTransaction ft = getFragmentManager()
								.beginTransaction();
						if (systemFragment != null) {
							ft.hide(systemFragment);
						}
						// The comment fragment is created and added only if none exists yet;
						// otherwise the hidden one is shown again.
						if (commentFragment == null) {
							commentFragment = (CommentListFragment) Fragment
									.instantiate(
											PageMessage.this,
											CommentListFragment.class.getName());
							ft.add(R.id.page_message_content, commentFragment);
						} else {
							ft.show(commentFragment);
						}
						ft.commit();
						commentShown = true;
					}
				} else {
					if (commentShown) {
						FragmentTransaction ft = getFragmentManager()
								.beginTransaction();
						if (commentFragment != null) {
							ft.hide(commentFragment);
						}
						// The system fragment is created on the first switch to its tab and shown
						// again on later switches.
						if (systemFragment == null) {
							systemFragment = (SystemMessageFragment) Fragment
									.instantiate(
											PageMessage.this,
											SystemMessageFragment.class
													.getName());
							ft.add(R.id.page_message_content, systemFragment);
						} else {
							ft.show(systemFragment);
						}
						ft.commit();
						commentShown = false;
					}
				}
			}
		});
		tabWidget.setSelectedButtonIndex(0);

		// The comment fragment is added directly and commentShown is set, so a later tap on tab 0
		// does nothing and a tap on tab 1 hides this instance.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		commentFragment = (CommentListFragment) Fragment.instantiate(
				PageMessage.this, CommentListFragment.class.getName());
		ft.add(R.id.page_message_content, commentFragment).commit();
		commentShown = true;
	}
}
