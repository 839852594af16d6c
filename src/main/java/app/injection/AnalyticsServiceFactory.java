/*
 * Supplies an AnalyticsService on demand. Each get() pulls a Context and an AnalyticsSession from
 * the two providers and hands them to AnalyticsModule, so the result may be null.
 */
package app.injection;

import android.content.Context;

import analytics.AnalyticsService;
import analytics.AnalyticsSession;

import factory.ProvisionFactory;

import provider.InstanceProvider;

public final class AnalyticsServiceFactory implements ProvisionFactory<AnalyticsService> {

  private final InstanceProvider<Context> contextProvider;

    private final InstanceProvider<AnalyticsSession> sessionProvider;

  public AnalyticsServiceFactory(InstanceProvider<Context> contextProvider, InstanceProvider<AnalyticsSession> sessionProvider) {
    this.contextProvider = contextProvider;
      this.sessionProvider = sessionProvider;
  }

  @Override
  public AnalyticsService get() {
      // Both providers are queried on every call and nothing is cached here.
      return provideAnalyticsService(contextProvider.get(),
              sessionProvider.get());
  }

  public static AnalyticsServiceFactory create(InstanceProvider<Context> contextProvider,
          InstanceProvider<AnalyticsSession> sessionProvider) {
      return new AnalyticsServiceFactory(contextProvider, sessionProvider);
  }

  /**
   * Static route to the same module method, for callers that already hold both values.
   */
  public static AnalyticsService provideAnalyticsService(Context context,
          AnalyticsSession analyticsSession) {
    return AnalyticsModule
                .provideAnalyticsService(context, analyticsSession);
  }
}
