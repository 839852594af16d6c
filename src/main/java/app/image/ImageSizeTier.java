/*
 * Maps a globally stored size to a tier: sizes up to 1024 give 1, up to 2048 give 2, and anything
 * larger gives 3.
 */
package app.image;

public abstract class ImageSizeTier {
    private static int size;
    public static int getSizeTier(){
        if (size <= 1 << 10){
            return 1;
        } else if (size <= 1 << 11){
            return 2;
        } else return 3;
    }
    public static void setSize(int size){
        ImageSizeTier.size = size;
    }
}
