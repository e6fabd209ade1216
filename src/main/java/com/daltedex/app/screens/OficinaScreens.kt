/*
 * Private Compose helpers for form screens: one shows an Ok or Error FormState in a snackbar and
 * then resets it, one shows a yes/no dialog, and one parses typed decimals.
 */
package com.daltedex.app.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.font.FontWeight
import com.daltedex.app.viewmodel.FormState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TableView
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.viewmodel.ExportarViewModel
import com.daltedex.app.components.CajitaSuave

// Shows the form's result message in the snackbar, then clears the form state.
@Composable
private fun AvisoForm(form: FormState, snackbar: SnackbarHostState, limpiar: () -> Unit) {
    // Keyed on form, so a new state restarts the effect and cancels the old one; showSnackbar
    // suspends until the message is dismissed or times out, so limpiar runs only after that.
    LaunchedEffect(form) {
        when (form) {
            is FormState.Ok -> { snackbar.showSnackbar(form.mensaje); limpiar() }
            is FormState.Error -> { snackbar.showSnackbar(form.mensaje); limpiar() }
            else -> {}
        }
    }
}

/**
 * Back, outside tap and Cancelar all call onNo; peligro paints the confirm label in the theme's
 * error color.
 */
@Composable
private fun Confirmar(
    titulo: String, texto: String, boton: String, peligro: Boolean,
    onNo: () -> Unit, onSi: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onNo,
        title = { Text(titulo) },
        text = { Text(texto) },
        confirmButton = {
            TextButton(
                onClick = onSi,
                colors = if (peligro) ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                else ButtonDefaults.textButtonColors()
            ) { Text(boton, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onNo) { Text("Cancelar") } }
    )
}

/** Acepta coma o punto como separador decimal; null si no es un número válido. */
private fun numero(texto: String): Double? =
    texto.replace(",", ".").trim().toDoubleOrNull()

/*
 * Renders an export card that starts report downloads through ExportarViewModel and reflects its
 * state. The `generando` flow holds the key of the export in progress, or null when idle. While it
 * is set, every button is disabled and the matching one shows a spinner. The `aviso` flow carries
 * a message that is shown and then cleared after five seconds through `limpiarAviso`.
 */
// Export card: one button per report, laid out two per row, plus the status message.
@Composable
fun TarjetaExportar(vm: ExportarViewModel, desde: String, hasta: String) {
    // This is null when idle, otherwise the `tipo` key of the running export. It drives both
    // button enablement and which button spins.
    val generando by vm.generando.collectAsState()
    val aviso by vm.aviso.collectAsState()

    CajitaSuave {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.TableView, null, Modifier.size(20.dp),
                tint = ChartPalette.PAGADO
            )
            Text("  Exportar a Excel", fontWeight = FontWeight.Bold)
        }
        Text(
            "Cobranzas usa el rango de fechas de arriba; los demás salen al día de hoy.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(6.dp))
        // The first value of each pair is the key sent to `vm.exportar` and compared with
        // `generando`; the second is only the label. Five entries chunked by two give rows of 2, 2
        // and 1.
        val botones = listOf(
            "pagos" to "Cobranzas",
            "prestamos" to "Préstamos",
            "cuotas" to "Cuotas",
            "morosos" to "Clientes morosos",
            "clientes" to "Clientes"
        )
        botones.chunked(2).forEach { fila ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                fila.forEach { (tipo, etiqueta) ->
                    OutlinedButton(
                        onClick = { vm.exportar(tipo, desde, hasta) },
                        enabled = generando == null,
                        modifier = Modifier.weight(1f)
                    ) {
                        // Matching on this button's own key keeps the spinner on the button that
                        // started the export while the others keep their labels.
                        if (generando == tipo) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        } else {
                            Text(etiqueta, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                // Keeps a lone button at half width.
                if (fila.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        aviso?.let {
            Text(it, color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
            // Keyed on the message text, so a different message cancels the pending wait and
            // starts a fresh 5000 ms one. If `aviso` turns null first, the effect leaves
            // composition and is cancelled.
            LaunchedEffect(it) {
                kotlinx.coroutines.delay(5000)
                vm.limpiarAviso()
            }
        }
    }
}
