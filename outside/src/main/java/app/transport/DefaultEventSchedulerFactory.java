/*
 * Dependency-injection factory for DefaultEventScheduler. It keeps one provider per constructor
 * argument, and each get reads every provider once and builds a new scheduler from the values.
 * create is a static form of the constructor. newInstance is the plain construction that get
 * reuses, for callers that already hold the five dependencies.
 */
package app.transport;

import inject.InstanceProvider;

import java.util.concurrent.Executor;

import di.InstanceFactory;

import backends.BackendLookup;

import persistence.EventStorage;

import scheduling.JobScheduler;

import sync.SyncGuard;

/**
 * 通过提供需要能依赖注入 {@link DefaultEventScheduler}。
 *
 */
public final class DefaultEventSchedulerFactory implements InstanceFactory<DefaultEventScheduler> {
  private final InstanceProvider<Executor> executorProvider;

  private final InstanceProvider<BackendLookup> backendRegistryProvider;

  private final InstanceProvider<JobScheduler> jobSchedulerProvider;

  private final InstanceProvider<EventStorage> eventStoreProvider;

  private final InstanceProvider<SyncGuard> guardProvider;

  public DefaultEventSchedulerFactory(
      InstanceProvider<Executor> executorProvider,
      InstanceProvider<BackendLookup> backendRegistryProvider,
      InstanceProvider<JobScheduler> jobSchedulerProvider,
      InstanceProvider<EventStorage> eventStoreProvider,
      InstanceProvider<SyncGuard> guardProvider) {
    this.executorProvider = executorProvider;
    this.backendRegistryProvider = backendRegistryProvider;
    this.jobSchedulerProvider = jobSchedulerProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.guardProvider = guardProvider;
  }

  /**
   * Takes the same arguments in the same order as the constructor.
   */
  public static DefaultEventSchedulerFactory create(
      InstanceProvider<Executor> executorProvider,
      InstanceProvider<BackendLookup> backendRegistryProvider,
      InstanceProvider<JobScheduler> jobSchedulerProvider,
      InstanceProvider<EventStorage> eventStoreProvider,
      InstanceProvider<SyncGuard> guardProvider) {
    return new DefaultEventSchedulerFactory(
        executorProvider,
        backendRegistryProvider,
        jobSchedulerProvider,
        eventStoreProvider,
        guardProvider);
  }

  public static DefaultEventScheduler newInstance(
      Executor executor,
      BackendLookup backendRegistry,
      JobScheduler jobScheduler,
      EventStorage eventStore,
      SyncGuard guard) {
    return new DefaultEventScheduler(executor, backendRegistry, jobScheduler, eventStore, guard);
  }

  @Override
  public DefaultEventScheduler get() {
    return newInstance(
        executorProvider.get(),
        backendRegistryProvider.get(),
        jobSchedulerProvider.get(),
        eventStoreProvider.get(),
        guardProvider.get());
  }
}
