/*
 * Injection factory for JobScheduler. It keeps providers for the context, event storage, scheduler
 * settings and time source. Each get reads all four and passes them in that order to
 * JobSchedulerModule.provideJobScheduler, with the result wrapped in Checks.checkNotNull.
 */
package app.transport;

import android.content.Context;

import inject.InstanceProvider;

import di.Checks;
import di.InstanceFactory;

import persistence.EventStorage;

import scheduling.JobScheduler;
import scheduling.SchedulerSettings;

import time.TimeSource;

/**
 * 专门用于创建 {@link JobScheduler}。
 *
 */
public final class TransportRuntimeFactory implements InstanceFactory<JobScheduler> {
  private final InstanceProvider<Context> contextProvider;

  private final InstanceProvider<EventStorage> eventStoreProvider;

  /**
   * Supplies SchedulerSettings, the type that SchemaManagerFactory produces.
   */
  private final InstanceProvider<SchedulerSettings> schemaManagerProvider;

  private final InstanceProvider<TimeSource> configProvider;

  public TransportRuntimeFactory(
      InstanceProvider<Context> contextProvider,
      InstanceProvider<EventStorage> eventStoreProvider,
      InstanceProvider<SchedulerSettings> schemaManagerProvider,
      InstanceProvider<TimeSource> configProvider) {
    this.contextProvider = contextProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.schemaManagerProvider = schemaManagerProvider;
    this.configProvider = configProvider;
  }

  public static TransportRuntimeFactory create(
      InstanceProvider<Context> contextProvider,
      InstanceProvider<EventStorage> eventStoreProvider,
      InstanceProvider<SchedulerSettings> schemaManagerProvider,
      InstanceProvider<TimeSource> configProvider) {
    return new TransportRuntimeFactory(
        contextProvider, eventStoreProvider, schemaManagerProvider, configProvider);
  }

  /**
   * Static path for callers that already hold the four values; get delegates here so both paths
   * build the scheduler the same way.
   */
  public static JobScheduler newInstance(
      Context applicationContext,
      EventStorage eventStore,
      SchedulerSettings schemaManager,
      TimeSource config) {
    return Checks.checkNotNull(
        JobSchedulerModule.provideJobScheduler(
            applicationContext, eventStore, schemaManager, config));
  }

  @Override
  public JobScheduler get() {
    return newInstance(
        contextProvider.get(),
        eventStoreProvider.get(),
        schemaManagerProvider.get(),
        configProvider.get());
  }
}
