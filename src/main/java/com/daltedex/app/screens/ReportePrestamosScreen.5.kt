/*
 * Builds a Compose header row: a caller-given label that stretches across the free width, then
 * three fixed short labels, all in the same small, muted text style.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Draws the header row of a group, with its label and the totals columns.
@Composable
private fun CabeceraGrupo(primera: String) {
    // Top alignment keeps the first lines of all labels level if the first label wraps onto more
    // lines than the fixed ones.
    Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.Top) {
        // weight(1f) gives this label all the width the three fixed labels leave over, so it
        // pushes them to the right edge.
        Text(
            primera, Modifier.weight(1f),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Fixed labels take only their natural width and are spaced only by start padding: 6 dp
        // before this one and 10 dp before each of the next two.
        Text(
            "Total", Modifier.padding(start = 6.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            "Nuevos", Modifier.padding(start = 10.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // This is the last label and has no end padding, so it sits flush against the row's right
        // edge.
        Text(
            "Recur.", Modifier.padding(start = 10.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
