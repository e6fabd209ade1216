/*
 * Collects the data for a new loan, lets the user preview its payment schedule, submits it, and
 * then shows a confirmation dialog that can open the schedule as a PDF. Form fields are held as
 * local remembered strings. When Simular or Registrar is pressed, req() turns them into a
 * NuevoPrestamoRequest, so the view model only sees a snapshot taken at that moment. The view
 * model exposes clients, collectors, approved applications, the simulation, form and PDF status,
 * and the created loan as flows read with collectAsState. Results come back through form and pdf,
 * are shown as snackbars, and are then reset with limpiar or limpiarPdf.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CampoSeleccion
import com.daltedex.app.components.CampoSeleccionBuscable
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.TituloSeccion
import com.daltedex.app.core.Reloj
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.NuevoPrestamoRequest
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.PrestamoFormViewModel
import java.util.Locale

/** Préstamo nuevo con simulación + confirmación. */
@Composable
fun PrestamoFormScreen(onBack: () -> Unit, solicitudInicial: Int = 0) {
    val vm: PrestamoFormViewModel = viewModel()
    val clientes by vm.clientes.collectAsState()
    val cobradores by vm.cobradores.collectAsState()
    val simu by vm.simulacion.collectAsState()
    val form by vm.form.collectAsState()
    val creado by vm.creado.collectAsState()
    val pdf by vm.pdf.collectAsState()
    val aprobadas by vm.aprobadas.collectAsState()
    val requiere by vm.requiereSolicitud.collectAsState()
    val snack = remember { SnackbarHostState() }

    // Every input is kept as text, ids included. An empty string means nothing is selected, and
    // req() turns that into 0 or null.
    var clienteId by remember { mutableStateOf("") }
    var cobradorId by remember { mutableStateOf("") }
    var capital by remember { mutableStateOf("") }
    var tasa by remember { mutableStateOf("") }
    var cuotas by remember { mutableStateOf("") }
    var modalidad by remember { mutableStateOf("diario") }
    var esquema by remember { mutableStateOf("cuotas") }
    // Starts at Reloj.hoyISO() and is sent as typed; the screen does not check the aaaa-mm-dd
    // format.
    var inicio by remember { mutableStateOf(Reloj.hoyISO()) }
    var solicitudId by remember { mutableStateOf("") }

    // Al elegir una solicitud aprobada se rellenan cliente, monto, nº de cuotas,
    // modalidad y tasa desde lo aprobado.
    fun precargarDesde(id: String) {
        // The id is stored even when no approved application matches it, such as the "" of "Sin
        // solicitud". That clears the link but leaves previously prefilled fields untouched.
        solicitudId = id
        aprobadas.find { it.id.toString() == id }?.let { s ->
            clienteId = s.clienteId.toString()
            // Approved values win over requested ones: if cuotasAprobadas is null, the requested
            // numCuotas is used.
            cuotas = (s.cuotasAprobadas ?: s.numCuotas).toString()
            modalidad = s.modalidadAprobada ?: s.modalidad
            (s.tasaAprobada ?: s.tasa)?.let { tasa = "%.2f".format(Locale.US, it) }
            capital = "%.2f".format(Locale.US, s.montoAprobado ?: s.montoSolicitado)
        }
    }

    // Precarga la solicitud indicada al abrir la pantalla, si está entre las aprobadas.
    LaunchedEffect(aprobadas) {
        // The effect reruns each time aprobadas changes, so the preload happens once the list
        // arrives with the requested id. The blank check stops a later list update from
        // overwriting a choice the user already made.
        if (solicitudInicial > 0 && solicitudId.isBlank() && aprobadas.any { it.id == solicitudInicial }) {
            precargarDesde(solicitudInicial.toString())
        }
    }

    // Empty or unparseable numbers become 0 or 0.0 instead of throwing. Commas are turned into
    // dots, so "1500,50" is sent as 1500.5. The collector id is null when blank, and the
    // application id is null unless it parses to a positive number.
    fun req() = NuevoPrestamoRequest(
        clienteId.toIntOrNull() ?: 0,
        capital.replace(",", ".").toDoubleOrNull() ?: 0.0,
        tasa.replace(",", ".").toDoubleOrNull() ?: 0.0,
        cuotas.toIntOrNull() ?: 0,
        modalidad,
        inicio,
        esquema,
        cobradorId.toIntOrNull(),
        solicitudId.toIntOrNull()?.takeIf { it > 0 },
    )

    // Keyed on form, this reacts only to Ok and Error. showSnackbar suspends until the message
    // goes away, and only then does limpiar reset the state; Guardando and other states do
    // nothing.
    LaunchedEffect(form) {
        when (val f = form) { is FormState.Ok -> { snack.showSnackbar(f.mensaje); vm.limpiar() }
            is FormState.Error -> { snack.showSnackbar(f.mensaje); vm.limpiar() }; else -> {} }
    }
    // Only PDF errors produce a message here. The Guardando state just disables the PDF button in
    // the dialog.
    LaunchedEffect(pdf) { (pdf as? FormState.Error)?.let { snack.showSnackbar(it.mensaje); vm.limpiarPdf() } }

    Scaffold(
        topBar = { CabeceraMarca("Nuevo préstamo", onBack = onBack) },
        snackbarHost = { SnackbarHost(snack) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            TituloSeccion("Cliente")
            // Picking a client keeps the linked application only if it belongs to that client. For
            // example, with application 7 for client 3 linked, picking client 5 clears
            // solicitudId.
            CampoSeleccionBuscable(clienteId, "Cliente *",
                clientes.map { it.id.toString() to "${it.nombre}${it.dni?.let { d -> " · $d" } ?: ""}" },
                onSeleccion = { clienteId = it; if (aprobadas.none { a -> a.id.toString() == solicitudId && a.clienteId.toString() == it }) solicitudId = "" })

            // Solicitudes del cliente.
            run {
                val delCliente = aprobadas.filter { it.clienteId.toString() == clienteId }
                // Nothing is shown until a client is picked. If an application is not required and
                // the client has none approved, the section stays hidden.
                if (clienteId.isNotBlank() && (requiere || delCliente.isNotEmpty())) {
                    // This is only a warning; the Registrar button's enabled state does not depend
                    // on it.
                    if (delCliente.isEmpty()) {
                        Text(
                            "Este cliente no tiene una solicitud de crédito aprobada. Pídela en Créditos y espera la aprobación del administrador.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(vertical = 6.dp),
                        )
                    } else {
                        // When an application is required there is no "Sin solicitud" entry.
                        // Otherwise "" comes first, and precargarDesde treats it as unlinking.
                        CampoSeleccion(solicitudId, if (requiere) "Solicitud aprobada *" else "Solicitud aprobada (opcional)",
                            (if (requiere) emptyList<Pair<String, String>>() else listOf("" to "Sin solicitud")) +
                                delCliente.map { s ->
                                    s.id.toString() to
                                        "N.° ${s.id} · ${dineroExacto(s.montoAprobado ?: s.montoSolicitado)} en ${s.cuotasAprobadas ?: s.numCuotas} cuotas"
                                },
                            onSeleccion = { precargarDesde(it) })
                        if (solicitudId.isNotBlank()) {
                            Text("El monto no puede pasar de lo aprobado.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            // The "" option is sent as a null collector because "".toIntOrNull() is null.
            CampoSeleccion(cobradorId, "Cobrador (opcional)",
                listOf("" to "Sin asignar") + cobradores.map { it.id.toString() to it.nombre },
                onSeleccion = { cobradorId = it })

            TituloSeccion("Condiciones")
            CampoTexto(capital, "Capital prestado *", { capital = it }, tipo = KeyboardType.Decimal)
            CampoSeleccion(esquema, "Esquema", listOf(
                "cuotas" to "Cuotas fijas",
                "solo_interes" to "Solo interés + capital al final",
            ), onSeleccion = { esquema = it })
            // The label follows esquema: with solo_interes the rate is read per period, otherwise
            // as total interest over the loan. The number itself is sent the same way in both
            // cases.
            CampoTexto(tasa, if (esquema == "solo_interes") "Interés por periodo (%) *" else "Interés total del préstamo (%) *", { tasa = it }, tipo = KeyboardType.Decimal)
            CampoTexto(cuotas, "Número de cuotas *", { cuotas = it }, tipo = KeyboardType.Number)
            CampoSeleccion(modalidad, "Modalidad", listOf(
                "diario" to "Diario", "semanal" to "Semanal",
                "quincenal" to "Quincenal", "mensual" to "Mensual",
            ), onSeleccion = { modalidad = it })
            CampoTexto(inicio, "Fecha de inicio (aaaa-mm-dd) *", { inicio = it },
                ayuda = "La primera cuota vence después de esta fecha")
            Spacer(Modifier.height(16.dp))

            // The simulation is not recomputed when fields change. The card keeps the last result
            // until Simular is pressed again.
            OutlinedButton(onClick = { vm.simular(req()) }, modifier = Modifier.fillMaxWidth(),
                enabled = form !is FormState.Guardando) { Text("Simular") }

            // The card is hidden while simu is null.
            simu?.let { s ->
                Spacer(Modifier.height(16.dp))
                Card(Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(3.dp)) {
                    Column(Modifier.padding(14.dp)) {
                        Text("Cronograma calculado", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(10.dp))
                        Fila("Total a pagar", dineroExacto(s.montoTotal))
                        Fila("Cuota", dineroExacto(s.montoCuota))
                        Fila("N.º de cuotas", "${s.numCuotas}")
                        s.diasNoCobroTexto?.takeIf { it.isNotBlank() }?.let { Fila("No se cobra", it) }
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        // The preview shows the first three installments, an ellipsis only if some
                        // are skipped, and the last one. With 3 installments you see rows 1–3.
                        // With 4 you see rows 1–3 and 4, without an ellipsis. With 10 you see 1,
                        // 2, 3, …, 10.
                        s.cuotas.take(3).forEach { Fila("Cuota ${it.numero} · ${it.fechaVencimiento}", dineroExacto(it.monto)) }
                        if (s.cuotas.size > 4) Text("…", style = MaterialTheme.typography.bodySmall)
                        s.cuotas.lastOrNull()?.let { if (s.cuotas.size > 3) Fila("Cuota ${it.numero} · ${it.fechaVencimiento}", dineroExacto(it.monto)) }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Registering does not require a prior simulation; a fresh request is built from the
            // current fields.
            Button(onClick = { vm.crear(req()) }, modifier = Modifier.fillMaxWidth(),
                enabled = form !is FormState.Guardando) {
                // Both buttons are disabled while form is Guardando, which keeps a second request
                // from being sent during a save.
                Text(if (form is FormState.Guardando) "Guardando..." else "Registrar préstamo")
            }
            Spacer(Modifier.height(32.dp))
        }
    }

    // Confirmación con resumen + PDF del cronograma.
    creado?.let { c ->
        AlertDialog(
            onDismissRequest = { vm.cerrarConfirmacion(); onBack() },
            icon = { Icon(Icons.Filled.CheckCircle, contentDescription = null) },
            title = { Text("Préstamo registrado") },
            text = {
                Column {
                    // The loan number is shown when present, otherwise the internal prestamoId.
                    Text("N.° ${c.numero ?: c.prestamoId}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    c.cliente?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    Spacer(Modifier.height(12.dp))
                    Fila("Total a pagar", dineroExacto(c.montoTotal))
                    Fila("Cuota", dineroExacto(c.montoCuota))
                    Fila("N.º de cuotas", "${c.numCuotas}")
                    // The first and last due dates appear only when the created loan carries them.
                    c.primeraCuota?.let { Fila("Primera cuota", it) }
                    c.ultimaCuota?.let { Fila("Última cuota", it) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { vm.abrirPdf(c.prestamoId, c.numero) },
                    enabled = pdf !is FormState.Guardando,
                ) { Text(if (pdf is FormState.Guardando) "Generando..." else "Ver cronograma PDF") }
            },
            dismissButton = { TextButton(onClick = { vm.cerrarConfirmacion(); onBack() }) { Text("Cerrar") } },
        )
    }
}

/**
 * A label on the left and a bold value on the right, pushed apart by SpaceBetween. Top alignment
 * keeps a value that wraps lined up with the first line of its label.
 */
@Composable
private fun Fila(etiqueta: String, valor: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(etiqueta, style = MaterialTheme.typography.bodySmall)
        Text(valor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
    }
}
