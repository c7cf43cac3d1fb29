package expo.modules.aimlogicrangemedia

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Foreground-UI event bridge for the background Expo module/service.
 *
 * Observer attach/detach is imperative: only the currently attached observer can be
 * detached, and a newly attached observer replaces any previous one.
 */
internal object RangeMediaEventHub {
  data class Observer(
    val onButton: (Map<String, Any?>) -> Unit,
    val onDiagnostic: (Map<String, Any?>) -> Unit,
    val onState: (Map<String, Any?>) -> Unit,
    val onCaptureState: (Map<String, Any?>) -> Unit,
    val onCaptureJob: (Map<String, Any?>) -> Unit
  )

  private val lock = Any()
  private var observer: Observer? = null
  private var activity: WeakReference<Activity?> = WeakReference(null)
  /**
   * Declared after activity because the initializer calls currentActivity(), which must already
   * see the empty reference and yield false. Volatile so states published from another thread are
   * seen without the lock.
   */
  @Volatile private var latestState: Map<String, Any?> = RangeMediaState.inactive("service_not_running")

  fun attach(next: Observer) {
    synchronized(lock) {
      observer = next
    }
    // Runs outside the lock so a slow or reentrant callback cannot block publishers. A concurrent
    // publishState may deliver the same state twice.
    safely {
      // Present the latest known state to the new observer immediately.
      next.onState(latestState)
    }
  }

  fun detach(expected: Observer) {
    synchronized(lock) {
      // Identity, not ==. Observer is a data class, so equality would compare the lambdas rather
      // than the instance.
      if (observer === expected) {
        observer = null
      }
    }
  }

  fun setActivity(next: Activity?) {
    activity = WeakReference(next)
  }

  fun currentActivity(): Activity? = activity.get()

  fun state(): Map<String, Any?> = latestState

  fun publishState(state: Map<String, Any?>) {
    latestState = state
    observer()?.let { target -> safely { target.onState(state) } }
  }

  fun publishButton(event: Map<String, Any?>) =
    observer()?.let { target -> safely { target.onButton(event) } }

  fun publishDiagnostic(event: Map<String, Any?>) =
    observer()?.let { target -> safely { target.onDiagnostic(event) } }

  fun publishCaptureState(state: Map<String, Any?>) =
    observer()?.let { target -> safely { target.onCaptureState(state) } }

  fun publishCaptureJob(job: Map<String, Any?>) =
    observer()?.let { target -> safely { target.onCaptureJob(job) } }

  private fun observer(): Observer? = synchronized(lock) { observer }

  private inline fun safely(block: () -> Unit) {
    try {
      block()
    } catch (_: Throwable) {
      // Observer failures are ignored.
    }
  }
}
