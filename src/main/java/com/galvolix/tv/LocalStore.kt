/*
 * Holds the shared data types, the blocking HTTP helpers that fetch catalogs, games and pairing
 * data, the connection diagnostics, and LocalStore, which saves them. Sign-in builds an Access,
 * and loadCatalog turns it into CatalogItem rows from either an M3U playlist or an Xtream server.
 * LocalStore.save then stores the account and catalog together. The network helpers throw on
 * failure, so callers run them off the main thread and catch; runDiagnostics switches to IO itself
 * and records failures as rows.
 */
package com.galvolix.tv

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal val red = Color(0xFFE53935)
internal val pale = Color(0xFFB8C4D0)

internal enum class Section { HOME, LIVE, GAMES, PROFILES, ACCOUNT }

/** An Xtream account (server, user, password) or, when [m3u] is set, an M3U list. */
internal data class Access(val server: String = "", val user: String = "", val password: String = "", val m3u: String = "") {
    val key get() = "$server|$user|$m3u"
    fun json() = JSONObject().put("server", server).put("user", user).put("password", password).put("m3u", m3u).toString()
}

/**
 * Missing fields become empty strings, so JSON with only m3u gives blank server, user and
 * password.
 */
internal fun access(json: String) = JSONObject(json).run { Access(optString("server"), optString("user"), optString("password"), optString("m3u")) }

internal data class CatalogItem(val name: String, val group: String, val logo: String, val url: String) {
    /**
     * Matches "adult" anywhere in the group, in any case, e.g. "Adultos" counts too.
     */
    val adult get() = group.contains("adult", ignoreCase = true)
}

internal data class GameListing(val title: String, val time: String, val item: CatalogItem)

internal data class DiagnosticResult(val label: String, val detail: String, val ok: Boolean)

/**
 * Sets a 5 s connect and 10 s read timeout. With a body, its UTF-8 bytes are written, which makes
 * HttpURLConnection send a POST. The connection is returned unread.
 */
internal fun open(url: String, post: String? = null) = (URL(url).openConnection() as HttpURLConnection).apply {
    connectTimeout = 5000; readTimeout = 10000
    if (post != null) { doOutput = true; outputStream.use { it.write(post.toByteArray()) } }
}

internal fun http(url: String, post: String? = null): String = open(url, post).run {
    // Any code but 200, other 2xx codes included, throws IOException such as "HTTP 500".
    if (responseCode != 200) throw IOException("HTTP $responseCode")
    inputStream.bufferedReader().use { it.readText() }
}

private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

/**
 * User and password are URL-encoded; server is used as given, and action is appended as raw query
 * text, e.g. "&action=get_live_streams".
 */
private fun xtream(a: Access, action: String = "") = "${a.server}/player_api.php?username=${enc(a.user)}&password=${enc(a.password)}$action"

/** Loads the account's channels; an Xtream account must pass player_api.php's check first. */
internal fun loadCatalog(a: Access): List<CatalogItem> {
    // A non-empty m3u wins over any server fields.
    if (a.m3u.isNotEmpty()) {
        val items = Regex("#EXTINF:[^\\n]*?,(.*)\\n\\s*(\\S+)").findAll(http(a.m3u)).map {
            // Attributes come from the #EXTINF line only; a missing attribute gives an empty
            // string.
            val info = it.value.lineSequence().first()
            fun attr(n: String) = Regex("$n=\"([^\"]*)\"").find(info)?.groupValues?.get(1) ?: ""
            CatalogItem(it.groupValues[1].trim(), attr("group-title"), attr("tvg-logo"), it.groupValues[2])
        }.toList()
        // A playlist with no matching entries throws IllegalStateException instead of yielding an
        // empty catalog.
        return items.ifEmpty { error("Lista M3U sem canais") }
    }
    // Credentials are checked first: user_info.auth must be 1, and a missing user_info fails too.
    if (JSONObject(http(xtream(a))).optJSONObject("user_info")?.optInt("auth") != 1) error("Usuário ou senha inválidos")
    // Maps category_id to category_name; a stream with an unknown id gets an empty group.
    val groups = JSONArray(http(xtream(a, "&action=get_live_categories"))).let { c ->
        (0 until c.length()).associate { c.getJSONObject(it).run { optString("category_id") to optString("category_name") } }
    }
    val streams = JSONArray(http(xtream(a, "&action=get_live_streams")))
    return (0 until streams.length()).map { streams.getJSONObject(it) }.map {
        CatalogItem(it.optString("name"), groups[it.optString("category_id")] ?: "", it.optString("stream_icon"),
            "${a.server}/live/${a.user}/${a.password}/${it.optString("stream_id")}.ts")
    }
}

