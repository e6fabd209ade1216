/*
 * Defines a confirmation dialog for paying one payroll line. It shows the line's net amount and
 * lists every open cash box, plus an extra option with id 0 for paying outside any box. The chosen
 * id is held in local state and passed to the caller only when the user confirms.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.CajaAbierta
import com.daltedex.app.models.PlanillaLinea

// Payment dialog for a payroll line: the user picks the cash box the money comes from.
@Composable
private fun DialogoPagarPlanilla(l: PlanillaLinea, cajas: List<CajaAbierta>, onNo: () -> Unit, onPagar: (Int) -> Unit) {
    // Starts on the first open box, or on 0 when the list is empty, which selects the appended
    // out-of-box option.
    var caja by remember { mutableIntStateOf(cajas.firstOrNull()?.id ?: 0) }
    // Confirm passes the currently selected id to onPagar, while both Cancelar and dismissing the
    // dialog call onNo without a selection.
    AlertDialog(
        onDismissRequest = onNo,
        confirmButton = { TextButton(onClick = { onPagar(caja) }) { Text("Pagar") } },
        dismissButton = { TextButton(onClick = onNo) { Text("Cancelar") } },
        title = { Text("Pagar a ${l.nombre}") },
        text = {
            Column {
                // The figure shown is l.neto as it is held in the line, formatted with
                // dineroExacto.
                Text("Neto: ${dineroExacto(l.neto)}. Se recalcula con los datos de hoy justo antes de pagar.",
                    style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                Text("¿De dónde sale el dinero?", fontWeight = FontWeight.Bold)
                // Id 0 stands for paying outside of any cash box
                (cajas + CajaAbierta(0, "Fuera de caja (no mueve ninguna caja)")).forEach { c ->
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().clickable { caja = c.id }) {
                        // Clicking the radio button or the whole row sets the same state, so
                        // either selects the option.
                        RadioButton(selected = caja == c.id, onClick = { caja = c.id })
                        Text(c.nombre)
                    }
                }
            }
        }
    )
}
