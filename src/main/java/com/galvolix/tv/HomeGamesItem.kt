/*
 * Renders a games-of-today block inside a lazy list item. A header row holds a title and a button
 * that asks the caller to show Section.GAMES. Below it comes either a status message or a rail of
 * the listings that opens items through onOpen.
 */
package com.galvolix.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.HomeGamesItem(
    homeGames: List<GameListing>,
    loadingGames: Boolean,
    onSection: (Section) -> Unit,
    onOpen: (CatalogItem) -> Unit
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("Jogos de hoje", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The weighted spacer takes all the leftover width, so the see-all button sits at the
        // right edge even with Arrangement.Start.
        Spacer(Modifier.weight(1f))
        TextButton(onClick = { onSection(Section.GAMES) }) { Text("Ver todos") }
    }
    // For an empty list, loadingGames picks the message: true shows the loading text and false
    // shows the no-games text. The caller therefore has to clear the flag once fetching ends.
    if (homeGames.isEmpty()) {
        Text(if (loadingGames) "Carregando jogos de hoje..." else "Nenhum jogo listado para hoje.", color = pale)
    } else {
        // The rail gets the listings and the open callback, running inside a full-width
        // BoxWithConstraints scope.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            HomeGamesRail(homeGames, onOpen)
        }
    }
}
