/*
 * Monthly payroll screen for a branch office. It shows the month selector, the payroll lines, the
 * branch workers and the advance movements, all read from vm.datos. Every action, such as changing
 * month, calculating, paying, saving a worker or registering or removing a movement, is handed to
 * PlanillaViewModel, and the screen redraws from vm.datos afterwards. Two nullable state holders,
 * aPagar and configurando, act as dialog switches: a card click stores its line or worker there, a
 * non-null value draws the matching dialog, and closing it sets the value back to null.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.daltedex.app.models.PlanillaLinea
import com.daltedex.app.models.PlanillaTrabajador
import com.daltedex.app.viewmodel.PlanillaViewModel

@Composable
fun PlanillaScreen(vm: PlanillaViewModel) {
    // carga el estado de la planilla al entrar a la pestaña
    LaunchedEffect(Unit) { vm.cargar() }
    // holds the line whose pay dialog is open; only cards of pending lines can set it, so a paid
    // line never reaches vm.pagar from this screen.
    var aPagar by remember { mutableStateOf<PlanillaLinea?>(null) }
    // holds the worker whose settings dialog is open; while this is null the dialog and its
    // remembered field values leave composition, so each opening starts again from the worker's
    // current data.
    var configurando by remember { mutableStateOf<PlanillaTrabajador?>(null) }
    LazyColumn(
        Modifier.fillMaxSize().background(FondoClaro),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // header item: title, month selector and the calculate button, or a message in its place.
        item {
            // vm.datos is null until vm.cargar has produced the month's data, so every read below
            // guards for null and the lists fall back to empty.
            val p = vm.datos
            Text("Planilla del mes", style = MaterialTheme.typography.headlineSmall)
            // selector de mes
            Row(verticalAlignment = Alignment.CenterVertically) {
                // moves one month back; the month label and every list below follow whatever
                // vm.datos holds after the change.
                IconButton(onClick = { vm.moverMes(-1) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Mes anterior", tint = Rojo)
                }
                // weight(1f) lets the label take the space left between the two arrows, so both
                // arrows stay at the row's edges whatever the label length.
                Text(
                    if (p != null) "${p.etiquetaMes()}  ·  ${p.periodo}" else "Cargando el mes...",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                )
                IconButton(onClick = { vm.moverMes(1) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Mes siguiente", tint = Rojo)
                }
            }
            // three cases: data not loaded yet, a closed month that can only be viewed, or an open
            // month that can be calculated or recalculated.
            if (p == null) {
                Text("Cargando la planilla del mes…")
            } else if (p.periodoCerrado) {
                // mensaje que aparece en vez del botón cuando el mes ya pasó
                Text(
                    "Este mes ya pasó. Su planilla y sus pagos están guardados y no se modifican más.",
                    style = MaterialTheme.typography.bodyMedium, color = TextoGris,
                )
            } else {
                // boton de calcular (o recalcular) la planilla del mes
                Button(
                    onClick = { vm.calcular() },
                    colors = ButtonDefaults.buttonColors(containerColor = Rojo, contentColor = Color.White),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (p.calculada) "Recalcular con los datos de hoy" else "Calcular la planilla del mes") }
                // the hint follows p.calculada, the same flag that picks the button label above,
                // so the button and the hint always describe the same state.
                Text(
                    if (p.calculada) "Ya está calculada. Tomó los nuevos sueldos y el aumento anual que se cumplió en ${p.etiquetaMes()}."
                    else "El cálculo entra en vigor el día 28. Hasta entonces puedes ajustar los trabajadores abajo.",
                    style = MaterialTheme.typography.bodySmall, color = TextoGris,
                )
            }
        }

        item { Text("Líneas de la planilla", style = MaterialTheme.typography.titleMedium) }
        // key = it.id keeps each card's state tied to its line when the list changes; Compose
        // rejects duplicate keys, so line ids must be unique within the month.
        items(vm.datos?.lineas ?: emptyList(), key = { it.id }) { l ->
            val pendiente = l.pendiente
            // only pending lines get the click handler; a paid card renders the same way but
            // cannot open the pay dialog.
            Card(
                modifier = if (pendiente) Modifier.fillMaxWidth().clickable { aPagar = l }
                    else Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Blanco),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(l.nombre, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        if (pendiente)
                            Text("PAGAR", color = Rojo, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                        else
                            Text("PAGADO", color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                    }
                    // verMas is read once here, so the extra rows below and the toggle label both
                    // use the same value for this pass.
                    val ver = l.verMas
                    LineaCelda("Sueldo del mes", l.sueldoMes)
                    if (ver) {
                        LineaCelda("Viáticos acreditados", l.viaticos)
                        LineaCelda("Aguinaldo", l.aguinaldo)
                        LineaCelda("Bono 14", l.bono14)
                        LineaCelda("Prima vacacional", l.primaVac)
                    }
                    // adelantos and quincena are passed negated, so the deductions show with a
                    // minus sign in red; the total below is taken from l.total and is not summed
                    // here.
                    LineaCelda("Adelantos", -l.adelantos, color = Rojo)
                    LineaCelda("Anticipo de quincena", -l.quincena, color = Rojo)
                    Text("Total: ${formatearQuetzales(l.total)}", fontWeight = FontWeight.Bold)
                    // flips verMas on the line object itself to show or hide the viaticos,
                    // aguinaldo, bono 14 and prima rows.
                    TextButton(onClick = { l.verMas = !l.verMas }) {
                        Text(if (ver) "ocultar extras" else "ver viáticos, aguinaldo y prima")
                    }
                }
            }
        }

        item { Text("Trabajadores de tu sucursal", style = MaterialTheme.typography.titleMedium) }
        // every worker card opens the settings dialog, including retired ones, so a worker can be
        // made active again from here.
        items(vm.datos?.trabajadores ?: emptyList(), key = { it.id }) { t ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { configurando = t },
                colors = CardDefaults.cardColors(containerColor = Blanco),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(t.nombre, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        if (t.viejo) Text("VIEJO", color = Rojo, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                    }
                    // VIEJO workers show a pension as pctSueldo scaled to a percent and cut to a
                    // whole number, for example 0.755 gives 75%; other workers show their
                    // effective salary and the gasoline bonus.
                    Text(
                        if (t.viejo)
                            "Pensión ${(t.pctSueldo * 100).toInt()}% de ${formatearQuetzales(vm.sueldoEfectivo(t))}"
                        else {
                            // an effective salary of zero or less is treated as not set yet, and
                            // the card asks the user to tap and enter it.
                            val s = vm.sueldoEfectivo(t)
                            if (s > 0) "Sueldo ${formatearQuetzales(s)} · bono gasolina ${formatearQuetzales(vm.bonoGasolina)}"
                            else "Toca para poner su sueldo"
                        },
                        style = MaterialTheme.typography.bodySmall, color = TextoGris,
                    )
                    // an inactive worker stays listed and gets this red note.
                    if (!t.activo)
                        Text("RETIRADO · adelantos y anticipo de quincena", color = Rojo, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        item {
            Text("Adelantos y anticipo de quincena", style = MaterialTheme.typography.titleMedium)
            Text("Si un trabajador pidió dinero, regístralo y se descuenta de su línea del mes.",
                style = MaterialTheme.typography.bodySmall, color = TextoGris)
        }
        // the form for new advances sits between the section heading and the list of movements
        // already registered.
        item { NuevoMovimiento(vm) }
        // movements are keyed by id for the same reason as the payroll lines, so their ids must
        // also be unique.
        items(vm.datos?.movimientos ?: emptyList(), key = { it.id }) { m ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(m.nombre, fontWeight = FontWeight.Medium)
                    Text(m.fecha, style = MaterialTheme.typography.labelSmall, color = TextoGris)
                }
                // al cerrar el mes ya no se puede borrar: los movimientos quedan congelados
                if (!m.periodoCerrado) {
                    // removes by movement id; the button is drawn only while the movement's month
                    // is open.
                    TextButton(onClick = { vm.borrarMovimiento(m.id) }) {
                        Text("quitar", color = Rojo, style = MaterialTheme.typography.labelMedium)
                    }
                }
                // the amount is always shown with a leading minus, since every movement is a
                // deduction from the worker's line.
                Text("-${formatearQuetzales(m.monto)}", color = Rojo, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 8.dp))
            }
        }
    }

    // ventana para pagar una linea normal, eligiendo de cual caja sale
    aPagar?.let { l ->
        DialogoElegirCaja(
            titulo = "Pagar a ${l.nombre}",
            mensaje = "Total a pagar: ${formatearQuetzales(l.total)}",
            onCancelar = { aPagar = null },
            onElegir = { caja -> vm.pagar(l.id, caja); aPagar = null },
        )
    }

    // ventana para poner los datos de un trabajador
    configurando?.let { t ->
        var sueldo by remember { mutableStateOf(if (t.viejo) "" else vm.sueldoEfectivo(t).let { s -> if (s > 0) s.toString() else "" }) }
        // the second field edits pctSueldo, starting from formatearPct of its current value; the
        // sueldo field above starts blank for VIEJO workers and for workers with no positive
        // effective salary.
        var pct by remember { mutableStateOf(formatearPct(t.pctSueldo)) }
        var activo by remember { mutableStateOf(t.activo) }
        AlertDialog(
            onDismissRequest = { configurando = null },
            confirmButton = {
                Button(
                    onClick = {
                        if (activo) {
                            val m = sueldo.trim().toDoubleOrNull()
                            // an active non-VIEJO worker needs a valid salary; returning here
                            // leaves the dialog open and saves nothing. A VIEJO worker may leave
                            // it blank, and then m ?: t.sueldoManual keeps the stored value.
                            if (!t.viejo && m == null) return@Button
                            val p = pct.trim().toDoubleOrNull()
                            // the second field must always parse, for VIEJO workers too, or the
                            // save is skipped and the dialog stays open.
                            if (p == null) return@Button
                            // an active save always sets tipoSueldo to "manual" and activo to
                            // true. Unchecking the box instead saves only activo = false and drops
                            // any edits made in the two fields.
                            vm.guardarTrabajador(
                                t.copy(sueldoManual = (m ?: t.sueldoManual), pctSueldo = p,
                                    tipoSueldo = "manual", activo = true)
                            )
                        } else vm.guardarTrabajador(t.copy(activo = false))
                        configurando = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Rojo, contentColor = Color.White),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Guardar") }
            },
            title = { Text(t.nombre) },
            text = {
                Column {
                    OutlinedTextField(
                        value = sueldo, onValueChange = { sueldo = it },
                        label = { Text("Sueldo base (GTQ)") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = pct, onValueChange = { pct = it },
                        label = { Text("Porcentaje del sueldo (pensión)") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // the checkbox edits only the local flag; nothing reaches the view model
                        // until Guardar is pressed.
                        Checkbox(checked = activo, onCheckedChange = { activo = it })
                        Text("Entra en la planilla")
                    }
                }
            },
        )
    }
}

/**
 * one label and amount row of a payroll card; the amount is formatted as given, so callers pass
 * deductions already negated.
 */
