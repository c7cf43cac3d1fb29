// Stand-in for expo-sqlite's NativeDatabase, which needs expo-sqlite's own native library. It has
// the one member that RiflePilotSQLiteTrace calls, answered from the real SQLiteDatabase it wraps.
package expo.modules.sqlite

import android.database.sqlite.SQLiteDatabase

class NativeDatabase(private val database: SQLiteDatabase) {
  fun isClosed(): Boolean = !database.isOpen
}
