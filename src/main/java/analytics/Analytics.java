/*
 * Callers get the one eagerly created instance through getInstance and pass one of four tool
 * events, each logged under a prefixed name.
 */
package analytics;

import android.content.Context;

/**
 * Logs the eraser's tool events through AnalyticsLogger.
 */
public class Analytics {

    public enum AnalyticsEvent {ZOOM, AUTO, RESTORE, MAGIC_WAND}

    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    public void logEvent(Context context, AnalyticsEvent event) {
        // The constant's name is appended unchanged, e.g. MAGIC_WAND is logged as
        // EraserMAGIC_WAND.
        AnalyticsLogger.logEvent(AnalyticsLogger.getFirebaseAnalytics(context), "Eraser" + event.name());
    }
}