/**
 * A 404 becomes "Código não encontrado"; otherwise the body is parsed as Access JSON.
 * HttpURLConnection throws when reading the body of other error statuses.
 */
internal fun pairedAccess(base: String, code: String) = open("$base/pair/$code").run {
    if (responseCode == 404) error("Código não encontrado")
    access(inputStream.bufferedReader().use { it.readText() })
}

/**
 * Posts the full account JSON, password included, and returns the service's code field; getString
 * throws if that field is absent.
 */
internal fun publishPairing(base: String, a: Access) = JSONObject(http("$base/pair", a.json())).getString("code")

/**
 * Keeps a listing only if its channel equals a catalog name ignoring case, taking the first such
 * item; with an empty catalog every listing is dropped.
 */
internal fun loadGames(base: String, date: String, catalog: List<CatalogItem>): List<GameListing> {
    val games = JSONArray(http("$base/games?date=$date"))
    return (0 until games.length()).map { games.getJSONObject(it) }.mapNotNull { g ->
        catalog.firstOrNull { it.name.equals(g.optString("channel"), true) }?.let { GameListing(g.optString("title"), g.optString("time"), it) }
    }
}

/**
 * Appends one row per check, in a fixed order: network, server, account, first channel. A check
 * that throws becomes a failed row with the exception message, so later checks still run. finally
 * resets diagnosing, even on cancellation.
 */
internal suspend fun runDiagnostics(
    context: Context, access: Access, catalog: List<CatalogItem>,
    diagnostics: MutableState<List<DiagnosticResult>>, diagnosing: MutableState<Boolean>
) = try {
    fun row(label: String, check: () -> String) {
        diagnostics.value += runCatching { DiagnosticResult(label, check(), true) }
            .getOrElse { DiagnosticResult(label, it.message ?: it.toString(), false) }
    }
    withContext(Dispatchers.IO) {
        row("Rede") {
            val network = context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo
            if (network?.isConnected == true) "conectada" else error("sem rede")
        }
        // Probes the M3U link if set, else the server root. Any response code counts as a pass,
        // while a refused connection becomes a failed row.
        row("Servidor") { "respondeu HTTP ${open(access.m3u.ifEmpty { access.server }).responseCode}" }
        row("Conta") { "${loadCatalog(access).size} canais" }
        // Uses the first stored catalog entry, not a fresh load; an empty catalog fails with
        // "catálogo vazio".
        row("Primeiro canal") { http(catalog.firstOrNull()?.url ?: error("catálogo vazio")).let { "transmitindo" } }
    }
} finally {
    diagnosing.value = false
}

/** Keeps account, catalog, profiles and settings in SharedPreferences. */
internal class LocalStore(context: Context) {
    /**
     * Account and catalog each have a single slot, while update times and profiles are keyed by
     * Access.key.
     */
    private val prefs = context.getSharedPreferences("galvolix", Context.MODE_PRIVATE)

    fun access() = prefs.getString("access", null)?.let(::access)

    /**
     * Rows are [name, group, logo, url] arrays, read by index in the order save writes them;
     * nothing stored gives an empty list.
     */
    fun catalog() = JSONArray(prefs.getString("catalog", "[]")).let { c ->
        (0 until c.length()).map { c.getJSONArray(it).run { CatalogItem(getString(0), getString(1), getString(2), getString(3)) } }
    }

    /**
     * Account, catalog and update time go through one editor and are applied asynchronously.
     */
    fun save(access: Access, catalog: List<CatalogItem>) = prefs.edit().putString("access", access.json())
        .putString("catalog", JSONArray(catalog.map { JSONArray(listOf(it.name, it.group, it.logo, it.url)) }).toString())
        .putLong("updated:" + access.key, System.currentTimeMillis()).apply()

    /**
     * 0 when this account has never been saved.
     */
    fun lastCatalogUpdate(access: Access) = prefs.getLong("updated:" + access.key, 0)

    /**
     * Names are joined with newlines, so a name that contains one comes back as several. With
     * nothing stored, the list is just "Principal".
     */
    fun profiles(access: Access) = prefs.getString("profiles:" + access.key, null)?.split("\n") ?: listOf("Principal")

    fun saveProfiles(access: Access, profiles: List<String>) = prefs.edit().putString("profiles:" + access.key, profiles.joinToString("\n")).apply()

    /**
     * One active profile for the app, not per account; an empty string means none was chosen.
     */
    var activeProfile: String
        get() = prefs.getString("profile", "") ?: ""
        set(value) = prefs.edit().putString("profile", value).apply()

    var parental: Boolean
        get() = prefs.getBoolean("parental", false)
        set(value) = prefs.edit().putBoolean("parental", value).apply()
}
