package jd;

/**
 * One search hit: its id, the small preview shown in the grid and the larger image downloaded
 * when it is picked.
 */
public class PixabayImage {
    private final long id;
    private final String previewUrl;
    private final String imageUrl;

    public PixabayImage(long id, String previewUrl, String imageUrl) {
        this.id = id;
        this.previewUrl = previewUrl;
        this.imageUrl = imageUrl;
    }

    public long getId() {
        return id;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
