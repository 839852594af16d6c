/*
 * Produces a HistogramRecorder on each get(). Only the configuration is resolved; the recorder and
 * cold-type providers are passed on unresolved to HistogramRecorderModule, which checks all three
 * for null before delegating to HistogramRecorderCreator. The returned recorder then passes
 * through Checks.checkNotNull.
 */
package app.injection;

import factory.Checks;
import factory.ProvisionFactory;

import histogram.HistogramConfiguration;

import provider.InstanceProvider;

import recorder.HistogramRecorder;

public final class HistogramRecorderFactory implements ProvisionFactory<HistogramRecorder> {
  private final InstanceProvider<HistogramConfiguration> configProvider;

  /**
   * Raw provider, forwarded as is rather than resolved.
   */
  private final InstanceProvider recorderProvider;

  private final InstanceProvider coldTypeCheckerProvider;

  public HistogramRecorderFactory(
      InstanceProvider<HistogramConfiguration> configProvider,
      InstanceProvider recorderProvider,
      InstanceProvider coldTypeCheckerProvider) {
    this.configProvider = configProvider;
    this.recorderProvider = recorderProvider;
    this.coldTypeCheckerProvider = coldTypeCheckerProvider;
  }

  @Override
  public HistogramRecorder get() {
    // configProvider.get() runs on every call, while recorderProvider and coldTypeCheckerProvider
    // are passed as providers, so this factory never calls get() on them.
    return provideHistogramRecorder(
        configProvider.get(), recorderProvider, coldTypeCheckerProvider);
  }

  public static HistogramRecorderFactory create(
      InstanceProvider<HistogramConfiguration> configProvider,
      InstanceProvider recorderProvider,
      InstanceProvider coldTypeCheckerProvider) {
    // Equivalent to the constructor; the argument order must match it.
    return new HistogramRecorderFactory(configProvider, recorderProvider, coldTypeCheckerProvider);
  }

  public static HistogramRecorder provideHistogramRecorder(
      HistogramConfiguration config,
      InstanceProvider recorderProvider,
      InstanceProvider coldTypeCheckerProvider) {
    return Checks.checkNotNull(
        HistogramRecorderModule.INSTANCE.provideHistogramRecorder(
            config, recorderProvider, coldTypeCheckerProvider));
  }
}
