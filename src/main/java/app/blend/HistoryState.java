/*
 * Snapshot of a sticker list and a bitmap: each sticker is duplicated with StickerData.copyOf,
 * while the bitmap reference is stored as given.
 */
package app.blend;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class HistoryState {

    public ArrayList stickers;
    public Bitmap bitmap;

    public HistoryState(ArrayList stickers, Bitmap bmp) {
        this.stickers = new ArrayList();
        this.bitmap = null;

        for (int i = 0; i < stickers.size(); i++) {

            StickerData stickerSrc = (StickerData) stickers.get(i);
            StickerData sticker = StickerData.copyOf(stickerSrc);
            this.stickers.add(sticker);
        }

        this.bitmap = bmp;
    }
}
