/*
 * Schedules events asynchronously. Each schedule call hands the work to the executor, which looks
 * up the backend named in the context, lets it decorate the event, and then persists the event and
 * schedules the context's job while the SyncGuard's lock is held. The callback gets null on
 * success, or the exception on any failure, including an unregistered backend.
 */
package app.transport;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import callback.ScheduleCallback;

import runtime.EventContext;
import runtime.EventRuntime;
import runtime.InternalEvent;

import backends.BackendLookup;
import backends.EventBackend;

import scheduling.JobScheduler;

import persistence.EventStorage;

import sync.SyncGuard;

public class DefaultEventScheduler implements EventScheduler {

  private final Executor executor;
  private final BackendLookup backendRegistry;
  private final JobScheduler jobScheduler;
  private final EventStorage eventStore;
  private final SyncGuard synchronizedRunner;

  private static final Logger logger = Logger.getLogger(EventRuntime.class.getName());


  public DefaultEventScheduler(Executor executor, BackendLookup backendRegistry, JobScheduler jobScheduler, EventStorage eventStore,
      SyncGuard synchronizedRunner) {
    this.executor = executor;
    this.backendRegistry = backendRegistry;
    this.jobScheduler = jobScheduler;
    this.eventStore = eventStore;
    this.synchronizedRunner = synchronizedRunner;
  }

  @Override
  public void schedule(EventContext context, InternalEvent event, ScheduleCallback callback) {
    executor.execute(()->scheduleEvent(context, callback, event));
  }

  private void scheduleEvent(EventContext context, ScheduleCallback callback, InternalEvent event) {
    try {
      EventBackend backend = backendRegistry.get(context.getBackendName());
      if (backend == null) {
        String description = String.format("Transport backend '%s' is not registered", context.getBackendName());
        Exception e = new IllegalArgumentException(description);

        logger.warning(description);
        callback.onSchedule(e);
        return;
      }

      InternalEvent transformedEvent = backend.decorate(event);

      // Persisting and job scheduling run together under the guard, and the success callback fires
      // only after that locked work returns.
      synchronizedRunner.runLocked(()->persistAndSchedule(context, transformedEvent));
      callback.onSchedule(null);
    }catch (Exception e) {
      logger.warning("Error scheduling event " + e.getMessage());
      callback.onSchedule(e);
    }
  }

  private Object persistAndSchedule(EventContext context, InternalEvent event) {
    eventStore.persist(context, event);
    jobScheduler.schedule(context, 1);
    return null;
  }
}
