package ru.bratador.wbfbs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel

private val WbPurple = Color(0xFFCB11AB)

// Root screen: picks between the welcome screen and the working content, with the demo banner on top.
@Composable
fun WbApp(store: AppStore = viewModel()) {
    // The whole screen is rebuilt when the demo mode or demo session changes.
    key(store.isDemo, store.demoSession) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The banner is told whether completed() has any entries, and its connection action
            // goes to connectionOpened(), the same as on the welcome screen.
            if (store.isDemo) DemoBanner(store.completed().isNotEmpty(), { store.resetDemo() }, { store.connectionOpened() })
            // weight(1f) lets the banner keep its own height while this box fills the space left
            // below it.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (store.shouldShowWelcome) {
                    DemoWelcome("WB FBS Сборщик", store.canChangeMode, { store.startDemo() }, { store.connectionOpened() })
                    // Dismissing only clears showConnection, which removes the dialog.
                    if (store.showConnection) AddCabinetDialog(store) { store.showConnection = false }
                    // OK and outside dismissal both set message to null, which removes the dialog.
                    store.message?.let { message ->
                        AlertDialog(onDismissRequest = { store.message = null }, confirmButton = { TextButton(onClick = { store.message = null }) { Text("OK") } }, title = { Text("Сообщение") }, text = { Text(message) })
                    }
                } else {
                    WbContent(store)
                }
            }
        }
    }
}
