/*
 * Test helpers that drive Robolectric's paused main looper in 10 ms steps of its clock. The short
 * real sleeps between steps let background threads make progress. call runs a suspending block on
 * the main thread and waits for it, and valueOf uses call to read a flow's first value.
 */
package app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper, in steps of 10 ms of its clock, until the condition holds. */
fun awaitUntil(condition: () -> Boolean) {
    // Real time, not looper time, bounds the wait, so a condition that never holds fails after ten
    // seconds.
    val end = System.currentTimeMillis() + 10_000
    // The condition is checked before the first step, so a condition that already holds returns
    // without running the looper.
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        // The sleep gives threads off the main looper, such as the frame executor, time to finish
        // their work.
        Thread.sleep(2)
    }
}

/** Runs the main looper for the given milliseconds of its clock. */
fun idleFor(millis: Long) {
    // Integer division: 15 ms runs a single 10 ms step, and anything under 10 runs none.
    repeat((millis / 10).toInt()) {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        Thread.sleep(2)
    }
}

/** Calls a job on the main thread, as a UI would, waits for it and fails when it failed. */
fun call(block: suspend () -> Unit) {
    val job = MainScope().launch { block() }
    awaitUntil { job.isCompleted }
    // A block that throws leaves its job cancelled, which the check reports. A block that finishes
    // leaves the job completed but not cancelled.
    check(!job.isCancelled) { "The call failed" }
}

/** The current value of a flow. */
fun <T> valueOf(flow: Flow<T>): T {
    // Storing a Result tells "no value yet" apart from a flow whose first value is itself null.
    var value: Result<T>? = null
    call { value = Result.success(flow.first()) }
    return value!!.getOrThrow()
}
