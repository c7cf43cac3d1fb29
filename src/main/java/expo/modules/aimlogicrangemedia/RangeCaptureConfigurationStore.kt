package expo.modules.aimlogicrangemedia

import android.content.Context

/**
 * The learned capture configuration, kept in the app's private SharedPreferences. Only the account
 * scope hash is stored, never the account id itself.
 */
internal object RangeCaptureConfigurationStore {
    data class Configuration(val accountScopeHash: String, val buttonAction: String)

    private const val PREFERENCES = "aimlogic_range_capture"
    private const val ACCOUNT_SCOPE_HASH = "accountScopeHash"
    private const val BUTTON_ACTION = "buttonAction"

    fun load(context: Context): Configuration? {
        val preferences = preferences(context)
        val scopeHash = preferences.getString(ACCOUNT_SCOPE_HASH, null) ?: return null
        val action = preferences.getString(BUTTON_ACTION, null) ?: return null
        return Configuration(scopeHash, action)
    }

    fun save(context: Context, accountScopeHash: String, buttonAction: String) {
        preferences(context).edit()
            .putString(ACCOUNT_SCOPE_HASH, accountScopeHash)
            .putString(BUTTON_ACTION, buttonAction)
            .commit()
    }

    fun clear(context: Context) {
        preferences(context).edit().clear().commit()
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
