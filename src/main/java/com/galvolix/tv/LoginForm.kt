/*
 * Renders a sign-in panel whose tab row switches between three login modes, each with its own
 * input fields and submit button. Every field value and the selected mode live in state objects
 * owned by the caller, so text typed in one mode is kept when switching away and back. Buttons
 * only hand the current raw values to the matching callback; the caller drives `busy` and
 * `message` to show progress and results.
 */
package com.galvolix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The sign-in panel — code / Xtream / M3U login modes. When [onBack] is set,
 * a back button is shown above the form.
 */
@Composable
internal fun LoginForm(
    mode: MutableIntState,
    code: MutableState<String>,
    server: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
    m3u: MutableState<String>,
    busy: Boolean,
    message: String,
    onCode: (String) -> Unit,
    onXtream: (String, String, String) -> Unit,
    onM3u: (String) -> Unit,
    formModifier: Modifier,
    onBack: (() -> Unit)? = null,
) = Column(
    formModifier
        .sceneReveal(delayMillis = 70)
        .background(Color(0xE00C1826), RoundedCornerShape(18.dp))
        .border(1.dp, red.copy(alpha = 0.65f), RoundedCornerShape(18.dp))
        .padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    Brand()
    // The back button is only composed when the caller supplies a handler, so omitting it removes
    // the button rather than leaving an inert one.
    if (onBack != null) {
        TextButton(onClick = onBack) { Text("← Voltar") }
    }
    Text(
        "Seu cinema em casa",
        color = pale,
        fontSize = 13.sp,
    )
    // Each tab writes its list index into `mode`, so the order of these labels must match the
    // branch numbers in the `when` below.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("Código", "Xtream", "M3U").forEachIndexed { i, label ->
            TextButton(onClick = { mode.intValue = i }) {
                Text(label, color = if (mode.intValue == i) red else pale)
            }
        }
    }
    // Only 0 and 1 are matched explicitly, so any other value, including the 2 set by the third
    // tab, shows the M3U fields.
    when (mode.intValue) {
        0 -> {
            OutlinedTextField(
                value = code.value,
                // Keep digits only, capped at the 10-digit code length
                onValueChange = { code.value = it.filter { c -> c.isDigit() }.take(10) },
                label = { Text("Código de 10 dígitos") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Because input is filtered to digits, a length of 10 means exactly ten digits;
            // "12345" leaves the button disabled.
            Button(onClick = { onCode(code.value) },
                enabled = !busy && code.value.length == 10,
                modifier = Modifier.fillMaxWidth()) { Text("Entrar com código") }
        }
        1 -> {
            OutlinedTextField(server.value, { server.value = it },
                label = { Text("Servidor (http://host:port)") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(user.value, { user.value = it },
                label = { Text("Usuário") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(password.value, { password.value = it },
                label = { Text("Senha") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Blank checks reject fields holding only spaces, but the values are passed on
            // untrimmed.
            Button(onClick = { onXtream(server.value, user.value, password.value) },
                enabled = !busy && server.value.isNotBlank() && user.value.isNotBlank()
                    && password.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth()) { Text("Conectar Xtream") }
        }
        else -> {
            OutlinedTextField(m3u.value, { m3u.value = it },
                label = { Text("Link da lista M3U") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(onClick = { onM3u(m3u.value) },
                enabled = !busy && m3u.value.startsWith("http"),
                modifier = Modifier.fillMaxWidth()) { Text("Abrir lista M3U") }
        }
    }
    // While `busy` is true every submit button above is also disabled, preventing a second
    // submission during the pending one.
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    // A blank message composes no text, so the caller clears feedback by passing an empty or
    // whitespace string.
    if (message.isNotBlank())
        Text(message, color = Color(0xFFFF9CA5), fontSize = 13.sp)
}
