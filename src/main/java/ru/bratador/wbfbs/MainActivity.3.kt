package ru.bratador.wbfbs

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Card content of the main screen: the order title, the seller name and,
// when a saved file exists, a share button.
@Composable
private fun ColumnScope.MainScreenCardContent(store: AppStore, draft: WbDraft, context: Context) {
    // SpaceBetween pushes the share button to the far edge. Top alignment keeps it level with the
    // title when the seller line adds height.
    Row(
        Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            Text("Задание ${draft.orderId}", fontWeight = FontWeight.Bold)
            Text(store.sellerName(draft.sellerId), color = Color.Gray)
        }
        // The lookup runs again on every recomposition because it is not remembered. A null result
        // hides the share button entirely.
        val file = store.shareSaved(draft)
        if (file != null) {
            // The click handler shares the file found during this composition.
            IconButton(onClick = { shareFile(context, file) }) { Icon(Icons.Default.Share, contentDescription = null) }
        }
    }
}
