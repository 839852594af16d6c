/*
 * Turns the eight ratio ImageViews inside a LinearLayout into a single-select strip. Each view
 * gets a click handler that repaints every view's background and then reports the tapped index to
 * a listener: the tapped view gets the red colour and the rest get the back colour. The listener
 * and both colours live in static fields that initCarosel sets. It must therefore run before any
 * tap, and a later call replaces them for every strip already set up.
 */
package com.obletix.addons;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.theartofdev.edmodo.cropper.R;

public class CarouselHelper {

    /**
     * Both colour fields stay 0 until initCarosel reads them from resources, and colour int 0 is
     * fully transparent.
     */
    private static int zomboActionBarColor;
    private static int zomboBackGround;
    /**
     * One slot shared by all strips; the listener from the latest initCarosel call gets every tap.
     */
    private static CarouselListener carouselListener;

    public interface CarouselListener {
        void itemSelected(int pos);
    }

    public static void initCarosel(LinearLayout carbox, Context context, CarouselListener carouselListener) {
        CarouselHelper.carouselListener = carouselListener;
        zomboActionBarColor = context.getResources().getColor(R.color.zombo_cropper_app_red);
        zomboBackGround = context.getResources().getColor(R.color.zombo_cropper_back);
        final ImageView carRatBig = (ImageView) carbox.findViewById(R.id.carRatBig);
        ImageView carRat43 = (ImageView) carbox.findViewById(R.id.carRat43);
        ImageView carRat169 = (ImageView) carbox.findViewById(R.id.carRat169);
        ImageView carRat11 = (ImageView) carbox.findViewById(R.id.carRat11);
        ImageView carRat916 = (ImageView) carbox.findViewById(R.id.carRat916);
        ImageView carRat34 = (ImageView) carbox.findViewById(R.id.carRat34);
        ImageView carRatCircle = (ImageView) carbox.findViewById(R.id.carRatCircle);
        ImageView carRatEllipse = (ImageView) carbox.findViewById(R.id.carRatEllipse);

        // The array order fixes the index sent to itemSelected: 0 carRatBig, 1 carRat43, 2
        // carRat169, 3 carRat11, 4 carRat34, 5 carRat916, 6 carRatCircle, 7 carRatEllipse.
        final ImageView[] imageRatioArray = {carRatBig, carRat43, carRat169, carRat11, carRat34, carRat916, carRatCircle, carRatEllipse};
        for (int i = 0; i < imageRatioArray.length; i++) {
            boolean selected = false;
            // Index 0 starts highlighted, so the strip shows a selection before any tap.
            if (i == 0) {
                selected = true;
            }
            switchIcon(selected, imageRatioArray[i], i);
            // The anonymous listener can only capture an effectively final value, so each pass
            // keeps its own copy of i.
            final int iCopy = i;
            imageRatioArray[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The highlight changes before the listener runs. With a null listener, a tap
                    // still moves the highlight.
                    setSelectedColor(imageRatioArray, iCopy);
                    if (CarouselHelper.carouselListener != null) {
                        CarouselHelper.carouselListener.itemSelected(iCopy);
                    }
                }
            });
        }
    }

    /**
     * Gives the highlight colour to the view at selectedPos and the back colour to all others; a
     * position outside 0..length-1 leaves every view unhighlighted.
     */
    private static void setSelectedColor(ImageView[] bottomBarImages, int selectedPos) {
        for (int i = 0; i < bottomBarImages.length; i++) {
            boolean selected = false;
            if (i == selectedPos) {
                selected = true;
            }
            switchIcon(selected, bottomBarImages[i], i);
        }
    }

    private static void switchIcon(boolean switchToRed, ImageView imageView, int index) {
        if (switchToRed) {
            imageView.setBackgroundColor(zomboActionBarColor);
        } else {
            imageView.setBackgroundColor(zomboBackGround);
        }
    }

}
