/*
 * The loan file: the client, the loan, its balance and arrears (ResumenDeuda, computed here from
 * the instalments and today's date), the instalment grid with its filter, the payments and every
 * action DetalleViewModel offers. Dialogs are driven by local state; the view model's one-shot
 * flows (mensajePago, errorAccion, errorCobro, ultimoPago, renovado, paraImprimir, eliminado) are
 * shown and then cleared through its own functions.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.AtajoCobro
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoSeleccion
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.CuadriculaCuotas
import com.daltedex.app.components.DialogoConfirmar
import com.daltedex.app.components.DialogoRenovar
import com.daltedex.app.components.HojaCobro
import com.daltedex.app.components.LeyendaCuotas
import com.daltedex.app.components.TituloSeccion
import com.daltedex.app.components.VigilarCaja
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.components.mapaDe
import com.daltedex.app.core.EstadoCuota
import com.daltedex.app.core.PdfHelper
import com.daltedex.app.core.Reloj
import com.daltedex.app.core.ResumenDeuda
import com.daltedex.app.core.UbicacionHelper
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.core.fechaPeru
import com.daltedex.app.models.Cuota
import com.daltedex.app.models.PagoHecho
import com.daltedex.app.models.PrestamoDetalle
import com.daltedex.app.models.ResultadosVisita
import com.daltedex.app.ui.theme.crediAzul
import com.daltedex.app.ui.theme.crediRojo
import com.daltedex.app.ui.theme.enCifras
import com.daltedex.app.viewmodel.DetalleViewModel
import com.daltedex.app.viewmodel.UiState
import kotlinx.coroutines.launch

/** Filtros sobre las cuotas de un préstamo */
private enum class FiltroCuotas(val titulo: String, val vacio: String) {
    /**
     * titulo is the chip label and vacio is what Vacio shows when this filter leaves the grid list
     * empty; the entry order here is also the chip order, since the chips come from
     * entries.forEach.
     */
    TODAS("Cronograma", "Este préstamo no tiene cuotas."),
    PAGADAS("Cuotas pagadas", "Todavía no ha pagado ninguna cuota."),
    ATRASADAS("Cuotas atrasadas", "No tiene cuotas atrasadas. Va al día."),
    POR_PAGAR("Cuotas por pagar", "No le quedan cuotas por pagar.");

    /**
     * Each filter recomputes the state with ResumenDeuda.estadoDe against the hoy it is given, so
     * the same cuota can land in ATRASADAS or POR_PAGAR depending on that date, not on anything
     * stored in the cuota.
     */
    fun incluye(c: Cuota, hoy: String): Boolean = when (this) {
        TODAS -> true
        PAGADAS -> ResumenDeuda.estadoDe(c, hoy) == EstadoCuota.PAGADA
        ATRASADAS -> ResumenDeuda.estadoDe(c, hoy) == EstadoCuota.ATRASADA
        // Anything neither PAGADA nor ATRASADA counts as still to pay, so PAGADAS, ATRASADAS and
        // POR_PAGAR split TODAS with no overlap.
        POR_PAGAR -> ResumenDeuda.estadoDe(c, hoy).let {
            it != EstadoCuota.PAGADA && it != EstadoCuota.ATRASADA
        }
    }
}

/** Los diálogos del expediente; uno a la vez. */
private sealed class Dialogo {
    /**
     * Variants that carry a Cuota or PagoHecho hold the object taken from the list when the dialog
     * opened, so the dialog keeps showing those values even if the detail reloads while it is
     * open.
     */
    data class Cobro(val cuota: Cuota) : Dialogo()
    /**
     * Variants without data read everything they need from the PrestamoDetalle that Dialogos
     * receives, so they reflect the latest load.
     */
    object Adelanto : Dialogo()
    data class Corregir(val pago: PagoHecho) : Dialogo()
    data class Anular(val pago: PagoHecho) : Dialogo()
    object Cobrador : Dialogo()
    object Cancelar : Dialogo()
    object Eliminar : Dialogo()
    object Renovar : Dialogo()
    object Visita : Dialogo()
    object Incidencia : Dialogo()
}

