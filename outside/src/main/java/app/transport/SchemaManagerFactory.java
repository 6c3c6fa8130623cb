/*
 * Injection factory for SchedulerSettings. On each get it reads the TimeSource provider, passes
 * the value to SchedulerSettingsModule.provideSettings and wraps the result in
 * Checks.checkNotNull, so no instance is cached.
 */
package app.transport;

import inject.InstanceProvider;

import di.Checks;
import di.InstanceFactory;

import scheduling.SchedulerSettings;

import time.TimeSource;

public final class SchemaManagerFactory implements InstanceFactory<SchedulerSettings> {

  private final InstanceProvider<TimeSource> configProvider;
  public SchemaManagerFactory(InstanceProvider<TimeSource> configProvider) {
    this.configProvider = configProvider;
  }

  public static SchedulerSettings provideSchemaManager(TimeSource config) {
    return Checks.checkNotNull(SchedulerSettingsModule.provideSettings(config));
  }

  public static SchemaManagerFactory create(InstanceProvider<TimeSource> configProvider) {
    return new SchemaManagerFactory(configProvider);
  }

  @Override
  public SchedulerSettings get() {
    return provideSchemaManager(configProvider.get());
  }
}
