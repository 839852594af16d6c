package com.obletix.collage.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import res.ViewIds;

/**
 * Caches the views of one thumbnail cell and the ID of the latest loader thread for it.
 */
public class CollageThumbnailHolder extends RecyclerView.ViewHolder {

    ImageView thumbnail = null;
    ImageView selectedMark;
    /**
     * 0 means none pending. The adapter compares this value against the finishing thread, so only
     * the newest load is applied.
     */
    long threadId = 0;

    public CollageThumbnailHolder(View view) {
        super(view);

        thumbnail = (ImageView) view.findViewById(ViewIds.thumbnail);
        selectedMark = (ImageView) view.findViewById(ViewIds.selectedMark);

    }
}
