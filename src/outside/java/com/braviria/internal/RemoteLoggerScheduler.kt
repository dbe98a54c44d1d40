/*
 * Owns at most one background RemoteLogWorker built from the job and delay unit, and lets callers
 * wake or stop it through the worker's lock and condition. start creates the worker once; stop
 * flags it stopped, signals it and drops the reference so a later start builds a new one; close
 * just calls stop.
 */
package com.braviria.internal

import java.io.Closeable
import java.util.concurrent.TimeUnit

internal class RemoteLoggerScheduler(val job: Runnable, val delayUnit: TimeUnit) : Closeable {
    @Volatile
    var worker: RemoteLogWorker? = null

    fun wakeWorker() {
        worker?.let { w ->
            if (!w.stopped.get()) {
                try {
                    w.lock.lock()
                    w.condition.signal()
                    w.lock.unlock()
                } catch (e: Exception) {
                    ErrorReporter.CORE.report(e, WakeWorkerErrorMessage)
                }
            }
        }
    }

    fun start() {
        // Double-checked with the volatile field so an already running worker skips the lock.
        if (worker == null) {
            synchronized(this) {
                if (worker == null) {
                    val worker = RemoteLogWorker(job, delayUnit)
                    worker.start()
                    this.worker = worker
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        worker?.let { w ->
            w.stopped.set(true)
            try {
                w.lock.lock()
                w.condition.signal()
                w.lock.unlock()
            } catch (e: Exception) {
                ErrorReporter.CORE.report(e, StopWorkerErrorMessage)
            }
        }
        worker = null
    }

    override fun close() {
        stop()
    }
}
