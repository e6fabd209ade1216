/*
 * One company's file in the platform panel: its state, plan, expiry, owner data and usage; its
 * users, each with a password reset; its subscription payments with their receipts; and the
 * actions on it: enter it as its admin, edit, renew, suspend or reactivate, and download a backup.
 * Once the entry succeeds (the view model's dentro), onDentro takes the app to the company's
 * start screen; the banner in the navigation shell shows the entry from then on.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.BotonVerde
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoSeleccion
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.DialogoConfirmar
import com.daltedex.app.components.EtiquetaEstado
import com.daltedex.app.components.TituloSeccion
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.core.fechaPeru
import com.daltedex.app.models.SaEmpresa
import com.daltedex.app.models.SaPagoSuscripcion
import com.daltedex.app.models.SaPlan
import com.daltedex.app.models.SaUsuario
import com.daltedex.app.ui.theme.CrediAzul
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.SaEmpresaViewModel
import com.daltedex.app.viewmodel.UiState

/** Ficha de una empresa de la plataforma. */
@Composable
fun SaEmpresaScreen(id: Int, onBack: () -> Unit, onDentro: () -> Unit) {
    // The view model comes from viewModel(), so it is shared with any other caller in the same
    // owner and keeps its flows across recompositions; each flow below is read through
    // collectAsState.
    val vm: SaEmpresaViewModel = viewModel()
    val datos by vm.datos.collectAsState()
    val form by vm.form.collectAsState()
    val dentro by vm.dentro.collectAsState()
    val catalogos by vm.catalogos.collectAsState()
    // bajando holds the id of the payment whose receipt is in progress (FilaPago compares it with
    // p.id); respaldando holds the backup format in progress, compared with "excel" and "sql"
    // below.
    val bajando by vm.bajando.collectAsState()
    val respaldando by vm.respaldando.collectAsState()
    // Remembered so the same snackbar host survives recompositions and messages are not lost.
    val snackbar = remember { SnackbarHostState() }
    // Diálogo abierto: "entrar", "estado", "editar" o "renovar".
    var dialogo by remember { mutableStateOf<String?>(null) }
    // The user whose password is being reset; null means that dialog is closed.
    var claveDe by remember { mutableStateOf<SaUsuario?>(null) }
    // Keyed on id, so loading starts once for this company and runs again only if the screen is
    // shown for another id.
    LaunchedEffect(id) { vm.iniciar(id) }
    // Keyed on dentro, so navigation runs from an effect and not during composition; it only fires
    // when dentro turns true, never on the initial false.
    LaunchedEffect(dentro) { if (dentro) onDentro() }
    // The last lambda closes both the action dialog and the password dialog; AvisoResultado
    // decides when to call it based on form.
    AvisoResultado(form, snackbar, vm::limpiar) { dialogo = null; claveDe = null }
    // Passed to the edit, renew and password dialogs so they can reflect a save in progress.
    val guardando = form is FormState.Guardando
    // Null while loading or on error; the title, subtitle and every dialog depend on it.
    val empresa = (datos as? UiState.Ok)?.data

    // The subtitle joins plan and situation with " · " and drops null parts, so a company without
    // a plan shows only its situation.
    PantallaSa(
        titulo = empresa?.nombre ?: "Empresa",
        snackbar = snackbar,
        onBack = onBack,
        subtitulo = empresa?.let { listOfNotNull(it.plan, textoSituacion(it.estado)).joinToString(" · ") },
    ) {
        // The items are built from the loaded company e; vm::cargar is handed to segunEstado as
        // the reload action.
        segunEstado(datos, vm::cargar) { e ->
            item { FichaEmpresa(e) }
            item {
                Column {
                    // Entering goes through the "entrar" confirmation dialog first; vm.entrar is
                    // only called from its confirm button.
                    BotonVerde(onClick = { dialogo = "entrar" }, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.AutoMirrored.Rounded.Login, null)
                        Spacer(Modifier.size(8.dp))
                        Text("Entrar a la empresa")
                    }
                    // Only the exact state "activa" offers Suspender; any other state, including a
                    // null-like or unknown one, offers Reactivar, and both open the same "estado"
                    // dialog.
                    Botones(
                        "Editar" to { dialogo = "editar" },
                        "Renovar" to { dialogo = "renovar" },
                        (if (e.estado == "activa") "Suspender" else "Reactivar") to { dialogo = "estado" },
                    )
                    // The label changes to "Generando…" only for the format named in respaldando,
                    // so the other backup button keeps its normal text while one is generated.
                    Botones(
                        (if (respaldando == "excel") "Generando…" else "Respaldo Excel") to { vm.respaldo("excel", true) },
                        (if (respaldando == "sql") "Generando…" else "Respaldo SQL") to { vm.respaldo("sql", false) },
                    )
                }
            }
            item { TituloSeccion("Usuarios") }
            // Each user row hands its user back, which sets claveDe and opens the reset dialog
            // further down.
            item { CajitaSuave { e.usuarios.forEach { FilaUsuarioEmpresa({ claveDe = it }, it) } } }
            item { TituloSeccion("Pagos de la suscripción") }
            // The placeholder appears only when the list is empty; the payment items are keyed by
            // id so rows keep their state when the list changes.
            if (e.pagos.isEmpty()) item { Vacio("Aún no hay pagos registrados.") }
            // The row's callback forwards only the payment id and the view-or-share flag to
            // vm.comprobante.
            items(e.pagos, key = { it.id }) { p -> CajitaSuave { FilaPago(p, bajando) { pago, compartir -> vm.comprobante(pago.id, compartir) } } }
        }
    }

    // Dialogs need the loaded company, so while loading or on error none is drawn even if dialogo
    // is already set.
    if (empresa == null) return
    // Each branch clears dialogo before or instead of calling the view model, so the dialog closes
    // as soon as the choice is made.
    when (dialogo) {
        "entrar" -> DialogoConfirmar(
            titulo = "¿Entrar a ${empresa.nombre}?",
            mensaje = "Verás la app como su administrador. Para volver al panel toca Terminar en la barra roja.",
            textoConfirmar = "Entrar",
            textoCancelar = "Cancelar",
            color = CrediAzul,
            onConfirmar = { dialogo = null; vm.entrar() },
            onCancelar = { dialogo = null },
        )
        "estado" -> {
            // Read once here so title, message, colour and target state all agree: an active
            // company goes to "suspendida", any other one to "activa".
            val activa = empresa.estado == "activa"
            // ROJO and VERDE come from elsewhere in this package; red marks the suspension and
            // green the reactivation.
            DialogoConfirmar(
                titulo = if (activa) "¿Suspender ${empresa.nombre}?" else "¿Reactivar ${empresa.nombre}?",
                mensaje = if (activa) "Sus usuarios no podrán entrar mientras esté suspendida." else "Sus usuarios podrán volver a entrar.",
                textoConfirmar = if (activa) "Suspender" else "Reactivar",
                textoCancelar = "Cancelar",
                color = if (activa) ROJO else VERDE,
                onConfirmar = { dialogo = null; vm.cambiarEstado(if (activa) "suspendida" else "activa") },
                onCancelar = { dialogo = null },
            )
        }
        "editar" -> DialogoEditar(empresa, catalogos?.planes.orEmpty(), guardando, { dialogo = null }, vm::editar)
        "renovar" -> DialogoPago(
            titulo = "Renovar ${empresa.nombre}",
            montoInicial = empresa.planPrecio ?: 0.0,
            dias = catalogos?.diasRenovar.orEmpty(),
            metodos = catalogos?.metodosPago.orEmpty(),
            guardando = guardando,
            onCancelar = { dialogo = null },
            conSinCobro = true,
        ) { _, dias, sinCobro, monto, metodo, fecha, referencia, nota -> vm.renovar(dias, sinCobro, monto, metodo, fecha, referencia, nota) }
    }
    // State inside let leaves composition when claveDe is null, and remember is keyed by u.id, so
    // every opening starts with an empty password.
    claveDe?.let { u ->
        var clave by remember(u.id) { mutableStateOf("") }
        // The password is sent as typed; the six-character minimum in the hint is not checked
        // here.
        DialogoSa("Nueva clave de ${u.usuario}", "Restablecer", guardando, { claveDe = null }, { vm.restablecerClave(u.id, clave) }) {
            CampoTexto(clave, "Nueva contraseña", { clave = it }, ayuda = "Mínimo 6 caracteres; díctasela al usuario")
        }
    }
}