@Composable
private fun LineaCelda(label: String, monto: Double, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth()) {
        // with the default Color.Unspecified, Text falls back to the color of its style or theme;
        // any other color is applied to both the label and the amount.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
            color = if (color == Color.Unspecified) Color.Unspecified else color)
        Text(formatearQuetzales(monto), style = MaterialTheme.typography.bodySmall,
            color = if (color == Color.Unspecified) Color.Unspecified else color)
    }
}

/**
 * form that registers an adelanto or quincena for one worker of the current month's list.
 */
@Composable
private fun NuevoMovimiento(vm: PlanillaViewModel) {
    val trabajadores = vm.datos?.trabajadores ?: emptyList()
    // the chosen worker is stored as a list position, not an id, so a change in the list's order
    // or size moves the selection with it.
    var idx by remember { mutableStateOf(0) }
    // tipo is sent as this exact string, either "adelanto" or "quincena", chosen with the chips
    // below.
    var tipo by remember { mutableStateOf("adelanto") }
    var monto by remember { mutableStateOf("") }
    Card(colors = CardDefaults.cardColors(containerColor = Blanco)) {
        Column(Modifier.padding(12.dp)) {
            // with no workers there is nothing to index, so only a hint is shown and idx is not
            // touched.
            if (trabajadores.isEmpty()) {
                Text("Primero pon los datos de los trabajadores de arriba.", style = MaterialTheme.typography.bodySmall)
            } else {
                // clamps idx during composition so trabajadores[idx] stays in range if the list
                // shrank, for example idx 4 with 3 workers becomes 2.
                idx = idx.coerceIn(0, trabajadores.size - 1)
                // menu de seleccion del trabajador
                var abrirT by remember { mutableStateOf(false) }
                Box {
                    OutlinedButton(onClick = { abrirT = true }, modifier = Modifier.fillMaxWidth()) {
                        Text(trabajadores[idx].nombre)
                    }
                    DropdownMenu(expanded = abrirT, onDismissRequest = { abrirT = false }) {
                        trabajadores.forEachIndexed { i, t ->
                            DropdownMenuItem(text = { Text(t.nombre) }, onClick = { idx = i; abrirT = false })
                        }
                    }
                }
                Row {
                    FilterChip(selected = tipo == "adelanto", onClick = { tipo = "adelanto" }, label = { Text("Adelanto") })
                    Spacer(Modifier.width(8.dp))
                    FilterChip(selected = tipo == "quincena", onClick = { tipo = "quincena" }, label = { Text("Anticipo de quincena") })
                }
                OutlinedTextField(
                    value = monto, onValueChange = { monto = it },
                    label = { Text("Monto (GTQ)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = { monto.toDoubleOrNull()?.let {
                        vm.registrarMovimiento(trabajadores[idx], tipo, it)
                        monto = ""
                    } },
                    colors = ButtonDefaults.buttonColors(containerColor = Rojo, contentColor = Color.White),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Registrar") }
            }
        }
    }
}
