/*
 * Provides two services as static methods. One wraps a non-null histogram reporter in a
 * CpuUsageReporter, and the other checks its context and returns null for the analytics service.
 */
package app.injection;

import android.content.Context;

import analytics.AnalyticsService;
import analytics.AnalyticsSession;

import checks.Preconditions;

import cpuusage.CpuUsageHistogramReporter;

import reporting.CpuUsageReporter;

/**
 * 각종 분석 지원 DI 모듈입니다.
 */
public final class AnalyticsModule {
    private AnalyticsModule() { }

    public static final AnalyticsModule INSTANCE = new AnalyticsModule();

    public static final CpuUsageReporter provideCpuUsageReporter(
            CpuUsageHistogramReporter cpuUsageHistogramReporter) {
        Preconditions.checkNotNull(cpuUsageHistogramReporter, "cpuUsageHistogramReporter");
        return new CpuUsageReporter(cpuUsageHistogramReporter);
    }

    /**
     * Only context is checked; analyticsSession is not used, and the result is null, so callers
     * must allow for no service.
     */
    public static final /* nullable */ AnalyticsService provideAnalyticsService(Context context, AnalyticsSession analyticsSession) {
        Preconditions.checkNotNull(context, "context");
        return null;
    }
}
