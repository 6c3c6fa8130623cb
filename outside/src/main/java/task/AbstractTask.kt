/*
 * Subclasses put their work in onExecute; execute passes the manager through and returns that
 * result unchanged.
 */
package task

import manager.TaskManager

import exception.TaskException

import java.io.IOException

internal abstract class AbstractTask {
    @Throws(InterruptedException::class, IOException::class, TaskException::class)
    fun execute(manager: TaskManager): Any? {
        return onExecute(manager)
    }

    protected abstract fun onExecute(manager: TaskManager?): Any?
}
