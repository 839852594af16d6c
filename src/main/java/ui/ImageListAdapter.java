/*
 * Shows CombineItem entries as rows of a drag-reorderable list inside CombineEditorActivity. Each
 * row has buttons to remove, resize, rotate or crop the item at its current position. Removing or
 * dropping a row marks CombineCache as no longer sorted ascending and saves the list through the
 * activity. Removal is done under the activity's listLock. Rotation builds a new thumbnail on a
 * background thread and returns to the UI thread to show it.
 */
package ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.wonshinhyo.dragrecyclerview.DragAdapter;
import com.obletix.combiner.CombineEditorActivity;
import com.obletix.imagecombiner.R;

import app.combine.CombineCache;
import app.combine.CombineItem;
import app.image.ImageSizeTier;

import java.util.ArrayList;

public class ImageListAdapter extends DragAdapter{
	
	private final CombineEditorActivity combineEditorActivity;
	private final ArrayList<CombineItem> dataList;

	public ImageListAdapter(Activity activity, ArrayList<CombineItem> dataList) {
		super(activity, dataList);
		// The cast means any Activity other than CombineEditorActivity throws ClassCastException
		// here.
		this.combineEditorActivity = (CombineEditorActivity) activity;
		// This is the same list object that is handed to the superclass.
		this.dataList = dataList;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.dragitem_images_relative_v3, parent, false);
		return new CombineImageViewHolder(layout);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
		super.onBindViewHolder(baseHolder, position);
		
		final CombineImageViewHolder holder = (CombineImageViewHolder) baseHolder;
		CombineItem data = dataList.get(position);

		holder.buttonRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// The position is read at click time, not at bind time, because rows can move or
            	// be removed after binding. NO_POSITION means the row is no longer tied to an
            	// item.
            	int position = holder.getAdapterPosition();
            	if (position != RecyclerView.NO_POSITION ){
            		// The lock is the one the activity holds, so the removal cannot interleave
            		// with the activity's own locked access to the list.
            		synchronized (combineEditorActivity.listLock) {
            			dataList.remove(position);
            		}
            		CombineCache.sortedAscending = false;
            		combineEditorActivity.notifyDataSetChanged();
            		combineEditorActivity.saveImageList();
            	}
                
           }
        });
		
		holder.buttonSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	int position = holder.getAdapterPosition();
            	if (position != RecyclerView.NO_POSITION ){
            		CombineItem clickedItem = dataList.get(position);
            		clickedItem.showSizeChooser(combineEditorActivity);
            	}
           }
        });

		holder.buttonRotate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            	int position = holder.getAdapterPosition();
            	if (position != RecyclerView.NO_POSITION ){
            		final CombineItem rotatedItem = dataList.get(position);
					// The item is turned first, and its thumbnail is then rebuilt from the new
					// angle.
					rotatedItem.rotateClockwise(combineEditorActivity);

					// build the new thumbnail off the UI thread, undo the rotation if it fails
					new Thread(new Runnable(){
						public void run(){
							// Loading runs on the worker thread. The preview, the refresh and the
							// save are posted to the UI thread, since views may only be changed
							// there.
							final Bitmap newThumb = rotatedItem.loadThumbnail(combineEditorActivity);
							if (newThumb != null) {
								combineEditorActivity.runOnUiThread(new Runnable(){
									public void run(){
										rotatedItem.setPreview(combineEditorActivity, newThumb);
										combineEditorActivity.notifyDataSetChanged();
										combineEditorActivity.saveImageList();
									}
								});
							} else {
								rotatedItem.restoreRotation(combineEditorActivity);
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
					combineEditorActivity.requestCrop(position);
				}
			}
		});
		
		holder.text.setText(data.getDisplayName());
		holder.thumbnailView.setImageBitmap(data.previewBitmap);
		// A sizeLevel of 2 shows nativeNormal and 1 shows high. Any other value, for example 0,
		// shows low.
		if (data.sizeLevel == 2) {
			holder.textImageQuality.setText(R.string.nativeNormal);
		} else if (data.sizeLevel == 1) {
			holder.textImageQuality.setText(R.string.high);
		} else {
			holder.textImageQuality.setText(R.string.low);
		}

		// At tier 2 or lower, the settings button is removed from the layout. The quality text is
		// only made invisible, so it still takes up space.
		if (ImageSizeTier.getSizeTier() <= 2) {
			holder.buttonSettings.setVisibility(View.GONE);
			holder.textImageQuality.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Passes the setting straight to the superclass switch for long-press dragging.
	 */
	public void setDragEnabled(boolean enabled) {
		setLongPressDragEnabled(enabled);
	}

	/**
	 * Rows are not selected in groups here; only one mode exists.
	 */
	public void setMultiSelectEnabled(boolean enabled) {
	}

	/**
	 * A dragged row has moved in the list: the new order is no longer sorted, and is saved.
	 */
	@Override
	protected void onDrop(int from, int to) {
		CombineCache.sortedAscending = false;
		combineEditorActivity.saveImageList();
	}

}
