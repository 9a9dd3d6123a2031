/*
 * Builds the whole TV app in Compose. It shows a sign-in form until an account is stored; after
 * that it shows a player, a channel details page or the sectioned main view, and that order sets
 * which one wins. GalvoLixApp keeps all navigation as local state (section, details, playing) and
 * reads and writes saved data through one LocalStore. Blocking helpers such as loadCatalog run on
 * Dispatchers.IO inside coroutines or effects. A sign-in or catalog refresh replaces catalog in
 * state, which restarts the effect that matches today's games to catalog channels.
 */
package com.galvolix.tv

import android.content.res.Configuration
import android.net.Uri
import android.view.KeyEvent
import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.*
import java.text.SimpleDateFormat
import java.util.*

@Composable
internal fun Brand() = Text("GalvoLix TV", color = red, fontSize = 28.sp, fontWeight = FontWeight.Bold)

/**
 * Fades the element from transparent to opaque over 400 ms, starting after delayMillis. The
 * Animatable and LaunchedEffect(Unit) belong to this composed call site, so the fade runs once
 * when the element enters composition, not on each recomposition.
 */
internal fun Modifier.sceneReveal(delayMillis: Int) = composed {
    val alpha = remember { Animatable(0f) }
    LaunchedEffect(Unit) { alpha.animateTo(1f, tween(400, delayMillis)) }
    graphicsLayer { this.alpha = alpha.value }
}

/**
 * Ends search editing in a set order. Both flags are cleared first, then the soft keyboard is
 * hidden (a null controller skips that). Focus is requested back on the search field last, so the
 * field keeps focus once editing stops.
 */
internal fun finishSearch(
    keyboard: SoftwareKeyboardController?, scope: ColumnScope, editingSearch: MutableState<Boolean>,
    keyboardWasVisible: MutableState<Boolean>, searchFocus: FocusRequester
) {
    editingSearch.value = false
    keyboardWasVisible.value = false
    keyboard?.hide()
    searchFocus.requestFocus()
}

/**
 * Each card is a third of the enclosing BoxWithConstraints width, and clicking it passes the
 * game's matched channel to onOpen.
 */
@Composable
internal fun BoxWithConstraintsScope.HomeGamesRail(homeGames: List<GameListing>, onOpen: (CatalogItem) -> Unit) =
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(homeGames) { game ->
            Column(Modifier.width(maxWidth / 3).background(Color(0xFF14263A), RoundedCornerShape(12.dp))
                .clickable { onOpen(game.item) }.padding(12.dp)) {
                Text(game.title, color = Color.White, fontWeight = FontWeight.Bold)
                // Time and matched channel, e.g. time "16:00" and channel "Esporte Total" give
                // "16:00 · Esporte Total".
                Text("${game.time} · ${game.item.name}", color = pale)
            }
        }
    }

/**
 * Formats the current time with the device locale, e.g. pattern "HH:mm" gives "16:05". A new
 * formatter is built per call, so the Default and IO threads that call it never share one.
 */
private fun now(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault()).format(Date())

