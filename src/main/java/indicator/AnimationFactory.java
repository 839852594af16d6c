/*
 * Picks the IndicatorAnimation implementation that matches the style's animation type and passes
 * the same style to its constructor. A type with no matching case throws
 * NoWhenBranchMatchedException.
 */
package indicator;

import kotlin.NoWhenBranchMatchedException;

import runtime.Preconditions;

import style.IndicatorStyle;

public abstract class AnimationFactory {
    public static final IndicatorAnimation create(IndicatorStyle style) {
        Preconditions.checkNotNull(style, "style");
        return switch (style.getAnimationType()) {
            case SCALE -> new ScaleAnimation(style);
            case WORM -> new WormAnimation(style);
            case SLIDER -> new SliderAnimation(style);
            default -> throw new NoWhenBranchMatchedException();
        };
    }
}
