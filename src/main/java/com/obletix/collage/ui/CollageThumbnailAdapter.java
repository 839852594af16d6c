/*
 * Feeds a RecyclerView of collage thumbnails, highlights the selected one and shows a mark on
 * marked items when CollageHelper allows it. A missing thumbnail is built on its own thread and
 * then stored in the shared BitmapCache under a key made from a theme prefix and the position.
 * Each holder remembers the id of its newest loader thread, so a result that arrives after the
 * holder was rebound is dropped. A selection, made either by setSelectedPosition or by a click,
 * rebinds every row and then notifies the listener.
 */
package com.obletix.collage.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.media.BitmapCache;

import res.ColorRes;
import res.DrawableRes;
import res.LayoutIds;

import pc.CollageHelper;

import templates.CollageItem;

import java.util.ArrayList;

public class CollageThumbnailAdapter extends RecyclerView.Adapter {

    private Activity activity;
    /**
     * The adapter itself, used from inside the click listener's anonymous class to call
     * notifyDataSetChanged.
     */
    private CollageThumbnailAdapter self;
    /**
     * Untyped list whose entries are cast to CollageItem when bound; a null list counts as empty.
     */
    private ArrayList items;
    /**
     * No row has position -1, so -1 means nothing is highlighted.
     */
    private int selectedPosition;
    private SelectionListener listener;
    private boolean darkTheme;

    final int normalBackground = DrawableRes.thumbnailBackground;
    final int selectedBackground = DrawableRes.thumbnailSelectedBackground;

    private final BitmapCache bitmapCache;

    public interface SelectionListener {
        void onItemSelected(int position);
    }

    public CollageThumbnailAdapter(Activity activity, ArrayList items, SelectionListener listener) {
        this.activity = activity;
        this.items = items;
        this.selectedPosition = -1;

        this.self = this;
        this.listener = listener;

        bitmapCache = BitmapCache.getInstance();
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        int result = 0;
        if (this.items != null) {
            result = items.size();
        }

        return result;
    }

    @Override
    public CollageThumbnailHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The layout is inflated without a parent, so layout params from the root of the XML are
        // not applied.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.collageThumbnailItem, null);
        return new CollageThumbnailHolder(v);
    }

    /**
     * Rebinds every row so both the old and the new highlight update, then calls the listener,
     * which must not be null since it is called without a check.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        self.notifyDataSetChanged();
        listener.onItemSelected(position);

    }

    public int getSelectedPosition() {
        return selectedPosition;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates CollageThumbnailHolder.
        bindThumbnail((CollageThumbnailHolder) holder, position);
    }

    public void bindThumbnail(final CollageThumbnailHolder holder, final int position) {

        final CollageItem item = (CollageItem) items.get(position);

        // A null entry skips binding entirely, so the holder keeps whatever an earlier bind set on
        // it.
        if (item != null) {

            if (position == selectedPosition) {
                holder.thumbnail.setBackgroundResource(selectedBackground);
            }
            else {
                holder.thumbnail.setBackgroundResource(normalBackground);
            }

            // The mark appears only when the prompt check passes and the item is marked; INVISIBLE
            // hides it but keeps its layout space.
            if (CollageHelper.shouldShowPrompt(activity)) {
                if (item.isMarked()) {
                    holder.selectedMark.setVisibility(View.VISIBLE);
                }
                else {
                    holder.selectedMark.setVisibility(View.INVISIBLE);
                }
            }
            else {
                holder.selectedMark.setVisibility(View.INVISIBLE);
            }

            String nameLight = "collPrev_light";
            String nameDark = "collPrev_dark";
            // For example, position 3 with darkTheme false gives the key "collPrev_light3"; the
            // key depends only on theme and position, not on the item.
            final String key = (darkTheme ? nameDark : nameLight) + position;
            Bitmap cached = bitmapCache.getBitmap(key);
            if (cached != null) {
                holder.thumbnail.setImageBitmap(cached);
                // No loader is current for this holder now, so an older one's result is dropped.
                holder.threadId = 0;
            }
            else {

                // The placeholder replaces any bitmap a recycled holder still shows until the
                // loader finishes.
                Drawable placeholder = new ColorDrawable(activity.getResources().getColor(ColorRes.thumbnailPlaceholder));
                holder.thumbnail.setImageDrawable(placeholder);



                // Builds the thumbnail off the UI thread, then posts the result back to the UI
                // thread to apply it.
                Thread t = new Thread(new Runnable() {
                    public void run() {

                        // Read on the worker thread itself, so it equals the t.getId() value
                        // stored on the holder below.
                        final long threadId = Thread.currentThread().getId();
                        final Bitmap thumbnail = item.createThumbnail();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                // only apply the result if the holder was not rebound meanwhile
                                if (threadId == holder.threadId) {
                                    holder.thumbnail.setImageBitmap(thumbnail);
                                    // The bitmap is cached only when it is applied, so a dropped
                                    // stale result is built again the next time its position is
                                    // bound.
                                    bitmapCache.putBitmap(key, thumbnail);
                                }
                            }
                        });

                    }
                }
                        );

                // Set before the thread starts, so the posted check always finds it in place; a
                // later rebind overwrites it and makes this thread's result stale.
                holder.threadId = t.getId();

                t.start();
            }

            // The listener captures the position from this bind; notifyDataSetChanged rebinds all
            // rows, so each click listener is replaced with the current position.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    self.notifyDataSetChanged();
                    listener.onItemSelected(position);
                }
            });


        }
    }









}
