/*
 * Keeps the entered code in local state, shows a prompt chosen by the scan mode, and passes the
 * text to onCode exactly as entered, spaces included. Either the keyboard Done action or the apply
 * button can send it. The close button only calls onBack. The screen never clears the field or
 * closes itself after onCode, so what follows is up to the caller.
 */
package ru.bratador.wbfbs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * Full-screen code entry. There is no camera: the code is typed, or sent by a keyboard-wedge
 * scanner, whose Enter applies it like the button. The two fixed button labels come from
 * ScannerViewContent.
 */
@Composable
fun ScannerView(mode: ScanMode, onCode: (String) -> Unit, onBack: () -> Unit) {
    // Keyed on mode, so switching between product and DataMatrix entry starts from an empty field
    // instead of carrying the previous code over. Plain remember also means the text is lost if
    // the activity is recreated.
    var code by remember(mode) { mutableStateOf("") }
    // The when is an expression, so a new ScanMode value will not compile until it gets a prompt
    // here.
    val hint = when (mode) {
        ScanMode.PRODUCT -> "Отсканируйте штрихкод товара"
        ScanMode.DATA_MATRIX -> "Отсканируйте DataMatrix (КИЗ) с упаковки"
    }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(hint, style = MaterialTheme.typography.headlineSmall)
            // Done calls onCode only for non-blank text, which matches the button's enabled state,
            // so an Enter from a wedge scanner on an empty field does nothing.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text(hint) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (code.isNotBlank()) onCode(code) })
            )
            Button(
                onClick = { onCode(code) },
                enabled = code.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                content = ScannerViewContent.applyCodeLabel
            )
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth(),
                content = ScannerViewContent.closeLabel
            )
        }
    }
}
