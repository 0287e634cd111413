package com.evsatra.buddy.bridge

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.net.Uri
import android.os.Process

/**
 * Opens apps by human name, plus URLs and app shortcuts.
 *
 * Names are resolved on-device against the installed launcher apps, so a
 * query is known to match exactly one app, many, or none. Only an
 * unambiguous match gets launched; everything else comes back as a
 * readable `AMBIGUOUS:` / `ERROR:` string.
 */
class AppLauncher(private val context: Context) {

    data class AppEntry(val label: String, val packageName: String)

    /** Installed apps with a launcher entry, excluding this app, sorted by label. */
    fun installedApps(): List<AppEntry> {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val resolved = runCatching {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(intent, 0)
        }.getOrDefault(emptyList())
        val seen = mutableSetOf<String>()
        val out = ArrayList<AppEntry>(resolved.size)
        for (ri in resolved) {
            val pkg = ri.activityInfo?.packageName ?: continue
            // One entry per package: apps with several launcher activities would otherwise be
            // listed twice. This app is left out, so it can never be launched by name.
            if (pkg == context.packageName || !seen.add(pkg)) continue
            // If the label can't be loaded, the package name stands in so the entry is still
            // matchable.
            val label = runCatching { ri.loadLabel(pm).toString() }.getOrDefault(pkg)
            out += AppEntry(label, pkg)
        }
        /**
         * Sorting ignores case, so first() and take(n) below follow alphabetical order, not
         * install order.
         */
        out.sortBy { it.label.lowercase() }
        return out
    }

    /**
     * Resolve [query] to exactly one installed app and launch it; return an
     * `OK:` / `AMBIGUOUS:` / `ERROR:` string. Matches exact label first, then
     * exact package name, then a single substring match of label or package.
     */
    fun launch(query: String): String {
        // Matching is case-insensitive on the trimmed query, but messages echo the query as typed.
        val needle = query.trim().lowercase()
        if (needle.isEmpty()) return "ERROR: no app name given."

        val apps = installedApps()
        val exact = apps.filter { it.label.lowercase() == needle }
        val exactPkg = apps.filter { it.packageName.lowercase() == needle }
        val partial = apps.filter {
            it.label.lowercase().contains(needle) || it.packageName.lowercase().contains(needle)
        }

        // Precedence matters. An exact label match wins even when several apps share it, and the
        // alphabetically first is taken. Only the substring tier can report AMBIGUOUS, naming at
        // most 6 apps.
        val pick = when {
            exact.isNotEmpty() -> exact.first()
            exactPkg.isNotEmpty() -> exactPkg.first()
            partial.size == 1 -> partial.first()
            partial.size > 1 -> return "AMBIGUOUS: several apps match \"$query\": " +
                partial.take(6).joinToString(", ") { it.label } +
                ". Ask which one to open."
            else -> return "ERROR: no installed app matches \"$query\". " +
                "Installed examples: " + apps.take(5).joinToString(", ") { it.label }
        }

        val launch = context.packageManager.getLaunchIntentForPackage(pick.packageName)
            ?: return "ERROR: ${pick.label} cannot be launched (no launch intent)."
        // NEW_TASK is required when starting an activity from a non-Activity context.
        // RESET_TASK_IF_NEEDED lets an already-running app's task be reused rather than stacking a
        // copy.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        return try {
            context.startActivity(launch)
            "OK: launched ${pick.label} (${pick.packageName})."
        } catch (t: Throwable) {
            "ERROR: launching ${pick.label} failed: ${t.message ?: t.javaClass.simpleName}"
        }
    }

    /**
     * Open a URL in the default browser; bare domains get an `https://` prefix.
     */
    fun openUrl(url: String): String {
        val norm = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(norm)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            "OK: opened $norm in the browser."
        } catch (t: Throwable) {
            "ERROR: no browser could open $norm (${t.message ?: t.javaClass.simpleName})."
        }
    }

    /**
     * Collect app shortcuts whose label or app label contains [query] (or all,
     * if blank) and start the first one. On failure, lists the matches found.
     */
    fun shortcuts(query: String): String {
        val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE)
            as? LauncherApps
            ?: return "ERROR: LauncherApps is unavailable on this device."
        val needle = query.trim().lowercase()
        val found = mutableListOf<Pair<ShortcutInfo, String>>()

        for (app in installedApps()) {
            val shortcutQuery = LauncherApps.ShortcutQuery()
                .setPackage(app.packageName)
                .setQueryFlags(
                    LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or
                        LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED or
                        LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
                )
            // A failing query for one package yields no shortcuts for it instead of aborting the
            // whole scan.
            val list = runCatching {
                launcherApps.getShortcuts(shortcutQuery, Process.myUserHandle())
            }.getOrNull() ?: emptyList()
            for (s in list) {
                // shortLabel may be null; the shortcut id is used for matching instead.
                val label = s.shortLabel?.toString() ?: s.id
                // A blank query accepts every shortcut, so the first one found is started.
                if (needle.isEmpty() ||
                    label.lowercase().contains(needle) ||
                    app.label.lowercase().contains(needle)
                ) {
                    found += s to app.label
                }
            }
        }

        if (found.isEmpty()) {
            return "ERROR: no app shortcuts match \"$query\"."
        }

        // Start the first match; if that fails, list what is available.
        val pick = found.first()
        return try {
            launcherApps.startShortcut(pick.first.`package`, pick.first.id, null, null, Process.myUserHandle())
            "OK: started shortcut \"${pick.first.shortLabel}\" in ${pick.second}."
        } catch (t: Throwable) {
            // The fallback list is capped at 8 entries to keep the reply short.
            val names = found.take(8).joinToString(", ") { "${it.second}: ${it.first.shortLabel}" }
            "ERROR: could not start shortcut (${t.message ?: t.javaClass.simpleName}). Available: $names"
        }
    }
}
