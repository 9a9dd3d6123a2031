/*
 * Draws a text button that calls onBack when clicked and restyles itself from a focus flag that
 * the caller owns.
 */
package com.galvolix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DetailsBackButton(
    onBack: () -> Unit,
    backFocused: MutableState<Boolean>
) {
    // onFocusChanged writes the flag, and the border and background in the same chain read it.
    // When focused, the button gets a 2dp white border and a red fill at 70% alpha. When
    // unfocused, both are transparent and the border width is zero. Because the state comes from
    // outside, the caller can read the focus too.
    TextButton(
        modifier = Modifier
            .onFocusChanged { backFocused.value = it.isFocused }
            .border(if (backFocused.value) 2.dp else 0.dp, if (backFocused.value) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
            .background(if (backFocused.value) red.copy(alpha = .7f) else Color.Transparent, RoundedCornerShape(10.dp)),
        onClick = onBack
    ) { Text("<  Voltar") }
}
