/*
 * Holds the item's ImageView, looked up once per inflated view so the adapter can bind it without
 * searching the view tree again.
 */
package com.obletix.pixabay.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import res.ViewIds;

public class PixabayViewHolder extends RecyclerView.ViewHolder {
	
	ImageView image;

	public PixabayViewHolder(View view) {
		super(view);
		image = (ImageView) view.findViewById(ViewIds.imageView);
	}
}