/** Una fila de botones del mismo ancho. */
@Composable
private fun Botones(vararg botones: Pair<String, () -> Unit>) {
    // Each button gets weight(1f), so two or three buttons split the row evenly; single-line
    // labels and narrow side padding keep every row the same height.
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        botones.forEach { (texto, alTocar) ->
            OutlinedButton(onClick = alTocar, modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 6.dp)) {
                Text(texto, maxLines = 1)
            }
        }
    }
}

/**
 * The header reads "plan · price al mes"; with no plan and no price it falls back to "Sin plan"
 * and a price of 0.0 formatted by dineroExacto.
 */
@Composable
private fun FichaEmpresa(e: SaEmpresa) {
    CajitaSuave {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${e.plan ?: "Sin plan"} · ${dineroExacto(e.planPrecio ?: 0.0)} al mes",
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            EtiquetaEstado(textoSituacion(e.estado), colorSituacion(e.estado))
        }
        Spacer(Modifier.height(6.dp))
        // Pairs of label and value; any null or blank value skips its line. Vence appends the text
        // from textoDias in parentheses when there is one, and Titular becomes null when both name
        // and document are missing. The usage lines are never blank, e.g. 120 clients with no
        // maximum read "120 de sin límite".
        listOf(
            "Vence" to e.fechaVencimiento?.let { fechaPeru(it) + (textoDias(e.diasRestantes)?.let { d -> " ($d)" } ?: "") },
            "Creada" to e.creadoEn?.let { fechaPeru(it) },
            "RUC" to e.ruc,
            "Razón social" to e.razonSocial,
            "Titular" to listOfNotNull(e.titular, e.titularDoc).joinToString(" · ").ifEmpty { null },
            "Celular" to e.celular,
            "Correo" to e.email,
            "Dirección" to e.direccion,
            "Clientes" to "${e.uso.clientes} de ${e.uso.maxClientes ?: "sin límite"}",
            "Cobradores" to "${e.uso.cobradores} de ${e.uso.maxCobradores ?: "sin límite"}",
        ).forEach { (etiqueta, valor) ->
            if (!valor.isNullOrBlank()) Text("$etiqueta: $valor", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** Un pago de la suscripción, con su comprobante para ver o compartir. */
@Composable
private fun FilaPago(p: SaPagoSuscripcion, bajando: Int?, onComprobante: (SaPagoSuscripcion, Boolean) -> Unit) {
    // The text column takes the remaining width so the receipt buttons or spinner stay at the
    // right edge.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // An annulled payment loses the green amount and is drawn in the muted
            // onSurfaceVariant colour.
            Text(
                "${p.numDoc} · ${dineroExacto(p.monto)}",
                fontWeight = FontWeight.Bold,
                color = if (p.anulado) MaterialTheme.colorScheme.onSurfaceVariant else VERDE,
            )
            // Null parts are dropped before joining. Days appear only when greater than zero, e.g.
            // 30 days with an end date gives "+30 días hasta" and that date; "ANULADO" is added
            // last only for annulled payments.
            Text(
                listOfNotNull(
                    fechaPeru(p.fechaPago), p.metodo,
                    p.dias?.takeIf { it > 0 }?.let { "+$it días" + (p.hasta?.let { h -> " hasta ${fechaPeru(h)}" } ?: "") },
                    "ANULADO".takeIf { p.anulado },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = if (p.anulado) ROJO else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Only the row whose id matches bajando swaps both buttons for a spinner; the other rows
        // keep their buttons.
        if (bajando == p.id) {
            CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(22.dp), strokeWidth = 2.dp)
        } else {
            // The click handlers are built by VerComprobante and DescargarComprobante from
            // onComprobante and this payment.
            IconButton(onClick = VerComprobante(onComprobante, p)) { Icon(Icons.Default.Visibility, "Ver comprobante") }
            IconButton(onClick = DescargarComprobante(onComprobante, p)) { Icon(Icons.Default.Download, "Descargar comprobante") }
        }
    }
}

/**
 * The fields are remembered without keys, so they are seeded from e when the dialog enters
 * composition and keep the edits across recompositions; all four values are sent as strings, and
 * the date is not checked against the aaaa-mm-dd hint.
 */
@Composable
private fun DialogoEditar(
    e: SaEmpresa,
    planes: List<SaPlan>,
    guardando: Boolean,
    onCancelar: () -> Unit,
    onGuardar: (nombre: String, plan: String, vence: String, token: String) -> Unit,
) {
    var nombre by remember { mutableStateOf(e.nombre) }
    var plan by remember { mutableStateOf(e.planClave.orEmpty()) }
    var vence by remember { mutableStateOf(e.fechaVencimiento.orEmpty()) }
    var token by remember { mutableStateOf(e.reniecToken.orEmpty()) }
    DialogoSa("Editar empresa", "Guardar", guardando, onCancelar, { onGuardar(nombre, plan, vence, token) }) {
        CampoTexto(nombre, "Nombre de la empresa", { nombre = it })
        // The selector stores the plan's clave; the label adds the name and its current price.
        CampoSeleccion(plan, "Plan", planes.map { it.clave to "${it.nombre} · ${dineroExacto(it.precioVigente)}" }, { plan = it })
        CampoTexto(vence, "Vence (aaaa-mm-dd)", { vence = it })
        CampoTexto(token, "Token de RENIEC", { token = it }, ayuda = "Para consultar DNI desde la app")
    }
}
