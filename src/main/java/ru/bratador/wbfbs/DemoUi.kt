/*
 * Renders the demo-mode screens in Compose: a welcome page offering either a demo run or shop
 * connection, a banner shown over demo content, and a full-screen preview of a sample label PNG.
 * Apart from the bitmap cached in the preview, they keep no state of their own, and every action
 * goes out through callbacks, so navigation and the demo's completed flag belong to the caller.
 * Button captions are passed in as DemoUiContent slots rather than inline text.
 */
package ru.bratador.wbfbs

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Both buttons read the single enabled flag, so the caller turns try and connect on or off
 * together; only the title is supplied, while the explanatory lines are fixed text.
 */
@Composable
fun DemoWelcome(
    title: String,
    enabled: Boolean,
    onTry: () -> Unit,
    onConnect: () -> Unit
) {
    Surface(Modifier.fillMaxSize()) {
        // safeDrawingPadding is applied before the 24 dp padding, so the margin is added inside
        // the area already clear of system bars and cutouts, and Center arrangement centres the
        // group vertically.
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(20.dp))
            Text("Сначала попробуйте сборку на учебных заказах. Ключ и камера не нужны.")
            Spacer(Modifier.height(24.dp))
            Button(onClick = onTry, modifier = Modifier.fillMaxWidth(), enabled = enabled, content = DemoUiContent.tryDemoLabel)
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onConnect, modifier = Modifier.fillMaxWidth(), enabled = enabled, content = DemoUiContent.connectShopLabel)
            Spacer(Modifier.height(16.dp))
            Text("14 бесплатных дней начнутся после подключения магазина.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The colored Surface wraps a Column that has statusBarsPadding, so the secondaryContainer
 * background extends under the status bar while the text and buttons start below it.
 */
@Composable
fun DemoBanner(
    completed: Boolean,
    onReset: () -> Unit,
    onConnect: () -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        Column(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 4.dp)
        ) {
            Text(
                "Демонстрация — учебные данные",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold
            )
            // The completion line shows only when completed is true; the restart and connect
            // buttons stay visible in both states.
            if (completed) {
                Text(
                    "Готово! Подключите магазин — начнутся 14 бесплатных дней.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onReset, content = DemoUiContent.restartLabel)
                TextButton(onClick = onConnect, content = DemoUiContent.bannerConnectLabel)
            }
        }
    }
}

@Composable
fun DemoPngPreview(file: File, onBack: () -> Unit, onShare: () -> Unit) {
    // The decode is keyed on the absolute path, so recompositions reuse the same bitmap and a new
    // decode happens only for a different path; rewriting the file at the same path does not
    // trigger a redecode.
    val bitmap = remember(file.absolutePath) { BitmapFactory.decodeFile(file.absolutePath) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Образец этикетки", style = MaterialTheme.typography.headlineSmall)
        // weight(1f) gives the image all height left over after the title and buttons, which keeps
        // the share and back buttons on screen whatever the bitmap's size.
        Image(
            bitmap = bitmap!!.asImageBitmap(),
            contentDescription = "ОБРАЗЕЦ — не для отгрузки",
            modifier = Modifier.fillMaxWidth().weight(1f)
        )
        Button(onClick = onShare, modifier = Modifier.fillMaxWidth(), content = DemoUiContent.shareSampleLabel)
        TextButton(onClick = onBack, content = DemoUiContent.backToOrdersLabel)
    }
}
