// Stand-in for expo-modules-core's AppContext: the React context and the current activity, as the
// host that loads the modules sets them.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null)
