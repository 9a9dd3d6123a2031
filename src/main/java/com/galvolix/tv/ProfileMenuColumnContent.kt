/*
 * Builds the body of a settings dropdown: a header with the current time, menu entries that pass
 * control to caller callbacks, a catalog refresh entry with its status, and a connection
 * diagnostics section. Most UI state lives in MutableState holders passed in by the caller, so
 * writes made here are seen by the caller's composition. Examples are closing the menu, resetting
 * the pairing fields and starting diagnostics. The diagnostics entry sets the running flag and
 * clears earlier results before launching runDiagnostics in the given scope, which gets the same
 * holders to fill in.
 */
package com.galvolix.tv

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The plain values (refreshing, refreshMessage, catalog) are read only as they were when this
 * instance was built, so showing newer values needs a new instance, while the MutableState fields
 * always give their current value.
 */
internal class ProfileMenuColumnContent(
    private val onProfiles: () -> Unit,
    private val onAccess: () -> Unit,
    private val refreshing: Boolean,
    private val onRefresh: () -> Unit,
    private val refreshMessage: String,
    private val store: LocalStore,
    private val access: Access,
    private val scope: CoroutineScope,
    private val context: Context,
    private val catalog: List<CatalogItem>,
    private val time: MutableState<String>,
    private val expanded: MutableState<Boolean>,
    private val showPairing: MutableState<Boolean>,
    private val pairingMessage: MutableState<String>,
    private val pairingCode: MutableState<String>,
    private val diagnosing: MutableState<Boolean>,
    private val diagnostics: MutableState<List<DiagnosticResult>>,
) {
    @Composable
    operator fun invoke(dropdownScope: ColumnScope) {
        Column {
            Text("Configurações", Modifier.padding(14.dp), color = Color.White, fontWeight = FontWeight.Bold)
            Text("Horário: ${time.value}", Modifier.padding(horizontal = 14.dp), color = pale)
            DropdownMenuItem(text = { Text("Perfis e controles") }, onClick = { expanded.value = false; onProfiles() })
            DropdownMenuItem(text = { Text("Conta local") }, onClick = { expanded.value = false; onAccess() })
            // Unlike the other entries, this leaves the menu open so the progress bar and message
            // below stay visible, and it is disabled while a refresh runs so a second one cannot
            // start.
            DropdownMenuItem(text = { Text("Atualizar catálogo") }, onClick = { onRefresh() }, enabled = !refreshing)
            // The pairing message and code are blanked so that values from an earlier pairing
            // attempt do not show when the dialog opens again.
            DropdownMenuItem(text = { Text("Conectar telefone") }, onClick = {
                expanded.value = false; showPairing.value = true; pairingMessage.value = ""; pairingCode.value = ""
            })
            if (refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (refreshMessage.isNotBlank()) Text(refreshMessage, Modifier.padding(horizontal = 14.dp), color = pale)
            // The value is used as epoch milliseconds, and the line is hidden when it is zero or
            // negative, so a stored time is shown as, for example, "05/03 14:07".
            val saved = store.lastCatalogUpdate(access)
            if (saved > 0) Text(
                "Salvo em ${java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.getDefault()).format(java.util.Date(saved))}",
                Modifier.padding(horizontal = 14.dp), color = pale, fontSize = 11.sp
            )
            HorizontalDivider()
            DropdownMenuItem(text = {
                if (diagnosing.value) Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)); Text("Conferindo conexão...") }
                else Text("Diagnosticar conexão")
            }, onClick = {
                diagnosing.value = true; diagnostics.value = emptyList()
                scope.launch { runDiagnostics(context, access, catalog, diagnostics, diagnosing) }
            }, enabled = !diagnosing.value)
            if (diagnosing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The note stays while results remain after the run ends, and is hidden only once the
            // result list is empty.
            if (diagnosing.value || diagnostics.value.isNotEmpty()) {
                Text("Teste feito neste aparelho e nesta rede", Modifier.padding(horizontal = 14.dp, vertical = 4.dp), color = pale, fontSize = 12.sp)
            }
            // Each result row is drawn green when ok and red otherwise, as "label: detail".
            diagnostics.value.forEach { row ->
                Text("${row.label}: ${row.detail}", Modifier.padding(horizontal = 14.dp, vertical = 3.dp), color = Color(if (row.ok) 0xFF9FE2B1 else 0xFFFF9CA5), fontSize = 12.sp)
            }
        }
    }
}
