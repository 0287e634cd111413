package androidx.core.content

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Stand-in for AndroidX core's `androidx.core.content.ContextCompat` (not available to this build),
 * reduced to the members the app calls. Hands on to the framework `Context.registerReceiver`.
 */
object ContextCompat {
    /** Same value as `Context.RECEIVER_EXPORTED`. */
    const val RECEIVER_EXPORTED = 0x2

    /** The flags are passed on from API 33, where the framework takes them; earlier there are none. */
    fun registerReceiver(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter, flags: Int): Intent? =
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, flags)
        else context.registerReceiver(receiver, filter)
}
