package app.media;

/**
 * Maps a setting between min and max onto a slider position 0..100 and back.
 */
public abstract class SliderMapper {
    private static final int MAX_PROGRESS = 100;

    public static int toProgress(float min, float max, float value) {
        return Math.round((value - min) * MAX_PROGRESS / (max - min));
    }

    public static float toValue(float min, float max, int progress) {
        return min + (max - min) * progress / MAX_PROGRESS;
    }
}
