/*
 * Robolectric tests for RiflePilotSQLiteTrace, read back from ShadowLog under the RP_SQLITE tag.
 * An in-memory SQLite database is wrapped in NativeDatabase. begin and emit write WARN lines,
 * while failure writes one ERROR line per throwable in the cause chain. The tests check the
 * four-cause limit, the 5,000-line limit shared by emit and failure, and the 100-failure limit.
 */
package expo.modules.sqlite

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RiflePilotSQLiteTraceTest {
    private val database = NativeDatabase(SQLiteDatabase.create(null))

    /** The trace is a process-wide object: each test starts from fresh counters. */
    @Before
    fun resetCounters() = listOf("sequence", "events", "errors").forEach {
        // The counters are static fields reached by reflection. Without resetting them, limits
        // reached in one test would silence logging in later tests.
        ReflectionHelpers.getStaticField<AtomicInteger>(RiflePilotSQLiteTrace::class.java, it).set(0)
    }

    private fun lines() = ShadowLog.getLogsForTag("RP_SQLITE")

    /** An error with [depth] throwables in its cause chain. */
    private fun chain(depth: Int): Throwable =
        (2..depth).fold(IllegalStateException("1") as Throwable) { cause, level -> RuntimeException("$level", cause) }

    @Test
    fun beginEmitAndFailureAreLogged() {
        val attempt = RiflePilotSQLiteTrace.begin(database, "open")
        RiflePilotSQLiteTrace.emit(database, "open", "ready", attempt)
        RiflePilotSQLiteTrace.failure(database, "exec", attempt, IllegalStateException("x", SQLiteException("y")))
        val logged = lines()
        // The failure logs two ERROR lines, one for the IllegalStateException and one for its
        // SQLiteException cause.
        assertEquals(listOf(Log.WARN, Log.WARN, Log.ERROR, Log.ERROR), logged.map { it.type })
        assertTrue(logged[0].msg.contains("phase=open event=begin attempt=1 closed=false"))
        assertTrue(logged[1].msg.contains("phase=open event=ready attempt=1 closed=false"))
        assertTrue(logged[2].msg.contains("event=error attempt=1 closed=false cause=0 type=java.lang.IllegalStateException"))
        assertTrue(logged[3].msg.contains("cause=1 type=android.database.sqlite.SQLiteException"))
    }

    @Test
    fun failureLogsAtMostFourCauses() {
        RiflePilotSQLiteTrace.failure(database, "exec", 1, chain(6))
        // A six-deep chain logs only causes 0 to 3.
        assertEquals(listOf("0", "1", "2", "3"), lines().map { it.msg.substringAfter("cause=").substringBefore(" ") })
    }

    @Test
    fun emitAndFailureShareAtMost5000Lines() {
        // After 4,998 lines, the three-cause failure has room for only two more. The final emit is
        // dropped, giving 5,000 lines with 2 ERROR lines.
        repeat(4_998) { RiflePilotSQLiteTrace.emit(database, "query", "step") }
        RiflePilotSQLiteTrace.failure(database, "exec", 0, chain(3))
        RiflePilotSQLiteTrace.emit(database, "query", "step")
        assertEquals(5_000, lines().size)
        assertEquals(2, lines().count { it.type == Log.ERROR })
    }

    @Test
    fun atMost100FailuresAreLogged() {
        // Each failure has a single cause, so each adds one line, and the 101st is not logged.
        repeat(101) { RiflePilotSQLiteTrace.failure(database, "exec", 0, IllegalStateException()) }
        assertEquals(100, lines().size)
    }
}
