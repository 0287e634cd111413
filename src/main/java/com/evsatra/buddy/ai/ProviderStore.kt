package com.evsatra.buddy.ai

import android.content.Context

import com.evsatra.buddy.core.AiConfig
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.mesh.AgentRole
import com.evsatra.buddy.security.SecureVault

import org.json.JSONArray
import org.json.JSONObject

/**
 * Source of truth for AI providers + per-role routing.
 *
 * Backed by the `evsatra_mesh` SharedPreferences (`providers`) with API keys held
 * in [SecureVault] (never written to plaintext JSON). Provider reads and writes
 * are guarded by a single lock.
 *
 * Single-provider users are migrated transparently: the legacy `aiConfig`
 * becomes one provider (`default`) on first access, so existing settings keep
 * working with no re-entry.
 */
class ProviderStore(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("evsatra_mesh", Context.MODE_PRIVATE)
    private val vault = SecureVault(appContext)
    private val lock = Any()

    /** All providers, with keys resolved from [vault]. */
    fun providers(): List<ProviderConfig> = synchronized(lock) {
        val raw = prefs.getString(KEY_PROVIDERS, null)
        if (raw == null) {
            // First access: migrate the legacy single-key config so existing
            // installs lose nothing.
            val migrated = migrateLegacy()
            writeProviders(migrated)
            // migrateLegacy always returns one entry, so the default becomes LEGACY_ID here.
            prefs.edit().putString(KEY_DEFAULT, migrated.firstOrNull()?.id ?: "").apply()
            return migrated
        }
        // Unparseable JSON yields an empty list and leaves the stored string as is; only a missing
        // key triggers migration.
        runCatching {
            val arr = JSONArray(raw)
            val out = ArrayList<ProviderConfig>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val withKey = ProviderConfig.fromJson(o).let { cfg ->
                    // A key still stored in the JSON moves into the vault; the
                    // vault is the source of truth.
                    if (cfg.apiKey.isNotBlank()) vault.put(cfg.id, cfg.apiKey)
                    // Read back from the vault so the returned key matches what writeProviders
                    // will store.
                    cfg.copy(apiKey = vault.get(cfg.id))
                }
                out.add(withKey)
            }
            out
        }.getOrElse { emptyList() }
    }

    fun provider(id: String?): ProviderConfig? = providers().firstOrNull { it.id == id }

    /** Insert-or-replace a provider, persisting its key to the vault. */
    fun save(config: ProviderConfig) {
        synchronized(lock) {
            // providers() takes the same lock again; JVM monitors are reentrant, so this does not
            // deadlock.
            val list = providers().toMutableList()
            val idx = list.indexOfFirst { it.id == config.id }
            if (idx >= 0) list[idx] = config else list.add(config)
            writeProviders(list)
            // First saved provider becomes the default when none is set.
            if (defaultId().isBlank()) prefs.edit().putString(KEY_DEFAULT, config.id).apply()
        }
    }

    fun delete(id: String) {
        synchronized(lock) {
            // writeProviders only puts keys for the remaining providers, so this removal is the
            // only thing that drops the deleted key.
            vault.remove(id)
            val list = providers().filter { it.id != id }
            writeProviders(list)
            if (defaultId() == id) {
                // Falls back to the first remaining provider, or "" when none are left.
                prefs.edit().putString(KEY_DEFAULT, providers().firstOrNull()?.id ?: "").apply()
            }
            // Drop any role routes that pointed at this provider.
            val routes = routing().toMutableMap()
            routes.entries.removeAll { it.value == id }
            saveRouting(routes)
        }
    }

    /**
     * An empty string means no default is set.
     */
    fun defaultId(): String = prefs.getString(KEY_DEFAULT, "") ?: ""

    /**
     * The id is stored as given and is not checked against providers().
     */
    fun setDefault(id: String) = prefs.edit().putString(KEY_DEFAULT, id).apply()

    // --- per-role decomposed routing -------------------------------------

    fun routing(): Map<AgentRole, String> {
        val raw = prefs.getString(KEY_ROUTING, null) ?: return emptyMap()
        return runCatching {
            val o = JSONObject(raw)
            val out = LinkedHashMap<AgentRole, String>()
            // Walking the enum drops stored role names that no longer exist and keeps the map in
            // enum order.
            for (role in AgentRole.values()) {
                val id = o.optString(role.name, "")
                if (id.isNotBlank()) out[role] = id
            }
            out
        }.getOrElse { emptyMap() }
    }

    /** Resolve the provider for a role, falling back to the default. */
    fun roleProviderId(role: AgentRole): String {
        val routed = routing()[role]
        // A route to a deleted or unknown provider falls back to the default.
        return if (routed != null && provider(routed) != null) routed else defaultId()
    }

    fun saveRouting(routing: Map<AgentRole, String>) {
        val o = JSONObject()
        // Blank ids are skipped, so mapping a role to "" clears its route. The whole map is
        // replaced, not merged.
        routing.forEach { (r, id) -> if (id.isNotBlank()) o.put(r.name, id) }
        prefs.edit().putString(KEY_ROUTING, o.toString()).apply()
    }

    /**
     * Mirror the legacy [AiConfig] into the `default` provider, keeping that
     * provider's name, kind and vision model.
     */
    fun syncLegacy(config: AiConfig) {
        val existing = providers().firstOrNull { it.id == LEGACY_ID }
        save(
            ProviderConfig(
                id = LEGACY_ID,
                name = existing?.name?.ifBlank { "Default" } ?: "Default",
                kind = existing?.kind ?: ProviderKind.OPENAI_COMPATIBLE,
                baseUrl = config.baseUrl,
                model = config.model,
                apiKey = config.apiKey.ifBlank { vault.get(LEGACY_ID) },
                visionModel = existing?.visionModel ?: "",
                temperature = config.temperature,
                maxToolRounds = config.maxToolRounds,
            ),
        )
        if (defaultId().isBlank()) setDefault(LEGACY_ID)
    }

    // --- internals --------------------------------------------------------

    /** Wrap the legacy single-provider BuddyPrefs as one "default" provider. */
    private fun migrateLegacy(): List<ProviderConfig> {
        val ai = BuddyPrefs.get(appContext).aiConfig
        // A blank legacy key reuses any vault value, so the put below never clears it.
        val key = if (ai.apiKey.isNotBlank()) ai.apiKey else vault.get(LEGACY_ID)
        vault.put(LEGACY_ID, key)
        return listOf(
            ProviderConfig(
                id = LEGACY_ID,
                name = "Default",
                kind = ProviderKind.OPENAI_COMPATIBLE,
                baseUrl = ai.baseUrl,
                model = ai.model,
                apiKey = key,
                visionModel = "",
                temperature = ai.temperature,
                maxToolRounds = ai.maxToolRounds,
            ),
        )
    }

    private fun writeProviders(list: List<ProviderConfig>) {
        val arr = JSONArray()
        list.forEach { cfg ->
            // The key goes to the vault; the stored JSON carries an empty key.
            vault.put(cfg.id, cfg.apiKey)
            arr.put(cfg.copy(apiKey = "").toJson())
        }
        prefs.edit().putString(KEY_PROVIDERS, arr.toString()).apply()
    }

    companion object {
        private const val KEY_PROVIDERS = "providers"
        private const val KEY_DEFAULT = "default_provider"
        private const val KEY_ROUTING = "role_routing"
        const val LEGACY_ID = "default"
    }
}
