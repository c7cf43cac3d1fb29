/*
 * Writes capped diagnostic log lines under tag RP_SQLITE about a NativeDatabase, identifying it by
 * identity hash. begin numbers an attempt and logs it through emit, and failure logs an error plus
 * its causes. The counters are process-wide atomics, so the caps apply across every database and
 * thread.
 */
package expo.modules.sqlite

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

object RiflePilotSQLiteTrace {
  private val sequence = AtomicInteger(0)
  private val events = AtomicInteger(0)
  private val errors = AtomicInteger(0)

  fun begin(database: NativeDatabase, phase: String): Int {
    val attempt = sequence.incrementAndGet()
    emit(database, phase, "begin", attempt)
    return attempt
  }

  fun emit(database: NativeDatabase, phase: String, event: String, attempt: Int = 0) {
    // runCatching swallows any exception, including one from isClosed, so tracing never throws
    // into the caller.
    runCatching {
      // The counter keeps rising past 5,000, so after that nothing more is logged while the
      // process lives.
      if (events.incrementAndGet() <= 5_000) {
        Log.w(
          "RP_SQLITE",
          "t=${SystemClock.elapsedRealtime()} handle=${System.identityHashCode(database)} " +
            "thread=${Thread.currentThread().id} phase=$phase event=$event attempt=$attempt closed=${database.isClosed()}",
        )
      }
    }
  }

  fun failure(database: NativeDatabase, phase: String, attempt: Int, error: Throwable) {
    runCatching {
      if (errors.incrementAndGet() <= 100) {
        var cause: Throwable? = error
        var depth = 0
        // Each cause logged here draws on the shared event budget: a three-level chain uses three
        // events.
        while (cause != null && depth < 4 && events.incrementAndGet() <= 5_000) {
          val frames = cause.stackTrace.take(12).joinToString(";") {
            "${it.className}.${it.methodName}:${it.lineNumber}"
          }
          Log.e(
            "RP_SQLITE",
            "t=${SystemClock.elapsedRealtime()} handle=${System.identityHashCode(database)} " +
              "phase=$phase event=error attempt=$attempt closed=${database.isClosed()} cause=$depth " +
              "type=${cause::class.java.name} frames=$frames",
          )
          cause = cause.cause
          depth += 1
        }
      }
    }
  }
}