@Composable
fun GalvoLixApp() = MaterialTheme(darkColorScheme(primary = red)) {
    val context = LocalContext.current
    // The host must be MainActivity: the cast throws otherwise, and the player installs its key
    // handler on that activity.
    val activity = context as MainActivity
    // Base URL for every pairing and games request below.
    val base = context.getString(R.string.service_url)
    val store = remember { LocalStore(context) }
    val scope = rememberCoroutineScope()
    // Null means signed out. It is read once from storage and changes only in signIn, after a
    // successful load.
    val access = remember { mutableStateOf(store.access()) }
    var catalog by remember { mutableStateOf(store.catalog()) }
    var section by remember { mutableStateOf(Section.HOME) }
    var details by remember { mutableStateOf<Pair<CatalogItem, Section>?>(null) }
    var playing by remember { mutableStateOf<CatalogItem?>(null) }
    // State handed to LoginForm lives at this level, above the signed-out branch, so typed values
    // stay while the app switches between the signed-out screen and the account section.
    val mode = remember { mutableIntStateOf(0) }
    val fields = List(5) { remember { mutableStateOf("") } }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Runs one sign-in route. On the IO dispatcher, load builds the Access and the catalog is
    // fetched with it. Only if both succeed is the pair saved, put into state, and the view sent
    // to HOME. Any exception leaves the stored account untouched and shows its message, and
    // finally resets busy for both outcomes.
    fun signIn(load: () -> Access) = scope.launch {
        busy = true; message = ""
        try {
            val (a, items) = withContext(Dispatchers.IO) { load().let { it to loadCatalog(it) } }
            store.save(a, items); access.value = a; catalog = items; section = Section.HOME
        } catch (e: Exception) {
            message = "Não foi possível entrar: ${e.message}"
        } finally { busy = false }
    }
    // One form serves the signed-out screen (onBack null) and the account section. Its three
    // callbacks map to a pairing code, an Xtream server with user and password, and an M3U link.
    val login = @Composable { modifier: Modifier, onBack: (() -> Unit)? ->
        LoginForm(mode, fields[0], fields[1], fields[2], fields[3], fields[4], busy, message,
            { code -> signIn { pairedAccess(base, code) } },
            { server, user, password -> signIn { Access(server, user, password) } },
            { url -> signIn { Access(m3u = url) } }, modifier, onBack)
    }
    // Only one screen is drawn per pass: each branch below ends with return@Box, so sign-in, then
    // player, then details take precedence over the main view.
    Box(Modifier.fillMaxSize().background(Color(0xFF07111C)).padding(16.dp)) {
        val account = access.value
        if (account == null) {
            login(Modifier.width(420.dp).align(Alignment.Center), null)
            return@Box
        }
        var parental by remember { mutableStateOf(store.parental) }
        // With parental off every channel is kept. With it on, channels whose group contains
        // "adult" in any case are dropped, e.g. group "Adult Night" disappears.
        val shown = catalog.filter { !parental || !it.adult }
        var homeGames by remember { mutableStateOf(emptyList<GameListing>()) }
        var loadingGames by remember { mutableStateOf(true) }
        // Runs on first composition and again whenever catalog is replaced. Games for today's date
        // are kept only if their channel is in the catalog, and any failure gives an empty list
        // instead of an error.
        LaunchedEffect(catalog) {
            loadingGames = true
            homeGames = try { withContext(Dispatchers.IO) { loadGames(base, now("yyyy-MM-dd"), catalog) } } catch (e: Exception) { emptyList() }
            loadingGames = false
        }
        // Keyed on account, so another account reads its own profile list. A stored active profile
        // wins; otherwise the first profile ("Principal" by default) is used.
        var profiles by remember(account) { mutableStateOf(store.profiles(account)) }
        var active by remember { mutableStateOf(store.activeProfile.ifEmpty { profiles.first() }) }
        // Stores the section the item was opened from, so going back returns there.
        val open = { item: CatalogItem -> details = item to section }
        val item = details
        val play = playing
        if (play != null) {
            var paused by remember { mutableStateOf(false) }
            var video by remember { mutableStateOf<VideoView?>(null) }
            // While a channel plays, the activity passes key events to this handler. Returning
            // true consumes the key on both down and up, but only ACTION_DOWN acts, so one press
            // toggles once. onDispose clears the handler when playback ends.
            DisposableEffect(play) {
                activity.playbackKeyHandler = { e ->
                    val down = e.action == KeyEvent.ACTION_DOWN
                    when (e.keyCode) {
                        // Back clears only playing; details is still set, so the same channel's
                        // details page returns.
                        KeyEvent.KEYCODE_BACK -> { if (down) playing = null; true }
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                            // video stays null until the AndroidView factory has run; until then
                            // only the label changes.
                            if (down) { paused = !paused; video?.run { if (paused) pause() else start() } }; true
                        }
                        else -> false
                    }
                }
                onDispose { activity.playbackKeyHandler = null }
            }
            // The factory runs once per player screen: it sets the channel URL, starts playback
            // and keeps the view for the pause key.
            AndroidView({ VideoView(it).apply { setVideoURI(Uri.parse(play.url)); start(); video = this } }, Modifier.fillMaxSize())
            Text(if (paused) "${play.name} · Pausado" else play.name, color = Color.White)
            return@Box
        }
        if (item != null) {
            val backFocused = remember { mutableStateOf(false) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // item.second is the section the channel was opened from; going back clears
                // details and restores it.
                item { DetailsBackButton({ details = null; section = item.second }, backFocused) }
                item { Text(item.first.name, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
                item { Text(item.first.group, color = pale) }
                item { Button({ playing = item.first }) { Text("Assistir") } }
            }
            return@Box
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val expanded = remember { mutableStateOf(false) }
            val showPairing = remember { mutableStateOf(false) }
            val pairingMessage = remember { mutableStateOf("") }
            val pairingCode = remember { mutableStateOf("") }
            val diagnosing = remember { mutableStateOf(false) }
            val diagnostics = remember { mutableStateOf(emptyList<DiagnosticResult>()) }
            val time = remember { mutableStateOf(now("HH:mm")) }
            var refreshing by remember { mutableStateOf(false) }
            var refreshMessage by remember { mutableStateOf("") }
            // Restarts whenever the menu opens or closes. While the menu is open, the clock label
            // refreshes every second, and the loop stops once expanded turns false.
            LaunchedEffect(expanded.value) {
                withContext(Dispatchers.Default) { while (expanded.value) { time.value = now("HH:mm"); delay(1000) } }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                listOf("Início" to Section.HOME, "TV ao vivo" to Section.LIVE, "Jogos" to Section.GAMES).forEach { (label, s) ->
                    TextButton({ section = s }) { Text(label, color = if (section == s) red else pale) }
                }
                Spacer(Modifier.weight(1f))
                Text(active, color = Color.White)
                Box {
                    TextButton({ expanded.value = true }) { Text("⚙") }
                    DropdownMenu(expanded.value, { expanded.value = false }) {
                        // ProfileMenuColumnContent returns content that is invoked here with the
                        // DropdownMenu's ColumnScope as receiver.
                        ProfileMenuColumnContent({ section = Section.PROFILES }, { section = Section.ACCOUNT }, refreshing, {
                            // Reloads the current account's catalog, saves it with a new timestamp
                            // and replaces catalog, which also reruns the games effect. Success
                            // reports the count, e.g. "Catálogo atualizado: 5 canais"; failure
                            // reports the exception message.
                            refreshing = true; refreshMessage = ""
                            scope.launch {
                                refreshMessage = try {
                                    val items = withContext(Dispatchers.IO) { loadCatalog(account) }
                                    store.save(account, items); catalog = items
                                    "Catálogo atualizado: ${items.size} canais"
                                } catch (e: Exception) { "Falha ao atualizar: ${e.message}" }
                                refreshing = false
                            }
                        }, refreshMessage, store, account, scope, context, shown, time, expanded, showPairing,
                            pairingMessage, pairingCode, diagnosing, diagnostics)(this)
                    }
                }
            }
            // The code request starts when the dialog text enters composition. A failure message
            // takes precedence over the code, and "Gerando código..." shows until either arrives.
            // Both values are remembered outside the dialog, so they remain after it closes.
            if (showPairing.value) AlertDialog({ showPairing.value = false }, { TextButton({ showPairing.value = false }) { Text("Fechar") } },
                title = { Text("Conectar telefone") },
                text = {
                    LaunchedEffect(Unit) {
                        // Publishes this account to the service and shows the code it returns.
                        try { pairingCode.value = withContext(Dispatchers.IO) { publishPairing(base, account) } }
                        catch (e: Exception) { pairingMessage.value = "Falha ao gerar código: ${e.message}" }
                    }
                    Text(pairingMessage.value.ifEmpty { if (pairingCode.value.isEmpty()) "Gerando código..." else "Digite no outro aparelho: ${pairingCode.value}" })
                })
            when (section) {
                Section.HOME -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The games rail comes first, then every channel that passes the parental
                    // filter.
                    item { HomeGamesItem(homeGames, loadingGames, { section = it }, open) }
                    items(shown) { TextButton({ open(it) }) { Text("${it.name} · ${it.group}", color = Color.White) } }
                }
                Section.GAMES -> LazyColumn {
                    // Matched against the full catalog, so games show whatever the parental
                    // setting, e.g. "16:00  Flamengo x Palmeiras · Esporte Total".
                    items(homeGames) { TextButton({ open(it.item) }) { Text("${it.time}  ${it.title} · ${it.item.name}", color = Color.White) } }
                }
                Section.LIVE -> {
                    // Remembered inside this branch, so the search resets when another section is
                    // shown.
                    var search by remember { mutableStateOf("") }
                    // True on a television UI mode; its negation is LiveTvSearchField's first
                    // argument.
                    val tv = LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
                    LiveTvSearchField(!tv, search, { search = it }, remember { mutableStateOf(false) }, remember { mutableStateOf(false) },
                        remember { FocusRequester() }, LocalSoftwareKeyboardController.current, Modifier.fillMaxWidth())
                    LazyColumn {
                        // Case-insensitive substring match on the name within the
                        // parental-filtered list; an empty search keeps every channel.
                        items(shown.filter { it.name.contains(search, true) }) { TextButton({ open(it) }) { Text(it.name, color = Color.White) } }
                    }
                }
                Section.PROFILES -> {
                    // Selecting a profile updates the header and saves it as the active profile
                    // for the whole app, not per account.
                    profiles.forEach { p ->
                        TextButton({ active = p; store.activeProfile = p }) { Text(p, color = if (p == active) red else pale) }
                    }
                    var name by remember { mutableStateOf("") }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(name, { name = it }, label = { Text("Nome do perfil") }, singleLine = true)
                        // Appends the trimmed name and saves the list for this account. Blank
                        // names keep the button disabled; duplicates are not checked.
                        Button({ profiles = profiles + name.trim(); store.saveProfiles(account, profiles); name = "" }, enabled = name.isNotBlank()) { Text("Adicionar") }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Controle parental", color = Color.White)
                        // Writes through to storage, and shown is recomputed from parental on the
                        // next recomposition.
                        Switch(parental, { parental = it; store.parental = it })
                    }
                }
                // Signing in here replaces the current account through signIn; onBack returns to
                // HOME with nothing changed.
                Section.ACCOUNT -> login(Modifier.width(420.dp)) { section = Section.HOME }
            }
        }
    }
}
