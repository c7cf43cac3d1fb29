/*
 * Exposes the range media service to JavaScript as an Expo module. Each exported function first
 * registers the shared observer and current activity with RangeMediaEventHub, then forwards to
 * AimlogicRangeMediaService with the application context. Hub callbacks are relayed as the five
 * declared events, and activity lifecycle hooks are passed to the service. Module destruction
 * detaches the observer and clears the activity.
 */
package expo.modules.aimlogicrangemedia

import android.content.Context

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AimlogicRangeMediaModule : Module() {
  /**
   * Throws when no React context exists, so the functions that need a context fail instead of
   * calling the service without one.
   */
  private fun applicationContext(): Context = appContext.reactContext?.applicationContext
    ?: throw IllegalStateException(
      "RiflePilot Range Mode requires an active Android application context.",
    )

  /**
   * One observer instance lives as long as the module, so OnDestroy detaches the same object that
   * attach registered.
   */
  private val observer = RangeMediaEventHub.Observer(
    onButton = { sendEvent("onMediaButton", it) },
    onDiagnostic = { sendEvent("onMediaDiagnostic", it) },
    onState = { sendEvent("onSessionState", it) },
    onCaptureState = { sendEvent("onCaptureState", it) },
    onCaptureJob = { sendEvent("onCaptureJob", it) },
  )

  /**
   * Runs at the start of every function and on foreground, so events reach JavaScript even if the
   * hub lost its observer or the activity changed.
   */
  private fun attachBridge() {
    RangeMediaEventHub.attach(observer)
    RangeMediaEventHub.setActivity(appContext.currentActivity)
  }

  override fun definition() = ModuleDefinition {
    Name("AimlogicRangeMedia")
    Events(
      "onMediaButton",
      "onMediaDiagnostic",
      "onSessionState",
      "onCaptureState",
      "onCaptureJob",
    )

    Function("arm") {
      attachBridge()
      // The hasVisibleActivity argument is true only when an activity exists and is not finishing;
      // a null activity gives false.
      AimlogicRangeMediaService.requestArm(
        applicationContext(),
        hasVisibleActivity = appContext.currentActivity?.isFinishing == false,
      )
    }

    Function("refresh") {
      attachBridge()
      AimlogicRangeMediaService.requestRefresh(applicationContext())
    }

    Function("disarm") {
      attachBridge()
      AimlogicRangeMediaService.requestDisarm(applicationContext())
    }

    Function("getState") {
      attachBridge()
      AimlogicRangeMediaService.currentState()
    }
    Function("configureCapture") { accountScopeId: String, buttonAction: String ->
      attachBridge()
      AimlogicRangeMediaService.configureCapture(
        applicationContext(),
        accountScopeId = accountScopeId,
        buttonAction = buttonAction,
      )
    }
    Function("clearCaptureConfiguration") {
      attachBridge()
      AimlogicRangeMediaService.clearCaptureConfiguration(applicationContext())
    }
    Function("listPendingCaptureJobs") {
      attachBridge()
      AimlogicRangeMediaService.pendingJobs(applicationContext())
    }
    Function("acknowledgeCaptureJob") { captureId: String ->
      attachBridge()
      AimlogicRangeMediaService.acknowledgeJob(applicationContext(), captureId)
    }
    Function("reportCaptureJobFailure") { captureId: String, status: String ->
      attachBridge()
      AimlogicRangeMediaService.reportJobFailure(applicationContext(), captureId, status)
    }

    OnActivityEntersForeground {
      attachBridge()
      AimlogicRangeMediaService.activityForeground(appContext.currentActivity)
    }

    // Unlike foreground handling, this does not reattach the bridge.
    OnActivityEntersBackground {
      AimlogicRangeMediaService.activityBackground()
    }

    OnActivityDestroys {
      AimlogicRangeMediaService.activityDestroyed(appContext.currentActivity)
    }

    OnDestroy {
      RangeMediaEventHub.detach(observer)
      RangeMediaEventHub.setActivity(null)
    }
  }
}
