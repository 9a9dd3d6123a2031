/*
 * Shows a single-line search field that stays read-only until editingSearch, which the caller
 * holds, is switched on. That way focus can pass over the field without typing starting. A tap, or
 * on non-mobile a center-key release, turns edit mode on. Losing focus on non-mobile, or the IME
 * Done action through finishSearch, ends it. Each text change goes straight to onSearch.
 */
package com.galvolix.tv

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction

@Composable
internal fun ColumnScope.LiveTvSearchField(
    mobile: Boolean,
    search: String,
    onSearch: (String) -> Unit,
    editingSearch: MutableState<Boolean>,
    keyboardWasVisible: MutableState<Boolean>,
    searchFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    modifier: Modifier
) {
    OutlinedTextField(
        value = search,
        onValueChange = onSearch,
        label = { Text("Pesquisar no catalogo") },
        singleLine = true,
        // The field only accepts typing while in edit mode
        readOnly = !editingSearch.value,
        modifier = modifier
            .focusRequester(searchFocus)
            .pointerInput(Unit) {
                // A tap enters edit mode on any device, and it is the only way in that this code
                // offers when mobile is true.
                detectTapGestures { editingSearch.value = true }
            }
            .onPreviewKeyEvent { event ->
                if (mobile || event.type != KeyEventType.KeyUp || event.key != Key.DirectionCenter) return@onPreviewKeyEvent false
                // Only a non-mobile KeyUp of DirectionCenter reaches this line. Returning true
                // consumes it, while KeyDown and other keys pass through.
                editingSearch.value = true
                true
            }
            .onFocusChanged {
                // On non-mobile, leaving the field while editing resets both flags and hides the
                // keyboard, so moving focus away never leaves it open.
                if (!mobile && !it.isFocused && editingSearch.value) {
                    editingSearch.value = false
                    keyboardWasVisible.value = false
                    keyboard?.hide()
                }
            },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {
            finishSearch(keyboard, this@LiveTvSearchField, editingSearch, keyboardWasVisible, searchFocus)
        })
    )
}
