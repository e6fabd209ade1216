/*
 * Shows a Compose dialog that records a payroll money movement: its type, the worker, the amount,
 * a concept and, for advances, the open cash box it comes out of. Each field lives in its own
 * remembered state inside the dialog, and nothing leaves it until the confirm button hands the
 * collected values to onGuardar. The cash-box picker appears only for "adelanto" movements when at
 * least one box is open. Cancelling or dismissing calls onDismiss and saves nothing.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.daltedex.app.models.CajaAbierta
import com.daltedex.app.models.PlanillaTrabajador

// Diálogo para registrar un movimiento de planilla: tipo, trabajador, monto,
// concepto y, para los adelantos, la caja de la que sale el dinero.
@Composable
fun DialogoMovimientoPlanilla(
    trabajadores: List<PlanillaTrabajador>,
    cajas: List<CajaAbierta>,
    onDismiss: () -> Unit,
    onGuardar: (PlanillaTrabajador, String, Double, String, Int?) -> Unit
) {
    // Holds the stored key (the first item of each pair on the chip row), not the label, and
    // passes it to onGuardar unchanged.
    var tipo by remember { mutableStateOf("adelanto") }
    // Uses -1 when the list is empty, and -1 keeps Registrar disabled. Because remember has no
    // keys, a new trabajadores list does not reset this choice.
    var usuario by remember { mutableIntStateOf(trabajadores.firstOrNull()?.id ?: -1) }
    var monto by remember { mutableStateOf("") }
    var concepto by remember { mutableStateOf("") }
    // The selected box id is turned into null at confirm unless it is greater than 0 and the type
    // is "adelanto", so any box id of 0 or below is sent as "no box".
    var caja by remember { mutableIntStateOf(0) }   // 0 = "No, solo anotarlo"
    // Registrar turns on only when a worker is selected and the amount, with commas read as dots,
    // parses to more than zero. For example, "12,5" becomes 12.5 and enables it, while "", "0" or
    // "abc" leave it off. On click, the worker is looked up by the selected id.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Movimiento de dinero") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // selector del tipo
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each pair maps the value stored in tipo to its chip label. A chip shows as
                    // selected when tipo equals its value.
                    items(listOf("adelanto" to "Adelanto", "pago" to "Pago",
                        "prestamo" to "Préstamo", "descuento" to "Descuento")) { (v, lbl) ->
                        FilterChip(selected = tipo == v, onClick = { tipo = v },
                            label = { Text(lbl) })
                    }
                }
                Text("Trabajador", Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold)
                // The whole row is clickable as well as the radio button, and both select the
                // worker by id.
                trabajadores.forEach { w ->
                    Row(Modifier.fillMaxWidth().clickable { usuario = w.id },
                        verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = usuario == w.id, onClick = { usuario = w.id })
                        Text(w.nombre)
                    }
                }
                // Keeps the raw text exactly as typed. Parsing happens only at the confirm button,
                // which is where a comma is accepted as the decimal separator.
                OutlinedTextField(value = monto, onValueChange = { monto = it },
                    label = { Text("Monto (S/)") }, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                OutlinedTextField(value = concepto, onValueChange = { concepto = it },
                    label = { Text("¿En qué se usó? (opcional)") }, modifier = Modifier.fillMaxWidth())

                // ¿Sale el adelanto de una caja? Sólo si hay cajas abiertas
                // y el movimiento es un adelanto.
                if (tipo == "adelanto" && cajas.isNotEmpty()) {
                    Text("¿Sale de una caja?", Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold)
                    // Puts a synthetic entry with id 0 in front of the real boxes, so that "just
                    // note it" uses the same radio logic as a real box.
                    val cajasChoice = buildList {
                        add(CajaAbierta(0, "No, solo anotarlo"))
                        addAll(cajas)
                    }
                    cajasChoice.forEach { c ->
                        Row(Modifier.fillMaxWidth().clickable { caja = c.id },
                            verticalAlignment = Alignment.CenterVertically) {
                            // The selection compares ids, so the id-0 entry is checked by default.
                            RadioButton(selected = caja == c.id, onClick = { caja = c.id })
                            Text(c.nombre)
                        }
                    }
                }
            }
        },
        confirmButton = { ActionButton("Registrar",
            enabled = usuario != -1 && (monto.replace(",", ".").toDoubleOrNull() ?: 0.0) > 0.0,
            onClick = {
                onGuardar(trabajadores.first { it.id == usuario }, tipo,
                    monto.replace(",", ".").toDouble(), concepto,
                    caja.takeIf { it > 0 && tipo == "adelanto" })
            }) },
        dismissButton = { ActionButton("Cancelar", onClick = onDismiss, primary = false) })
}
