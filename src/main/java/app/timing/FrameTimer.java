/*
 * Collects timing for one frame: render, decode and encode times add up across calls, while base
 * and offset times are set outright and combined by getTotalTime. reset zeroes all five fields
 * before the next frame.
 */
package app.timing;

/**
 * Accumulates per-frame timing segments.
 *
 * Total time for a frame = max(baseTime, offsetTime) + renderTime + decodeTime + encodeTime.
 */
public final class FrameTimer {

    private long baseTime;
    private long offsetTime;
    private long renderTime;
    private long decodeTime;
    private long encodeTime;

    /**
     * Resets all accumulated timing segments to zero.
     */
    public final void reset() {
        renderTime = 0;
        decodeTime = 0;
        encodeTime = 0;
        baseTime = 0;
        offsetTime = 0;
    }

    // ========================================================================
    // Accumulate
    // ========================================================================

    public final void addEncodeTime(long ms) { encodeTime += ms; }

    public final void addDecodeTime(long ms) { decodeTime += ms; }

    public final void addRenderTime(long ms) { renderTime += ms; }

    /**
     * Replaces the previous base time rather than adding to it.
     */
    public final void setBaseTime(long ms) { baseTime = ms; }

    // ========================================================================
    // Query
    // ========================================================================

    public final long getEncodeTime() { return encodeTime; }
    public final long getDecodeTime() { return decodeTime; }
    public final long getRenderTime() { return renderTime; }

    /**
     * Example: base 10, offset 16, render 5, decode 3 and encode 2 give 16 + 5 + 3 + 2 = 26.
     */
    public final long getTotalTime() {
        return Math.max(baseTime, offsetTime) + renderTime + decodeTime + encodeTime;
    }

    // ========================================================================
    // Offset
    // ========================================================================

    public final void setOffsetTime(long ms) { offsetTime = ms; }
}
