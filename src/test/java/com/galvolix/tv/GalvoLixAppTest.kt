/*
 * Robolectric UI tests that launch MainActivity and drive it through Compose semantics, with
 * network calls going to the local stub. start can seed LocalStore with an account and catalog so
 * the app opens signed in. Every scenario it launches is recorded and closed after the test. Nodes
 * are found by substring, and waitFor polls because sign-in and loading run in background
 * coroutines.
 */
package com.galvolix.tv

import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the app against stubs/server.py on localhost:8765. */
@RunWith(RobolectricTestRunner::class)
class GalvoLixAppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val store = LocalStore(ApplicationProvider.getApplicationContext<Context>())
    private val demo = Access("http://localhost:8765", "demo", "demo123")

    /**
     * With an access, its catalog is saved before launch, by default fetched live from the stub. A
     * lambda such as { emptyList() } seeds without that fetch. access!! runs only inside the
     * default lambda, which is called only when access is non-null.
     */
    private fun start(access: Access? = null, catalog: () -> List<CatalogItem> = { loadCatalog(access!!) }): ActivityScenario<MainActivity> {
        if (access != null) store.save(access, catalog())
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    @After fun close() { scenarios.forEach { it.close() }; rule.waitForIdle() }
    private fun node(text: String) = rule.onNodeWithText(text, substring = true)
    private fun click(text: String) = node(text).performClick()
    private fun type(label: String, text: String) = node(label).performTextInput(text)
    /**
     * Polls the semantics tree until some node contains the text, failing after 10000 ms.
     */
    private fun waitFor(text: String) = rule.waitUntil(10000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Fills the Xtream form with the demo server and user plus the given password, then submits.
     */
    private fun xtream(password: String) {
        click("Xtream"); type("Servidor", demo.server); type("Usuário", "demo"); type("Senha", password); click("Conectar Xtream")
    }

    @Test fun startsOnLoginForm() {
        start()
        node("Seu cinema em casa").assertIsDisplayed()
        node("Entrar com código").assertIsNotEnabled()
    }

    @Test fun xtreamSignInSavesAccountAndCatalog() {
        start()
        xtream("demo123")
        waitFor("Jornal 24h · Notícias")
        assertEquals(demo, store.access())
        assertEquals(5, store.catalog().size)
        assertTrue(store.lastCatalogUpdate(demo) > 0)
    }

    @Test fun m3uSignInParsesList() {
        start()
        click("M3U"); type("Link da lista M3U", "http://localhost:8765/lista.m3u"); click("Abrir lista M3U")
        waitFor("Cine Clássicos · Filmes")
        assertEquals("http://localhost:8765/live/demo/demo123/104.ts", store.catalog()[0].url)
    }

    @Test fun pairingCodeSignsInAnotherDevice() {
        val code = start(demo).use {
            click("⚙"); click("Conectar telefone")
            waitFor("Digite no outro aparelho: ")
            // The code is the last 10 characters of the dialog text.
            node("Digite no outro aparelho: ").fetchSemanticsNode().config[SemanticsProperties.Text][0].text.takeLast(10)
        }
        // commit clears preferences synchronously, so the next launch starts signed out.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("galvolix", 0).edit().clear().commit()
        start()
        type("Código de 10 dígitos", code); click("Entrar com código")
        waitFor("Cine Clássicos")
        assertEquals(demo, store.access())
    }

    @Test fun signInErrorsShowAMessage() {
        start()
        // An unknown code takes the 404 branch of pairedAccess, and the store must stay empty
        // after both failures.
        type("Código de 10 dígitos", "0000000000"); click("Entrar com código")
        waitFor("Código não encontrado")
        xtream("errada")
        waitFor("Usuário ou senha inválidos")
        assertNull(store.access())
    }

    @Test fun homeGamesOpenTheirChannel() {
        start(demo)
        waitFor("Flamengo x Palmeiras")
        node("Final da Copa Regional").assertDoesNotExist()
        click("Flamengo x Palmeiras")
        // Opening a game shows its channel's details, checked here by the group text.
        node("Esportes").assertExists()
        click("<  Voltar")
        click("Ver todos")
        node("16:00  Flamengo x Palmeiras · Esporte Total").assertExists()
    }

    @Test fun noGamesWithoutTheirChannels() {
        start(demo) { emptyList() }
        waitFor("Nenhum jogo listado para hoje.")
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun liveSearchFiltersAndDoneEndsEditing() {
        start(demo)
        click("TV ao vivo")
        val field = node("Pesquisar no catalogo")
        // The field is focused and pressed, then typed text narrows the list. After the IME action
        // the field must keep focus but no longer offer SetText.
        field.requestFocus().performKeyInput { pressKey(Key.DirectionCenter) }
        field.performTextInput("cine")
        node("Cine Clássicos").assertExists()
        node("Jornal 24h").assertDoesNotExist()
        field.performImeAction()
        field.assertIsFocused().assert(SemanticsMatcher.keyNotDefined(SemanticsActions.SetText))
    }

    @Test fun detailsPlayAndPlayerKeys() {
        val scenario = start(demo)
        click("Jornal 24h · Notícias")
        click("Assistir")
        // Waits for idle, then sends an ACTION_DOWN straight to the activity for its playback
        // handler.
        fun key(code: Int) = rule.waitForIdle().also { scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) } }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        node("Jornal 24h · Pausado").assertExists()
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        node("Pausado").assertDoesNotExist()
        key(KeyEvent.KEYCODE_BACK)
        click("<  Voltar")
        node("Jogos de hoje").assertExists()
        // The handler must be cleared once the player leaves composition.
        scenario.onActivity { assertNull(it.playbackKeyHandler) }
    }

    @Test fun settingsMenuRefreshesAndDiagnoses() {
        start(demo)
        click("⚙")
        node("Horário: ").assertExists()
        node("Salvo em ").assertExists()
        click("Atualizar catálogo")
        waitFor("Catálogo atualizado: 5 canais")
        click("Diagnosticar conexão")
        waitFor("Primeiro canal: transmitindo")
        node("Rede: conectada").assertExists()
        node("Conta: 5 canais").assertExists()
        click("Conta local")
        click("← Voltar")
        node("Jogos de hoje").assertExists()
    }

    @Test fun diagnosticsReportAServerThatIsDown() {
        // Port 1 refuses connections, and the empty seeded catalog makes the first-channel check
        // fail.
        start(Access("http://localhost:1", "demo", "demo123")) { emptyList() }
        click("⚙"); click("Diagnosticar conexão")
        waitFor("Primeiro canal: catálogo vazio")
        node("Servidor: Connection refused").assertExists()
    }

    @Test fun profilesAndParentalControl() {
        start(demo)
        click("⚙"); click("Perfis e controles")
        type("Nome do perfil", "Ana"); click("Adicionar")
        rule.onAllNodesWithText("Ana")[0].performClick()
        // Once selected, the new profile appears in both the list and the header.
        rule.onAllNodesWithText("Ana").assertCountEquals(2)
        // The parental switch is the only toggleable node here.
        rule.onNode(isToggleable()).performClick()
        click("Início")
        node("Noite Privê").assertDoesNotExist()
        assertEquals(listOf("Principal", "Ana"), store.profiles(demo))
        assertTrue(store.parental)
    }
}
