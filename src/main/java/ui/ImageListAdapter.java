package com.obletix.combiner.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.wonshinhyo.dragrecyclerview.DragAdapter;
import com.obletix.combiner.CombineEditorActivity;
import com.obletix.combiner.CombineHelper;
import com.obletix.combiner.CombineImageData;
import com.obletix.graphics.RenderHelper;
import com.obletix.imagecombiner.R;

import java.util.ArrayList;

public class CombineImageAdapter extends DragAdapter{
	
	private final CombineEditorActivity combineEditorActivity;
	private final ArrayList<CombineImageData> dataList;

	public CombineImageAdapter(Activity activity, ArrayList<CombineImageData> dataList) {
		super(activity, dataList);
		this.combineEditorActivity = (CombineEditorActivity) activity;
		this.dataList = dataList;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.dragitem_images_relative_v3, parent, false);
		CombineImageViewHolder holder = new CombineImageViewHolder(layout);
		
		return holder;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
		super.onBindViewHolder(baseHolder, position);
		
		final CombineImageViewHolder holder = (CombineImageViewHolder) baseHolder;
		CombineImageData data = dataList.get(position);

		holder.buttonRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Reads the live position at click time, since the bound position goes stale after
            	// removals or drags.
            	int position = holder.getAdapterPosition();
            	if (position != RecyclerView.NO_POSITION ){
            		// Removing an item means the list is no longer in A to Z order, so the flag is
            		// reset.
            		dataList.remove(position);
            		CombineHelper.isSortedAz = false;
            		combineEditorActivity.refreshList02();
            		combineEditorActivity.saveListToCacheInBackground();
            	}
                
           }
        });
		
		holder.buttonSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	int position = holder.getAdapterPosition();
            	if (position != RecyclerView.NO_POSITION ){
            		CombineImageData mData = dataList.get(position);
            		mData.chooseQaulity(combineEditorActivity);
            	}
           }
        });

		holder.buttonRotate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            	int position = holder.getAdapterPosition();
            	if (position != RecyclerView.NO_POSITION ){
            		final CombineImageData imageDataTemp = dataList.get(position);
					// Rotation is applied first so the thumbnail built below reflects it.
					imageDataTemp.rotateImageRight(combineEditorActivity);

					// build the new thumbnail off the UI thread, undo the rotation if it fails
					new Thread(new Runnable(){
						public void run(){
							// Thumbnail work runs on a background thread; only the UI update below
							// is posted back to the main thread.
							final Bitmap newThumb = imageDataTemp.getThumnbnail(combineEditorActivity);
							if (newThumb != null) {
								combineEditorActivity.runOnUiThread(new Runnable(){
									public void run(){
										imageDataTemp.replaceThumbnail(combineEditorActivity, newThumb);
										combineEditorActivity.refreshList02();
										combineEditorActivity.saveListToCacheInBackground();
									}
								});
							} else {
								// On a null thumbnail the rotation is undone on this background
								// thread, and the list is neither refreshed nor saved.
								imageDataTemp.revertRotation(combineEditorActivity);
							}
						}
					}).start();


            	}
           }
        });

		holder.buttonCrop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION ){
					combineEditorActivity.doCrop(position);
				}
			}
		});
		
		holder.text.setText(data.getDisplayNameUi());
		holder.thumbnailView.setImageBitmap(data.thumbnail);
		// Quality 2 shows normal, 1 shows high, and any other value shows low.
		if (data.quality == 2) {
			holder.textImageQuality.setText(R.string.nativeNormal);
		} else if (data.quality == 1) {
			holder.textImageQuality.setText(R.string.high);
		} else {
			holder.textImageQuality.setText(R.string.low);
		}

		// At render quality level 2 or below the quality controls are hidden, but never shown
		// again here on rebind.
		if (RenderHelper.getQualityLevel() <= 2) {
			holder.buttonSettings.setVisibility(View.GONE);
			holder.textImageQuality.setVisibility(View.INVISIBLE);
		}
	}



}