/** Expediente del préstamo [prestamoId]: cliente, deuda, cuotas, pagos y sus acciones. */
@Composable
fun ClienteDetalleScreen(
    prestamoId: Int,
    onBack: () -> Unit,
    onEditar: (Int) -> Unit,
    onVerGarantia: (Int) -> Unit,
    onVerPrestamo: (Int) -> Unit,
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recompositions
    // reuse the same view model and its flows.
    val vm: DetalleViewModel = viewModel()
    val contexto = LocalContext.current
    val alcance = rememberCoroutineScope()
    val state by vm.state.collectAsState()
    val mensaje by vm.mensajePago.collectAsState()
    val errorAccion by vm.errorAccion.collectAsState()
    val errorCobro by vm.errorCobro.collectAsState()
    val ultimoPago by vm.ultimoPago.collectAsState()
    val guardando by vm.guardando.collectAsState()
    val eliminado by vm.eliminado.collectAsState()
    val renovado by vm.renovado.collectAsState()
    val paraImprimir by vm.paraImprimir.collectAsState()
    // Nullable flag; every use below compares it with == true, so null is treated as an open till.
    val cajaCerrada by vm.cajaCerrada.collectAsState()
    // While this is true the cronograma and receipt buttons in the list are disabled.
    val pdf by vm.pdf.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Holds the single open dialog, or null for none; it uses remember, not rememberSaveable, so
    // it resets when the activity is recreated.
    var dialogo by remember { mutableStateOf<Dialogo?>(null) }

    // Keyed on prestamoId, so the detail reloads only when a different loan is shown, not on every
    // recomposition.
    LaunchedEffect(prestamoId) { vm.cargar(prestamoId) }
    // Eliminado el préstamo no queda nada que mostrar.
    LaunchedEffect(eliminado) { if (eliminado) onBack() }
    // El comprobante pedido para imprimir va al diálogo de impresión del sistema.
    LaunchedEffect(paraImprimir) { paraImprimir?.let { PdfHelper.imprimir(contexto, it); vm.impreso() } }
    // showSnackbar suspends until the snackbar goes away, so the message is cleared only after it
    // is seen; clearing it back to null also lets the same text show again later, since an
    // unchanged value would not restart the effect.
    LaunchedEffect(mensaje) { mensaje?.let { snackbar.showSnackbar(it); vm.limpiarMensaje() } }
    // If a new error arrives while one is showing, the effect restarts and cancels the pending
    // showSnackbar, so cerrarErrorAccion runs only for the latest error.
    LaunchedEffect(errorAccion) { errorAccion?.let { snackbar.showSnackbar(it); vm.cerrarErrorAccion() } }
    // Un cobro registrado cierra la hoja; una renovación hecha cierra su diálogo.
    LaunchedEffect(ultimoPago) { if (ultimoPago != null) dialogo = null }
    // Once renovado is set the renewal dialog closes here, and the summary AlertDialog below takes
    // its place until olvidarRenovacion clears it.
    LaunchedEffect(renovado) { if (renovado != null) dialogo = null }
    // Only a true cajaCerrada is passed as closed; the view model's revisarCaja is handed over as
    // the check to call.
    VigilarCaja(cerrada = cajaCerrada == true, revisar = vm::revisarCaja)

    // d stays null while loading or on error, so the header falls back to "Préstamo" and no
    // dialogs are composed.
    val d = (state as? UiState.Ok)?.data
    Scaffold(
        topBar = {
            CabeceraMarca(
                titulo = d?.prestamo?.nombre ?: "Préstamo",
                subtitulo = d?.prestamo?.let { "Préstamo N.° ${it.num ?: it.id} · ${it.estado.orEmpty()}" },
                onBack = onBack,
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Binding the state to s lets each branch smart-cast it and read s.data or s.message.
            when (val s = state) {
                is UiState.Loading -> Cargando()
                is UiState.Error -> ErrorCarga(s.message) { vm.cargar(prestamoId) }
                is UiState.Ok -> Expediente(
                    s.data, vm, cajaCerrada == true, pdf, onEditar, onVerGarantia, onVerPrestamo,
                    onDialogo = { dialogo = it },
                    onAvisar = {
                        alcance.launch {
                            // The due check compares strings, so it orders dates only if both
                            // sides use the same zero-padded year-month-day form; a cuota with no
                            // due date becomes "", which sorts before any date and so counts as
                            // due.
                            val hoy = Reloj.hoyISO()
                            // Sin cuotas vencidas ni que venzan hoy no hay nada que cobrar.
                            if (s.data.cuotas.none { it.pendiente > 0 && (it.fechaVencimiento ?: "") <= hoy }) {
                                showUpToDateMessage(snackbar)
                                return@launch
                            }
                            // avisarCobranza may return null; the phone comes from the aviso first
                            // and falls back to the loan's own phone.
                            val aviso = avisarCobranza(contexto, s.data.prestamo)
                            val telefono = aviso?.telefono ?: s.data.prestamo.telefono
                            // The || chain stops early, so WhatsApp is opened only when both an
                            // aviso and a phone exist, and a false result from the launch shows
                            // the same error.
                            if (aviso == null || telefono == null || !UbicacionHelper.whatsapp(contexto, telefono, aviso.mensaje)) {
                                showWhatsAppErrorMessage(snackbar)
                            }
                        }
                    },
                )
            }
        }
    }

    // Dialogos is composed only once data is loaded; its cerrar callback simply clears dialogo.
    if (d != null) Dialogos(d, vm, dialogo, guardando) { dialogo = null }
    // ultimoPago holds the receipt id; the ultimoPago effect above has already closed the sheet,
    // so this dialog never stacks on top of HojaCobro.
    ultimoPago?.let { id ->
        AlertDialog(
            onDismissRequest = { vm.cerrarComprobante() },
            title = { Text("Cobro registrado") },
            text = { Text("Comprobante N.° $id") },
            confirmButton = {
                Row {
                    TextButton(onClick = { vm.abrirRecibo(id) }) { Text("Ver") }
                    TextButton(onClick = { vm.abrirRecibo(id, compartir = true) }) { Text("Compartir") }
                    TextButton(onClick = { vm.imprimirRecibo(id) }) { Text("Imprimir") }
                }
            },
            dismissButton = { TextButton(onClick = { vm.cerrarComprobante() }) { Text("Cerrar") } },
        )
    }
    // A collection error is a blocking dialog, and nothing clears dialogo here, so the sheet stays
    // open underneath for another try.
    errorCobro?.let {
        AlertDialog(
            onDismissRequest = { vm.cerrarErrorCobro() },
            title = { Text("No se pudo cobrar") },
            text = { Text(it) },
            confirmButton = { TextButton(onClick = { vm.cerrarErrorCobro() }) { Text("Entendido") } },
        )
    }
    // renovado carries the previous balance and the amount to hand over; both are formatted with
    // dineroExacto.
    renovado?.let { r ->
        AlertDialog(
            onDismissRequest = { vm.olvidarRenovacion() },
            title = { Text("Préstamo renovado") },
            text = {
                Column {
                    Fila("Saldo anterior", dineroExacto(r.saldoAnterior))
                    Fila("Entregar al cliente", dineroExacto(r.entregar))
                }
            },
            confirmButton = { TextButton(onClick = { vm.olvidarRenovacion() }) { Text("Listo") } },
        )
    }
}

/** El contenido del expediente ya cargado. */
@Composable
private fun Expediente(
    d: PrestamoDetalle,
    vm: DetalleViewModel,
    cajaCerrada: Boolean,
    pdf: Boolean,
    onEditar: (Int) -> Unit,
    onVerGarantia: (Int) -> Unit,
    onVerPrestamo: (Int) -> Unit,
    onDialogo: (Dialogo) -> Unit,
    onAvisar: () -> Unit,
) {
    val p = d.prestamo
    // hoy is read once per composition and shared by the summary, the filter, the grid and each
    // row, so they all agree on which cuotas are overdue.
    val hoy = Reloj.hoyISO()
    // The balance, arrears and counts are all derived from the cuotas and hoy, not read from
    // stored loan fields.
    val resumen = ResumenDeuda.de(d.cuotas, hoy)
    // The filter lives in this composable, so it resets to TODAS whenever the Ok branch leaves
    // composition and returns.
    var filtro by remember { mutableStateOf(FiltroCuotas.TODAS) }
    // Exact string match: any estado other than "activo" hides collecting, renewing, advances and
    // cancelling.
    val activo = p.estado == "activo"
    // Only the listed rows are filtered; the map of cuotas further down always uses every cuota.
    val cuotas = d.cuotas.filter { filtro.incluye(it, hoy) }

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Client card; each optional field is shown only when it is non-null.
        item {
            CajitaSuave(Modifier.fillMaxWidth()) {
                Text(p.nombre.orEmpty(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                p.dni?.let { Text("DNI $it", style = MaterialTheme.typography.bodySmall) }
                p.telefono?.let { Text("Tel. $it", style = MaterialTheme.typography.bodySmall) }
                p.direccion?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                p.cobradorNombre?.let { Text("Cobrador: $it", style = MaterialTheme.typography.bodySmall) }
                d.visita?.let { Text(it.etiqueta, color = crediAzul, style = MaterialTheme.typography.bodySmall) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Editing needs both the permission and a clienteId, since onEditar takes the
                    // client id, not the loan id.
                    if (vm.puedeEditarCliente() && p.clienteId != null) TextButton(onClick = { onEditar(p.clienteId) }) { Text("Editar cliente") }
                    TextButton(onClick = { onVerGarantia(p.id) }) { Text("Garantía") }
                    // Saving the location needs the same non-null clienteId, which goes straight
                    // to the view model.
                    if (vm.puedeAnotar() && p.clienteId != null) TextButton(onClick = { vm.guardarUbicacion(p.clienteId) }) { Text("Guardar ubicación") }
                    // Shown to everyone; onAvisar itself checks whether there is anything to
                    // collect.
                    TextButton(onClick = onAvisar) { Text("Aviso por WhatsApp") }
                }
            }
        }
        item {
            CajitaSuave(Modifier.fillMaxWidth()) {
                Fila("Capital", dineroExacto(p.capital))
                Fila("Total a pagar", dineroExacto(p.montoTotal))
                // Example: montoCuota 50 with numCuotas 12 shows the formatted 50 followed by "×
                // 12".
                Fila("Cuota ${p.modalidad.orEmpty()}", "${dineroExacto(p.montoCuota)} × ${p.numCuotas}")
                Fila("Inicio", fechaPeru(p.fechaInicio))
                Spacer(Modifier.height(8.dp))
                // Saldo is resumen.montoDebe, the sum the summary derives from the cuotas.
                Fila("Saldo", dineroExacto(resumen.montoDebe))
                Fila("Atrasado", "${dineroExacto(resumen.montoAtrasado)} (${resumen.atrasadas} cuotas)")
                // The row disappears entirely when there are no days of arrears.
                if (resumen.diasAtraso > 0) Fila("Días de atraso", "${resumen.diasAtraso}")
                Fila("Pagadas", "${resumen.pagadas} de ${resumen.total}")
                // The offer row appears only when the detail includes one, labelled with its due
                // date.
                d.oferta?.let { Fila("Oferta: paga hasta ${fechaPeru(it.vence)}", dineroExacto(it.montoPagar)) }
            }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Advance requires the permission, an active loan and a positive balance.
                if (vm.puedeCobrar() && activo && resumen.montoDebe > 0) OutlinedButton(onClick = { onDialogo(Dialogo.Adelanto) }) { Text("Adelanto") }
                // The PDF buttons stay visible but are disabled while pdf is true.
                OutlinedButton(onClick = { vm.abrirCronograma() }, enabled = !pdf) { Text("Cronograma PDF") }
                OutlinedButton(onClick = { vm.abrirCronograma(compartir = true) }, enabled = !pdf) { Text("Compartir cronograma") }
                if (vm.puedeRenovar() && activo) OutlinedButton(onClick = { onDialogo(Dialogo.Renovar) }) { Text("Renovar") }
                if (vm.puedeAnotar()) OutlinedButton(onClick = { onDialogo(Dialogo.Visita) }) { Text("Anotar visita") }
                if (vm.puedeAnotar()) OutlinedButton(onClick = { onDialogo(Dialogo.Incidencia) }) { Text("Avisar a la oficina") }
                if (vm.puedeEditarPrestamo()) {
                    // The cobradores list is requested before the dialog opens; the dialog reads
                    // it through orEmpty, so it starts empty until the list arrives.
                    OutlinedButton(onClick = { vm.pedirCobradores(); onDialogo(Dialogo.Cobrador) }) { Text("Cambiar cobrador") }
                    if (activo) OutlinedButton(onClick = { onDialogo(Dialogo.Cancelar) }) { Text("Cancelar préstamo") }
                    // Reactivation calls the view model directly, with no confirmation, and only
                    // for a loan whose estado is exactly "cancelado".
                    if (p.estado == "cancelado") OutlinedButton(onClick = { vm.reactivarPrestamo() }) { Text("Reactivar") }
                    // Eliminar is offered in any estado, behind a confirmation dialog.
                    OutlinedButton(onClick = { onDialogo(Dialogo.Eliminar) }) { Text("Eliminar") }
                }
            }
        }
        item {
            TituloSeccion("Mapa de cuotas")
            // The map is built from the states of all cuotas in order, ignoring the chosen filter.
            CuadriculaCuotas(mapaDe(d.cuotas.map { ResumenDeuda.estadoDe(it, hoy) }))
            Spacer(Modifier.height(6.dp))
            LeyendaCuotas()
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FiltroCuotas.entries.forEach { f ->
                    FilterChip(selected = filtro == f, onClick = { filtro = f }, label = { Text(f.titulo) })
                }
            }
        }
        // The empty message comes from the chosen filter, so it explains why nothing matches.
        if (cuotas.isEmpty()) item { Vacio(filtro.vacio) }
        // Keys are prefixed "c", "p" and "o" because cuotas, pagos and other loans share one
        // LazyColumn, whose keys must be unique across all items even when their ids repeat.
        items(cuotas, key = { "c${it.id}" }) { c ->
            val estado = ResumenDeuda.estadoDe(c, hoy)
            CajitaSuave(Modifier.fillMaxWidth(), relleno = 10, elevacion = 2) {
                Row {
                    Column(Modifier.weight(1f)) {
                        Text("Cuota ${c.numero} · ${fechaPeru(c.fechaVencimiento)}", fontWeight = FontWeight.SemiBold)
                        Text(
                            if (estado == EstadoCuota.PAGADA) "Pagada" else "Falta ${dineroExacto(c.pendiente)}",
                            color = if (estado == EstadoCuota.ATRASADA) crediRojo else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The right side is the full cuota amount, while the text on the left shows
                    // what is still pending.
                    Text(dineroExacto(c.monto), style = MaterialTheme.typography.titleSmall.enCifras())
                }
                // Cobrar appears only while something is pending, so fully paid rows never open
                // the sheet.
                if (vm.puedeCobrar() && activo && c.pendiente > 0) TextButton(onClick = { onDialogo(Dialogo.Cobro(c)) }) { Text("Cobrar") }
            }
        }
        item { TituloSeccion("Pagos") }
        if (d.pagos.isEmpty()) item { Vacio("Todavía no hay pagos.") }
        // Each payment row offers receipt view, share and print, all disabled while pdf is true.
        items(d.pagos, key = { "p${it.id}" }) { pago ->
            CajitaSuave(Modifier.fillMaxWidth(), relleno = 10, elevacion = 2) {
                Fila("${fechaPeru(pago.fechaPago)} · ${pago.metodo.orEmpty()}", dineroExacto(pago.monto))
                FlowRow {
                    TextButton(onClick = { vm.abrirRecibo(pago.id) }, enabled = !pdf) { Text("Recibo") }
                    TextButton(onClick = { vm.abrirRecibo(pago.id, compartir = true) }, enabled = !pdf) { Text("Compartir") }
                    TextButton(onClick = { vm.imprimirRecibo(pago.id) }, enabled = !pdf) { Text("Imprimir") }
                    // Un pago de una caja ya cerrada no se toca.
                    if (vm.puedeCorregirPagos() && !pago.cajaCerrada && !cajaCerrada) {
                        TextButton(onClick = { onDialogo(Dialogo.Corregir(pago)) }) { Text("Corregir") }
                        TextButton(onClick = { onDialogo(Dialogo.Anular(pago)) }) { Text("Anular", color = crediRojo) }
                    }
                }
            }
        }
        // The current loan is dropped from the client's list; if the list is null or only held
        // this loan, the whole section is omitted.
        d.prestamosCliente?.filter { it.id != p.id }?.takeIf { it.isNotEmpty() }?.let { otros ->
            item { TituloSeccion("Otros préstamos del cliente") }
            items(otros, key = { "o${it.id}" }) { o ->
                CajitaSuave(Modifier.fillMaxWidth(), relleno = 10, elevacion = 2, onClick = { onVerPrestamo(o.id) }) {
                    Fila("N.° ${o.num ?: o.id} · ${o.estado.orEmpty()}", dineroExacto(o.saldo))
                }
            }
        }
    }
}

/** El diálogo abierto, con lo que envía al view model. */
@Composable
private fun Dialogos(d: PrestamoDetalle, vm: DetalleViewModel, dialogo: Dialogo?, guardando: Boolean, cerrar: () -> Unit) {
    val p = d.prestamo
    // The summary is recomputed here with its own hoyISO call, so amounts in the sheets match what
    // the card shows for the same day.
    val resumen = ResumenDeuda.de(d.cuotas, Reloj.hoyISO())
    // Only the open variant is composed; its remember state is discarded when dialogo changes or
    // goes back to null.
    when (dialogo) {
        is Dialogo.Cobro -> HojaCobro(
            titulo = "Cuota ${dialogo.cuota.numero} de ${p.numCuotas}",
            subtitulo = "Vence ${fechaPeru(dialogo.cuota.fechaVencimiento)}",
            estado = null,
            pendienteCuota = dialogo.cuota.pendiente,
            deudaTotal = resumen.montoDebe,
            sugerido = dialogo.cuota.pendiente,
            atajos = listOf(AtajoCobro("La cuota", dialogo.cuota.pendiente), AtajoCobro("Todo", resumen.montoDebe)),
            cobrando = guardando,
            onCobrar = { m, metodo, ref -> vm.registrarPago(dialogo.cuota.id, m, metodo, ref) },
            onCancelar = cerrar,
        )
        // Advance sheet: the per-cuota amount is the first overdue cuota's pending sum, else the
        // regular cuota amount; the suggestion is the first advance option, else that same cuota
        // amount.
        Dialogo.Adelanto -> HojaCobro(
            titulo = "Adelanto",
            subtitulo = p.nombre,
            estado = null,
            pendienteCuota = resumen.primeraAtrasada?.pendiente ?: p.montoCuota,
            deudaTotal = resumen.montoDebe,
            sugerido = d.adelantos.firstOrNull()?.monto ?: p.montoCuota,
            atajos = d.adelantos.map { AtajoCobro("${it.n} cuotas${it.hasta?.let { h -> " · hasta ${fechaPeru(h)}" }.orEmpty()}", it.monto) },
            cobrando = guardando,
            onCobrar = { m, metodo, ref -> vm.registrarAdelanto(m, metodo, ref) },
            onCancelar = cerrar,
        )
        is Dialogo.Corregir -> {
            // Locale.US makes the starting text use a point, so a monto of 12.5 starts as "12.50"
            // whatever the device language.
            var monto by remember { mutableStateOf("%.2f".format(java.util.Locale.US, dialogo.pago.monto)) }
            AlertDialog(
                onDismissRequest = cerrar,
                title = { Text("Corregir el pago") },
                text = { CampoTexto(monto, "Monto correcto", { monto = it }, tipo = androidx.compose.ui.text.input.KeyboardType.Decimal) },
                confirmButton = {
                    TextButton(onClick = { monto.replace(",", ".").toDoubleOrNull()?.let { vm.corregirPago(dialogo.pago.id, it); cerrar() } }, enabled = monto.replace(",", ".").toDoubleOrNull() != null) { Text("Guardar") }
                },
                dismissButton = { TextButton(onClick = cerrar) { Text("Cancelar") } },
            )
        }
        is Dialogo.Anular -> DialogoConfirmar(
            "¿Anular el pago de ${dineroExacto(dialogo.pago.monto)}?", "Anular", "Cancelar", crediRojo,
            onConfirmar = { vm.anularPago(dialogo.pago.id); cerrar() }, onCancelar = cerrar,
            mensaje = "Las cuotas se recalculan sin este pago.",
        )
        // Starts on the current cobrador's id, or an empty choice when there is none.
        Dialogo.Cobrador -> {
            val cobradores by vm.cobradores.collectAsState()
            var elegido by remember { mutableStateOf(p.cobradorId?.toString().orEmpty()) }
            AlertDialog(
                onDismissRequest = cerrar,
                title = { Text("Cambiar cobrador") },
                text = { CampoSeleccion(elegido, "Cobrador", cobradores.orEmpty().map { it.id.toString() to it.nombre }, { elegido = it }) },
                confirmButton = {
                    TextButton(onClick = { elegido.toIntOrNull()?.let { vm.cambiarCobrador(it) }; cerrar() }, enabled = elegido.isNotBlank()) { Text("Cambiar") }
                },
                dismissButton = { TextButton(onClick = cerrar) { Text("Cancelar") } },
            )
        }
        Dialogo.Cancelar -> DialogoConfirmar(
            "¿Cancelar este préstamo?", "Cancelar préstamo", "Volver", ChartPalette.CANCELADO,
            onConfirmar = { vm.cancelarPrestamo(); cerrar() }, onCancelar = cerrar,
        )
        // Confirming calls eliminarPrestamo; when eliminado becomes true, the effect in
        // ClienteDetalleScreen calls onBack.
        Dialogo.Eliminar -> DialogoConfirmar(
            "¿Eliminar este préstamo?", "Eliminar", "Volver", crediRojo,
            onConfirmar = { vm.eliminarPrestamo(); cerrar() }, onCancelar = cerrar,
            mensaje = "Se borran sus cuotas y pagos.",
        )
        // Renewal uses the derived balance as saldo; onRenovar does not close the dialog, which
        // closes when renovado arrives.
        Dialogo.Renovar -> {
            val solicitudes by vm.solicitudes.collectAsState()
            val requiere by vm.requiereSolicitud.collectAsState()
            DialogoRenovar(
                prestamo = p, saldo = resumen.montoDebe, guardando = guardando,
                onRenovar = { c, t, m, n, s -> vm.renovar(c, t, m, n, s) }, onCancelar = cerrar,
                solicitudes = solicitudes, requiereSolicitud = requiere,
            )
        }
        Dialogo.Visita -> {
            var resultado by remember { mutableStateOf(ResultadosVisita.TODOS.first().first) }
            var fecha by remember { mutableStateOf("") }
            var nota by remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = cerrar,
                title = { Text("Anotar visita") },
                text = {
                    Column {
                        CampoSeleccion(resultado, "Resultado", ResultadosVisita.TODOS, { resultado = it })
                        // The date field is shown only for results that pideFecha accepts, and its
                        // text is not checked here.
                        if (ResultadosVisita.pideFecha(resultado)) CampoTexto(fecha, "Fecha de pago (aaaa-mm-dd)", { fecha = it })
                        CampoTexto(nota, "Nota", { nota = it })
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        vm.anotarVisita(resultado, nota, fecha.takeIf { ResultadosVisita.pideFecha(resultado) && it.isNotBlank() }); cerrar()
                    }) { Text("Guardar") }
                },
                dismissButton = { TextButton(onClick = cerrar) { Text("Cancelar") } },
            )
        }
        // The dialog is closed right after reportarIncidencia is called, without waiting for its
        // outcome.
        Dialogo.Incidencia -> DialogoNuevoAviso(guardando, cerrar) { tipo, descripcion -> vm.reportarIncidencia(tipo, descripcion); cerrar() }
        null -> Unit
    }
}

/** Etiqueta a la izquierda y valor en cifras a la derecha. */
@Composable
private fun Fila(etiqueta: String, valor: String) {
    // The label takes weight(1f), so it fills the leftover width and wraps, while the value keeps
    // its natural width at the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(etiqueta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
        // enCifras is applied to the value's style so amounts and counts get the theme's number
        // styling.
        Text(valor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall.enCifras())
    }
}
