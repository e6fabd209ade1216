/*
 * One loan request: what was asked, the client's evaluation and active loans, and what the user may
 * do with it. A pending request is approved with the terms in the form (prefilled with the asked
 * ones) or rejected with a comment; it can be annulled. An approved request with no loan yet opens
 * the loan form filled from it (onIrPrestamo); one already disbursed opens its loan.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.BotonVerde
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoSeleccion
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.DialogoConfirmar
import com.daltedex.app.components.EtiquetaEstado
import com.daltedex.app.components.TarjetaEvaluacion
import com.daltedex.app.components.TituloSeccion
import com.daltedex.app.components.colorEstadoSolicitud
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.core.fechaPeru
import com.daltedex.app.models.MODALIDADES_PAGO
import com.daltedex.app.models.Solicitud
import com.daltedex.app.models.textoEstadoSolicitud
import com.daltedex.app.models.unidadModalidad
import com.daltedex.app.ui.theme.crediRojo
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.SolicitudDetalleViewModel
import com.daltedex.app.viewmodel.UiState

/** Detalle de la solicitud [solicitudId]: evaluación, resolución y paso al préstamo. */
@Composable
fun SolicitudDetalleScreen(
    solicitudId: Int,
    onBack: () -> Unit,
    onIrPrestamo: (Int) -> Unit,
    onPrestamoCreado: (Int) -> Unit,
) {
    // The ViewModel is scoped to this screen's owner, and the request to show is passed in through
    // cargar below.
    val vm: SolicitudDetalleViewModel = viewModel()
    val state by vm.state.collectAsState()
    val form by vm.form.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // True while the confirmation to annul the request is open.
    var anulando by remember { mutableStateOf(false) }

    // Loads on first composition, and loads again if solicitudId changes.
    LaunchedEffect(solicitudId) { vm.cargar(solicitudId) }
    // showSnackbar suspends until the message is dismissed or times out, so vm.limpiar() only runs
    // after that. Until then form stays Ok or Error.
    LaunchedEffect(form) {
        when (val f = form) {
            is FormState.Ok -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            is FormState.Error -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            else -> Unit
        }
    }

    // With zero contentWindowInsets, the Scaffold adds no system-bar padding of its own to the
    // content.
    Scaffold(
        topBar = { CabeceraMarca("Solicitud N.° $solicitudId", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only the Ok branch shows the request, and each recomposition with new data rebuilds
            // every section below.
            when (val s = state) {
                is UiState.Loading -> Cargando()
                is UiState.Error -> ErrorCarga(s.message) { vm.cargar(solicitudId) }
                is UiState.Ok -> {
                    val d = s.data
                    val sol = d.solicitud
                    CajitaSuave(Modifier.fillMaxWidth()) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(sol.cliente, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            EtiquetaEstado(textoEstadoSolicitud(sol.estado), colorEstadoSolicitud(sol.estado))
                        }
                        sol.dni?.let { Text("DNI $it", style = MaterialTheme.typography.bodySmall) }
                        // The rate part is only appended when sol.tasa is non-null; otherwise the
                        // line ends after the modality unit.
                        Text("Pide ${dineroExacto(sol.montoSolicitado)} en ${sol.numCuotas} ${unidadModalidad(sol.modalidad)}${sol.tasa?.let { " al $it %" }.orEmpty()}")
                        sol.motivo?.let { Text("Motivo: $it", style = MaterialTheme.typography.bodySmall) }
                        Text("${fechaPeru(sol.creadoEn)}${sol.pidio?.let { " · $it" }.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                        // The approved terms only appear once montoAprobado is set, and they use
                        // the approved instalments, modality and rate.
                        sol.montoAprobado?.let {
                            Text("Aprobado: ${dineroExacto(it)} en ${sol.cuotasAprobadas} ${unidadModalidad(sol.modalidadAprobada)}${sol.tasaAprobada?.let { t -> " al $t %" }.orEmpty()}", fontWeight = FontWeight.SemiBold)
                        }
                        sol.comentario?.let { Text("Comentario: $it", style = MaterialTheme.typography.bodySmall) }
                        // Shows who resolved the request, with the resolution date formatted by
                        // fechaPeru.
                        sol.resolvio?.let { Text("Resolvió $it el ${fechaPeru(sol.resueltoEn)}", style = MaterialTheme.typography.bodySmall) }
                    }
                    TarjetaEvaluacion(d.evaluacion)
                    if (d.prestamosActivos.isNotEmpty()) {
                        TituloSeccion("Préstamos activos")
                        d.prestamosActivos.forEach { Text("N.° ${it.numero} · ${dineroExacto(it.capital)}") }
                    }
                    // The approve/reject form needs both the server's puedeResolver and the state
                    // "pendiente"; guardando disables its two buttons while a request is in
                    // flight.
                    if (d.puedeResolver && sol.estado == "pendiente") Resolver(sol, vm, form is FormState.Guardando)
                    // Shown only for an approved request with no loan yet, when the user may
                    // disburse. onIrPrestamo receives the request id, not a loan id.
                    if (sol.estado == "aprobada" && sol.prestamoId == null && d.puedeDesembolsar) {
                        BotonVerde(onClick = { onIrPrestamo(sol.id) }, modifier = Modifier.fillMaxWidth()) { Text("Crear el préstamo") }
                    }
                    // Once prestamoId is set, this button replaces the one above, and
                    // onPrestamoCreado receives the loan id.
                    sol.prestamoId?.let { id ->
                        OutlinedButton(onClick = { onPrestamoCreado(id) }, modifier = Modifier.fillMaxWidth()) { Text("Ver el préstamo") }
                    }
                    // Whether annulling is offered depends only on puedeAnular from the server,
                    // with no check of the state here.
                    if (d.puedeAnular) {
                        TextButton(onClick = { anulando = true }, modifier = Modifier.fillMaxWidth()) { Text("Anular solicitud", color = crediRojo) }
                    }
                    // Bottom space below the last control.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
    // The dialog is drawn outside the Scaffold. vm.anular() takes no id, so the request it acts on
    // is not passed from here.
    if (anulando) {
        DialogoConfirmar(
            "¿Anular la solicitud?", "Anular", "Volver", crediRojo,
            onConfirmar = { vm.anular(); anulando = false }, onCancelar = { anulando = false },
        )
    }
}

/** Aprobar con las condiciones del formulario (las pedidas, o cambiadas) o rechazar con comentario. */
@Composable
private fun Resolver(sol: Solicitud, vm: SolicitudDetalleViewModel, guardando: Boolean) {
    // remember(sol.id) keeps edits while the same request is shown and resets the fields for a
    // different one. Locale.US formats 1500.0 as "1500.00" with a dot whatever the device locale.
    var monto by remember(sol.id) { mutableStateOf("%.2f".format(java.util.Locale.US, sol.montoSolicitado)) }
    var cuotas by remember(sol.id) { mutableStateOf(sol.numCuotas.toString()) }
    var modalidad by remember(sol.id) { mutableStateOf(sol.modalidad) }
    // Starts empty when the request has no rate.
    var tasa by remember(sol.id) { mutableStateOf(sol.tasa?.toString().orEmpty()) }
    var comentario by remember(sol.id) { mutableStateOf("") }
    TituloSeccion("Resolver")
    CampoTexto(monto, "Monto aprobado", { monto = it }, tipo = KeyboardType.Decimal)
    CampoTexto(cuotas, "Cuotas aprobadas", { cuotas = it }, tipo = KeyboardType.Number)
    CampoSeleccion(modalidad, "Modalidad", MODALIDADES_PAGO, { modalidad = it })
    CampoTexto(tasa, "Interés %", { tasa = it }, tipo = KeyboardType.Decimal)
    CampoTexto(comentario, "Comentario", { comentario = it })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rejecting sends only the comment.
        OutlinedButton(onClick = { vm.rechazar(comentario) }, enabled = !guardando, modifier = Modifier.weight(1f)) { Text("Rechazar") }
        // The fields go to the view model as raw strings, so any parsing or checking happens
        // there.
        BotonVerde(onClick = { vm.aprobar(monto, cuotas, modalidad, tasa, comentario) }, enabled = !guardando, modifier = Modifier.weight(1f)) { Text("Aprobar") }
    }
}
