/*
 * Shared module whose single provider method rejects a null configuration or provider, naming the
 * argument, and then builds the recorder through HistogramRecorderCreator.
 */
package app.injection;

import checks.Preconditions;

import histogram.HistogramConfiguration;

import provider.InstanceProvider;

import recorder.HistogramRecorder;

/**
 * 히스토그램 리코더 Dagger 모듈 구현체입니다.
 * @see HistogramRecorderCreator
 */
public final class HistogramRecorderModule {

    private HistogramRecorderModule() { }

    public static final HistogramRecorderModule INSTANCE = new HistogramRecorderModule();

    public final HistogramRecorder provideHistogramRecorder(
            HistogramConfiguration histogramConfig,
            InstanceProvider histogramRecorderProvider,
            InstanceProvider histogramColdTypeChecker) {
        // These checks run before HistogramRecorderCreator.create, so a null argument is reported
        // here, by name, rather than during creation.
        Preconditions.checkNotNull(histogramConfig, "histogramConfiguration");
        Preconditions.checkNotNull(histogramRecorderProvider, "histogramRecorderProvider");
        Preconditions.checkNotNull(histogramColdTypeChecker, "histogramColdTypeChecker");
        return HistogramRecorderCreator.create(
                histogramConfig,
                histogramRecorderProvider,
                histogramColdTypeChecker);
    }
}
