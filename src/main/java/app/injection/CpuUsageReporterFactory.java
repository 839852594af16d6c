/*
 * Builds a CpuUsageReporter on each get(). It fetches the histogram reporter from its provider,
 * hands it to AnalyticsModule, which rejects a null argument by name, and passes the result
 * through Checks.checkNotNull.
 */
package app.injection;

import cpuusage.CpuUsageHistogramReporter;

import factory.Checks;
import factory.ProvisionFactory;

import provider.InstanceProvider;

import reporting.CpuUsageReporter;

public final class CpuUsageReporterFactory implements ProvisionFactory<CpuUsageReporter> {
  private final InstanceProvider<CpuUsageHistogramReporter> cpuUsageHistogramReporterProvider;

  public CpuUsageReporterFactory(
      InstanceProvider<CpuUsageHistogramReporter> cpuUsageHistogramReporterProvider) {
    this.cpuUsageHistogramReporterProvider = cpuUsageHistogramReporterProvider;
  }

  @Override
  public CpuUsageReporter get() {
    // The provider is resolved on every call, so each get() yields a newly constructed reporter.
    return provideCpuUsageReporter(cpuUsageHistogramReporterProvider.get());
  }

  public static CpuUsageReporterFactory create(
      InstanceProvider<CpuUsageHistogramReporter> cpuUsageHistogramReporterProvider) {
    return new CpuUsageReporterFactory(cpuUsageHistogramReporterProvider);
  }

  public static CpuUsageReporter provideCpuUsageReporter(
      CpuUsageHistogramReporter cpuUsageHistogramReporter) {
    // Two checks apply here: AnalyticsModule checks the input, and Checks.checkNotNull wraps the
    // output.
    return Checks.checkNotNull(
        AnalyticsModule.provideCpuUsageReporter(cpuUsageHistogramReporter));
  }
}
