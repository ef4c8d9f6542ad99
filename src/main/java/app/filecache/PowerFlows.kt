/*
 * Two flows report whether the device should hold back work: one follows battery saver mode
 * through the power-save broadcast, and the other follows thermal status, reporting true at SEVERE
 * or hotter. Each flow sends the current value first and then one value per change. Each flow
 * removes its receiver or listener in awaitClose when collection stops. Below the API level where
 * the platform signal exists, each flow is a single false. A failed send cancels the flow.
 */
package app.filecache

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import androidx.core.content.getSystemService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf

/**
 * A missing PowerManager reads as false rather than failing.
 */
@Suppress("NewApi")
fun powerSaveModeFlow(
    context: Context
) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    callbackFlow {
        send(
            context.getSystemService<PowerManager>()?.isPowerSaveMode ?: false
        )
        val broadcastReceiver = object : BroadcastReceiver() {
            // The receiver reads the current mode from PowerManager and ignores the intent's
            // contents.
            override fun onReceive(context: Context, intent: Intent) {
                // If the channel is closed and the send fails, the flow is cancelled with that
                // cause.
                trySendBlocking(
                    context.getSystemService<PowerManager>()?.isPowerSaveMode ?: false
                ).onFailure {
                    cancel(CancellationException(it?.message, it))
                }
            }

        }
        // The receiver is registered only after the initial value has been sent.
        context.registerReceiver(
            broadcastReceiver,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        )
        awaitClose {
            context.unregisterReceiver(broadcastReceiver)
        }
    }
} else {
    flowOf(false)
}

@Suppress("NewApi")
fun thermalStatusFlow(
    context: Context
) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    callbackFlow {
        val powerManager = context.getSystemService<PowerManager>() ?: run {
            send(false)
            return@callbackFlow
        }
        // The current status first, so that a combine of this flow starts without a change.
        send(powerManager.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE)
        // The listener receives the raw status level, so SEVERE or CRITICAL sends true and
        // MODERATE sends false.
        val onThermalStatusChangedListener = PowerManager.OnThermalStatusChangedListener {
            trySendBlocking(
                it >= PowerManager.THERMAL_STATUS_SEVERE
            ).onFailure { error ->
                cancel(CancellationException(error?.message, error))
            }
        }
        powerManager.addThermalStatusListener(onThermalStatusChangedListener)
        // Removing the listener here ends the callbacks when the collector cancels or the channel
        // closes.
        awaitClose {
            powerManager.removeThermalStatusListener(onThermalStatusChangedListener)
        }
    }
} else {
    flowOf(false)
}
