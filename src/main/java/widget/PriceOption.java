/*
 * Binds one offer card: the constructor finds the title, price and subtitle views under root,
 * fills them, sends a click anywhere on the card to the listener and starts the card unselected. A
 * click never changes the card's look by itself; the look changes only when setSelected is called,
 * so the listener's side decides which card is shown as chosen.
 */
package widget;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import res.ViewIds;

/**
 * One selectable offer card of the subscription screen: its title, price and subtitle on the
 * selected or unselected card, and a click that selects it.
 */
public class PriceOption {

    public interface SelectListener {
        void onSelect();
    }

    private final boolean showSubtitle;
    /**
     * The two colours are resource ids read through getResources, not colour values, and the two
     * drawables are background resource ids.
     */
    private final int colorSelected;
    private final int drawableSelected;
    private final int colorUnselected;
    private final int drawableUnselected;
    private final View root;
    private final TextView titleText;
    private final TextView priceText;
    private final TextView subtitleText;

    public PriceOption(boolean showSubtitle, int colorSelected, int drawableSelected, int colorUnselected, int drawableUnselected,
                       String title, String price, String subtitle, View root, final SelectListener listener) {
        this.showSubtitle = showSubtitle;
        this.colorSelected = colorSelected;
        this.drawableSelected = drawableSelected;
        this.colorUnselected = colorUnselected;
        this.drawableUnselected = drawableUnselected;
        this.root = root;
        // These views must exist under root, since the constructor sets text on them at once.
        this.titleText = root.findViewById(ViewIds.priceOptionTitle);
        this.priceText = root.findViewById(ViewIds.priceOptionPrice);
        this.subtitleText = root.findViewById(ViewIds.priceOptionSubtitle);
        titleText.setText(title);
        // Going through the setters applies the subtitle visibility rule from the start.
        setPrice(price);
        setSubtitle(subtitle);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect();
            }
        });
        setSelected(false);
    }

    public void setPrice(String price) {
        priceText.setText(price);
    }

    public void setSubtitle(String subtitle) {
        subtitleText.setText(subtitle);
        subtitleText.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
    }

    public void setSelected(boolean selected) {
        root.setBackgroundResource(selected ? drawableSelected : drawableUnselected);
        // The colour given with each background is the card's own colour, so the text is black
        // or white, whichever stands out more against it.
        int card = root.getResources().getColor(selected ? colorSelected : colorUnselected);
        // Ties go to black. For a white card, black gives a contrast of 21 and white gives 1, so
        // the text is black.
        int color = ColorUtils.calculateContrast(Color.BLACK, card) >= ColorUtils.calculateContrast(Color.WHITE, card)
                ? Color.BLACK : Color.WHITE;
        titleText.setTextColor(color);
        priceText.setTextColor(color);
        subtitleText.setTextColor(color);
    }
}
