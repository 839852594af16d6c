/*
 * Binds PixabayImage previews into grid cells and reports taps and binds back through
 * ItemListener. It draws from the list passed to the constructor, so the owner changes that list
 * and then calls the notify methods. Glide loads each preview URL with a placeholder, and a null
 * entry resets the cell instead.
 */
package com.obletix.pixabay.ui;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import res.DrawableRes;
import res.LayoutIds;
import jd.PixabayImage;

import java.util.ArrayList;

public class PixabaySearchAdapter extends RecyclerView.Adapter<PixabayViewHolder> {

    /**
     * onImageBound fires on every bind with the adapter position, which lets the owner page in
     * more data as the user scrolls.
     */
    public interface ItemListener {
        public void onImageClick(PixabayImage image);
        public void onImageBound(int position);
    }

    private ArrayList<PixabayImage> items;
    private ItemListener listener;
    private Activity context;

    public PixabaySearchAdapter(ItemListener listener, Activity context, ArrayList<PixabayImage> items) {
        this.listener = listener;
        this.context = context;
        this.items = items;
    }

    /**
     * Used for null entries: it shows the placeholder, removes the click handler and clears any
     * Glide request on the view, so a recycled cell does not later show an image meant for another
     * position.
     */
    private void resetImage(PixabayViewHolder holder) {
        holder.image.setImageResource(DrawableRes.imagePlaceholder);
        holder.image.setOnClickListener(null);
        Glide.with(context).clear(holder.image);
    }

    /**
     * The listener call sits outside the null-image check, so onImageBound fires for null entries
     * too.
     */
    public void bindImage(PixabayViewHolder holder, int position) {
        if (items != null) {
            final PixabayImage image = items.get(position);
            if (image != null) {

                String url = image.getPreviewUrl();
                Glide.with(context)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(DrawableRes.imagePlaceholder)
                        .into(holder.image);

                // The click handler captures this position's image, so a tap reports the item
                // bound last to this cell.
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("PixabaySearchAdapter", "itemClicked: " + image.getId());
                        if (listener != null) {
                            listener.onImageClick(image);
                        }
                    }
                });
            } else {
                resetImage(holder);
            }

            if (listener != null) {
                listener.onImageBound(position);
            }

        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }

    }

    @Override
    public PixabayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.pixabayItem, null);
        return new PixabayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PixabayViewHolder holder, int position) {
        bindImage(holder, position);
    }

}
