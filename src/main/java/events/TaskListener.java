/*
 * Told when a task starts and when it ends.
 */
package events;

public interface TaskListener {
    void onTaskStarted();
    void onTaskEnded();
}
