/*
 * Holds the views of one row in the draggable image list. Each view is looked up by id once, when
 * the row is created, so later binds can reuse them.
 */
package ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wonshinhyo.dragrecyclerview.DragHolder;
import com.obletix.imagecombiner.R;

public class CombineImageViewHolder extends DragHolder {
	
	/**
	 * These fields are package-private so that ImageListAdapter, in the same package, can use them
	 * directly.
	 */
	TextView text;
	ImageView thumbnailView;
	ImageView buttonRemove;
	ImageView buttonSettings;
	ImageView buttonRotate;
	ImageView buttonCrop;
	TextView textImageQuality;
	
	public CombineImageViewHolder(View itemView) {
		super(itemView);
		this.text = itemView.findViewById(R.id.TextView01);
		this.thumbnailView = itemView.findViewById(R.id.thumbnailView);
		this.buttonRemove = itemView.findViewById(R.id.buttonRemove);
		this.buttonSettings = itemView.findViewById(R.id.buttonSettings);
		this.buttonRotate = itemView.findViewById(R.id.buttonRotate);
		this.buttonCrop = itemView.findViewById(R.id.buttonCrop);
		this.textImageQuality = itemView.findViewById(R.id.textImageQuality);
	}

	
	
}
