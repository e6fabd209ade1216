/*
 * Defines two private composables for a client map screen. One is a picker chip that reports a
 * cobrador id through a callback. The other is a tappable card for one ClienteCartera, whose body
 * is drawn by ContenidoFichaMapa. The picker keeps only its own open or closed state; the caller
 * owns the chosen id and passes it back in as elegido.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.models.ClienteCartera

// Chip that shows the chosen cobrador and opens a dropdown to pick one; id 0 means all.
@Composable
private fun SelectorCobrador(cobradores: List<Pair<Int, String>>, elegido: Int, onElegir: (Int) -> Unit) {
    // remember keeps the open flag across recompositions, and both a pick and a dismiss set it
    // back to closed.
    var abierto by remember { mutableStateOf(false) }
    // If elegido matches no pair, the label falls back to the all-cobradores text. For example, 0
    // does this, and so does 7 when the list holds only 3 and 5. With duplicate ids, the first
    // match wins.
    val nombre = cobradores.firstOrNull { it.first == elegido }?.second ?: "Todos los cobradores"
    Box(contentAlignment = Alignment.TopStart) {
        // Any nonzero elegido draws the chip as selected with the ACTIVO container colour, even an
        // id missing from the list.
        FilterChip(
            selected = elegido != 0,
            onClick = { abierto = true },
            label = { Text(nombre, maxLines = 1) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = MaterialTheme.colorScheme.surface,
                selectedContainerColor = ChartPalette.ACTIVO,
            ),
            border = null,
        )
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // This fixed first entry sends 0, so the cobradores list never needs its own "all"
            // entry.
            DropdownMenuItem(
                text = { Text("Todos los cobradores") },
                onClick = { abierto = false; onElegir(0) },
            )
            // Entries follow list order, and each one sets the menu closed before it calls
            // onElegir.
            cobradores.forEach { (id, nombreCobrador) ->
                DropdownMenuItem(
                    text = { Text(nombreCobrador) },
                    onClick = { abierto = false; onElegir(id) },
                )
            }
        }
    }
}

// --- Ficha de cliente del mapa ---

@Composable
private fun FichaMapa(cliente: ClienteCartera, conCobrador: Boolean, onAbrir: () -> Unit) {
    // LocalContext.current can only be read during composition, so the context is captured here
    // and passed down.
    val contexto = androidx.compose.ui.platform.LocalContext.current
    // A tap on the card runs onAbrir, handed over as alRecolar.
    CajitaSuave(modifier = Modifier.fillMaxWidth(), radio = 10, alRecolar = onAbrir) {
        // this is the receiver of CajitaSuave's content lambda, passed on to ContenidoFichaMapa.
        ContenidoFichaMapa(cliente, conCobrador, contexto, this)
    }
}
