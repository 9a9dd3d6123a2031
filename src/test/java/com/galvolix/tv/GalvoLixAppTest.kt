package com.galvolix.tv

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Runs the app against stubs/server.py on localhost:8765. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalvoLixAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnLoginForm() {
        rule.onNodeWithText("Seu cinema em casa").assertIsDisplayed()
        rule.onNodeWithText("Entrar com código").assertIsNotEnabled()
    }
}
