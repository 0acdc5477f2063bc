/*
 * A runner is built with create, given blocks through chained setters, and run with start; any
 * block left unset does nothing.
 */
package com.syvonix.lib.applet.utils

/**
 * Runs a task on a worker thread; start, result and error blocks run on the main thread.
 */
class TaskRunner<T> private constructor(private val task: () -> T) {

    private var start: () -> Unit = {}
    private var success: (T) -> Unit = {}
    private var error: (Throwable) -> Unit = {}
    private var finally: () -> Unit = {}

    fun onStart(block: () -> Unit) = apply { start = block }

    fun onSuccess(block: (T) -> Unit) = apply { success = block }

    fun onError(block: (Throwable) -> Unit) = apply { error = block }

    fun onFinally(block: () -> Unit) = apply { finally = block }

    fun start() {
        // When start is called off the main thread, the start block is only queued, so it may run
        // after the task has begun.
        ThreadUtils.runOnUiThread(start)
        Thread {
            val result = runCatching(task)
            ThreadUtils.runOnUiThread {
                // Exceptions thrown by the task are caught and passed to error; finally runs after
                // either outcome.
                result.onSuccess(success).onFailure(error)
                finally()
            }
        }.start()
    }

    companion object {
        fun <T> create(task: () -> T) = TaskRunner(task)
    }
}
