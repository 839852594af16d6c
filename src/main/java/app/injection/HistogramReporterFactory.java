/*
 * Builds a HistogramReporter on each get() from a resolved configuration and three providers
 * passed on unresolved: recorder, cold type and scheduler. Creation goes through
 * HistogramReporterModule.INSTANCE, and the result is passed through Checks.checkNotNull. The
 * static create and provideHistogramReporter methods offer the same path without holding a factory
 * instance.
 */
package app.injection;

import factory.Checks;
import factory.ProvisionFactory;

import histogram.HistogramConfiguration;
import histogram.HistogramReporter;

import provider.InstanceProvider;

public final class HistogramReporterFactory implements ProvisionFactory<HistogramReporter> {
  private final InstanceProvider<HistogramConfiguration> configProvider;

  private final InstanceProvider recorderProvider;

  private final InstanceProvider coldTypeProvider;

  /**
   * Raw provider, kept unresolved like the recorder and cold-type providers.
   */
  private final InstanceProvider schedulerProvider;

  public HistogramReporterFactory(
      InstanceProvider<HistogramConfiguration> configProvider,
      InstanceProvider recorderProvider,
      InstanceProvider coldTypeProvider,
      InstanceProvider schedulerProvider) {
    this.configProvider = configProvider;
    this.recorderProvider = recorderProvider;
    this.coldTypeProvider = coldTypeProvider;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public HistogramReporter get() {
    // Only configProvider is resolved here; the other three providers are handed on as they are,
    // so this factory never calls their get().
    return provideHistogramReporter(
        configProvider.get(), recorderProvider, coldTypeProvider, schedulerProvider);
  }

  /**
   * Same as the constructor; all four providers must be given in the same order.
   */
  public static HistogramReporterFactory create(
      InstanceProvider<HistogramConfiguration> configProvider,
      InstanceProvider recorderProvider,
      InstanceProvider coldTypeProvider,
      InstanceProvider schedulerProvider) {
    return new HistogramReporterFactory(
        configProvider, recorderProvider, coldTypeProvider, schedulerProvider);
  }

  /**
   * Static path used by get(); callers that already hold a configuration can use it directly.
   */
  public static HistogramReporter provideHistogramReporter(
      HistogramConfiguration config,
      InstanceProvider recorderProvider,
      InstanceProvider coldTypeProvider,
      InstanceProvider schedulerProvider) {
    return Checks.checkNotNull(
        HistogramReporterModule.INSTANCE.provideHistogramReporter(
            config, recorderProvider, coldTypeProvider, schedulerProvider));
  }
}
