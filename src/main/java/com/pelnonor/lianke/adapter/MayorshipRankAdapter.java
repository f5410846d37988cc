/*
 * Shows MayorshipRank rows as MayorshipRankItem views, each bound with its entry and its list
 * position, with no Handler.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.adapteritem.MayorshipRankItem;
import com.pelnonor.lianke.model.MayorshipRank;

public class MayorshipRankAdapter extends BaseItemAdapter<MayorshipRank> {

	public MayorshipRankAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MayorshipRankItem item = (MayorshipRankItem) convertView;
		if(item == null) {
			item = new MayorshipRankItem(context);
		}
		
		// The position is passed along with the entry, so a recycled row is rebound with both.
		item.bind(getItem(position), position);
		return item;
	}

}
