package com.evsatra.buddy.bridge

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A short, multi-line snapshot of the device for prompts: local time, battery level and charging
 * state, and connectivity. Read fresh on every call.
 */
object DeviceContext {

    fun snapshot(context: Context): String = buildString {
        appendLine("Time: " + SimpleDateFormat("EEE d MMM yyyy HH:mm zzz", Locale.US).format(Date()))
        val battery = context.getSystemService(BatteryManager::class.java)
        if (battery != null) {
            val level = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            appendLine("Battery: ${if (level in 0..100) "$level%" else "unknown"}${if (battery.isCharging) ", charging" else ", not charging"}")
        }
        // Reading the network state needs ACCESS_NETWORK_STATE; without it the line says unknown.
        val network = runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            when {
                caps == null -> "offline"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile data"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "connected"
            } + if (caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) " (no verified internet)" else ""
        }.getOrDefault("unknown")
        append("Connectivity: $network")
    }
}
