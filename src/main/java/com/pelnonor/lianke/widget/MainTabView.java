/*
 * Shows a bar of four tab views and switches which fragment is visible when one is clicked.
 * registerTab pairs each tab view with a TabSpec, which creates its fragment on first show and
 * afterwards only shows or hides it, also toggling the host activity's setting and search
 * controls. setTab routes each click to show, hide or reselect, and fragments implementing
 * TabLifecycle are told of each change. A tab must be registered before it is selected, as setTab
 * uses the looked-up TabSpec without a null check.
 */
package com.pelnonor.lianke.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnonor.lianke.PageHome;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.fragment.CheckinFragment;
import com.pelnonor.lianke.fragment.MeFragment;

import java.util.HashMap;
import java.util.Map;

public class MainTabView extends LinearLayout implements View.OnClickListener {
	private Map<View, TabSpec> tabSpecs = new HashMap<View, TabSpec>();
	private View feedsTab;
	private View checkinTab;
	private View entertainmentTab;
	private View meTab;
	/**
	 * Null until the first setTab, which then only shows the new tab without hiding anything.
	 */
	private View selectedTab;

	public MainTabView(Context context) {
		this(context, null);
	}

	public MainTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.main_tab_view, this);

		feedsTab = findViewById(R.id.main_tab_feeds);
		checkinTab = findViewById(R.id.main_tab_checkin);
		entertainmentTab = findViewById(R.id.main_tab_entertrainment);
		meTab = findViewById(R.id.main_tab_me);

		feedsTab.setOnClickListener(this);
		checkinTab.setOnClickListener(this);
		entertainmentTab.setOnClickListener(this);
		meTab.setOnClickListener(this);
	}

	/**
	 * The same tab again triggers only reselect; a different tab hides the old spec before showing
	 * the new one, and setSelected moves the selected state between the views.
	 */
	private void setTab(View view) {
		if (selectedTab == null) {
			selectedTab = view;
			selectedTab.setSelected(true);
			tabSpecs.get(selectedTab).show();
		} else {
			if (selectedTab == view) {
				tabSpecs.get(selectedTab).reselect();
			} else {
				selectedTab.setSelected(false);
				tabSpecs.get(selectedTab).hide();
				selectedTab = view;
				selectedTab.setSelected(true);
				tabSpecs.get(selectedTab).show();
			}
		}
	}

	/**
	 * Indexes 0 to 3 map to the feeds, checkin, entertainment and me views; other values do
	 * nothing.
	 */
	public void setTab(int index) {
		switch (index) {
		case 0:
			setTab(feedsTab);
			break;
		case 1:
			setTab(checkinTab);
			break;
		case 2:
			setTab(entertainmentTab);
			break;
		case 3:
			setTab(meTab);
			break;
		}
	}

	/**
	 * Uses the same index mapping as setTab; registering twice for one index replaces the earlier
	 * TabSpec.
	 */
	public void registerTab(int tabId, TabSpec tab) {
		switch (tabId) {
		case 0:
			tabSpecs.put(feedsTab, tab);
			break;
		case 1:
			tabSpecs.put(checkinTab, tab);
			break;
		case 2:
			tabSpecs.put(entertainmentTab, tab);
			break;
		case 3:
			tabSpecs.put(meTab, tab);
			break;
		}
	}

	@Override
	public void onClick(View view) {
		setTab(view);
	}

	public static class TabSpec {

		private final String tag;
		private final Class<?> fragmentClass;
		private final Activity activity;
		/**
		 * Created on first show and kept afterwards, so hiding does not destroy it.
		 */
		private Fragment fragment;

		public TabSpec(Activity activity, Class<?> fragmentClass, String tag) {
			this.activity = activity;
			this.fragmentClass = fragmentClass;
			this.tag = tag;
		}

		/**
		 * The first call adds a new instance to the page_home_main_content container under tag,
		 * and later calls only show the kept instance. The activity must be a PageHome because of
		 * the casts below. commit schedules the transaction, so onTabShown can run before it is
		 * applied.
		 */
		public void show() {
			FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
			if (fragment == null) {
				fragment = Fragment.instantiate(activity, fragmentClass.getName());
				ft.add(R.id.page_home_main_content, fragment, tag).commit();
			} else {
				ft.show(fragment).commit();
			}

			if (fragment instanceof MeFragment) {
				((PageHome) activity).setSettingVisible(true);
			} else {
				((PageHome) activity).setSettingVisible(false);
			}
			
			if (fragment instanceof CheckinFragment) {
				((PageHome) activity).setSearchVisible(true);
			} else {
				((PageHome) activity).setSearchVisible(false);
			}

		    // 如果实现了TabLifecycle接口，则通知其显示事件
			if (fragment instanceof TabLifecycle) {
				((TabLifecycle) fragment).onTabShown();
			}
		}

		/**
		 * Only notifies the fragment; no transaction is run.
		 */
		public void reselect() {
			if (fragment != null) {
				if (fragment instanceof TabLifecycle) {
					((TabLifecycle) fragment).onTabReselected();
				}
			}
		}

		/**
		 * Does nothing if the tab was never shown.
		 */
		public void hide() {
			if (fragment != null) {
				FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
				ft.hide(fragment).commit();
				// 如果实现了TabLifecycle接口，则通知其隐藏事件
				if (fragment instanceof TabLifecycle) {
					((TabLifecycle) fragment).onTabHidden();
				}
			}
		}
	}

	/**
	 * Optional callbacks for tab fragments, called by TabSpec after show, when the current tab is
	 * clicked again, and after hide.
	 */
	public static interface TabLifecycle {

		void onTabReselected();

		void onTabShown();

		void onTabHidden();
	}
}
