/*
 * Turns a SharedPreferences key into a flow of its values, and builds the app's own settings on
 * top of it. AppSettings reads two pause switches from the preferences file named after the
 * package, the same file the tests write to. Each flow emits the stored value or true, and then
 * emits again after every change to its key.
 */
package settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * The stored value first, then the value again each time the key changes.
 */
fun <T> SharedPreferences.valueFlow(key: String, read: SharedPreferences.() -> T): Flow<T> =
    callbackFlow {
        // Changes to any other key in the same file are ignored. Each matching change sends the
        // value read afresh, not the value that was written.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, changed ->
            if (changed == key) {
                trySend(prefs.read())
            }
        }
        // The listener is registered before the first value is read, so a change made in between
        // still comes through, at worst as a repeat.
        registerOnSharedPreferenceChangeListener(listener)
        // send suspends until the collector can take the first value. Later values use trySend,
        // because the listener cannot suspend.
        send(read())
        // awaitClose keeps the flow and its listener alive until the collector stops, then
        // unregisters the listener.
        awaitClose { unregisterOnSharedPreferenceChangeListener(listener) }
    }

/**
 * The app's own settings, written by its settings screen. Both pauses are on by default.
 */
class AppSettings(context: Context) {
    /**
     * The tests build this file name the same way in order to turn a switch off.
     */
    private val prefs = context.getSharedPreferences(
        context.packageName + "_preferences", Context.MODE_PRIVATE
    )

    /** Pause the wallpaper while power-save mode is on. */
    fun powerSavePause(): Flow<Boolean> =
        prefs.valueFlow(KEY_POWER_SAVE_PAUSE) { getBoolean(KEY_POWER_SAVE_PAUSE, true) }

    /** Pause the wallpaper while the device is hot. */
    fun thermalGuard(): Flow<Boolean> =
        prefs.valueFlow(KEY_THERMAL_GUARD) { getBoolean(KEY_THERMAL_GUARD, true) }

    companion object {
        const val KEY_POWER_SAVE_PAUSE = "pause_in_power_save"
        const val KEY_THERMAL_GUARD = "pause_when_hot"
    }
}
