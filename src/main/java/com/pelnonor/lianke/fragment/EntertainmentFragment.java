/*
 * Shows three entry views on the entertainment page and opens the matching screen when one is
 * tapped, with the fragment itself as the single click listener for all three.
 */
package com.pelnonor.lianke.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.PageDailyCutEntry;
import com.pelnonor.lianke.PageMayorshipRank;
import com.pelnonor.lianke.PageStampList;
import com.pelnonor.lianke.R;

public class EntertainmentFragment extends BaseFragment implements View.OnClickListener {

	private View dailyCutView;
	private View stampListView;
	private View mayorshipRankingView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_entertrainment, null);
		dailyCutView = view.findViewById(R.id.daily_cut);
		stampListView = view.findViewById(R.id.stamp_list);
		mayorshipRankingView = view.findViewById(R.id.mayorshp_ranking);
		dailyCutView.setOnClickListener(this);
		stampListView.setOnClickListener(this);
		mayorshipRankingView.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View view) {
		Intent intent = null;
		// The view id picks the screen; an id not listed leaves intent null, so nothing is
		// started.
		switch (view.getId()) {
		case R.id.daily_cut:
			intent = new Intent(getActivity(), PageDailyCutEntry.class);
			break;
		case R.id.stamp_list:
			intent = new Intent(getActivity(), PageStampList.class);
			// The stamp list is told it was opened with "all", while MeFragment opens the same
			// screen with "user".
			intent.putExtra("from", "all");
			break;
		case R.id.mayorshp_ranking:
			intent = new Intent(getActivity(), PageMayorshipRank.class);
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}
}
