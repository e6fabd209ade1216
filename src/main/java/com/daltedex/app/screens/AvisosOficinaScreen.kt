/*
 * Shows the notices that route collectors report, split into a pending tab and a resolved tab,
 * with the data coming from AvisosOficinaViewModel's state flows. The screen collects the selected
 * filter, the list data and the form result. A tab click reloads through cargar with "abierta" or
 * "resuelta", and each notice is drawn by TarjetaAviso. Pressing Resolver stores that notice in
 * local state, which opens a dialog; confirming calls resolver with the notice id and the comment.
 * The Ok or Error outcome then arrives through the form flow and appears in a snackbar before
 * limpiar resets it.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.fechaPeru
import com.daltedex.app.models.AvisoOficina
import com.daltedex.app.models.AvisosOficinaData
import com.daltedex.app.viewmodel.AvisosOficinaViewModel
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.UiState

/**
 * Bandeja de avisos que reportan los cobradores de la ruta, con pestañas
 * de pendientes y resueltos; cada aviso pendiente se puede resolver con
 * una respuesta opcional.
 */
@Composable
fun AvisosOficinaScreen(
    onBack: () -> Unit,
    onAbrirPrestamo: (Int) -> Unit,
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the loaded
    // list survives recomposition and configuration changes.
    val vm: AvisosOficinaViewModel = viewModel()
    // The selected filter as a string; every check below compares it only with "abierta", so any
    // other value behaves as the resolved tab.
    val estado by vm.estado.collectAsState()
    // Holds both the notice list and the pending and resolved counters shown in the tab labels.
    val datos by vm.datos.collectAsState()
    // Carries the outcome of resolver; it is reset through limpiar once shown.
    val form by vm.form.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // When null, no dialog is shown; when set, the dialog opens for that notice. It uses plain
    // remember, so an open dialog is lost on a configuration change.
    var resolviendo by remember { mutableStateOf<AvisoOficina?>(null) }

    // The Unit key runs this once when the screen enters composition, so the pending tab loads
    // first and recomposition never reloads it.
    LaunchedEffect(Unit) { vm.cargar("abierta") }

    // Keyed on form, so each new result restarts the effect and cancels a snackbar still waiting.
    // showSnackbar suspends until the snackbar is dismissed, and only then does limpiar clear the
    // result, so the same message is not shown twice.
    LaunchedEffect(form) {
        when (val f = form) {
            is FormState.Ok -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            is FormState.Error -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            else -> {}
        }
    }

    // Null while loading or on error, which drops the counts from the tab labels; with abiertas =
    // 3 the first tab reads "Pendientes (3)".
    val d = (datos as? UiState.Ok<AvisosOficinaData>)?.data

    Scaffold(
        topBar = { CabeceraMarca(titulo = "Avisos de la ruta", subtitulo = "Lo que reportan tus cobradores", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Index 0 only for exactly "abierta"; every other value selects index 1.
            PrimaryTabRow(selectedTabIndex = if (estado == "abierta") 0 else 1) {
                Tab(selected = estado == "abierta", onClick = { vm.cargar("abierta") },
                    text = { Text("Pendientes" + (d?.let { " (${it.abiertas})" } ?: "")) })
                Tab(selected = estado == "resuelta", onClick = { vm.cargar("resuelta") },
                    text = { Text("Resueltos" + (d?.let { " (${it.resueltas})" } ?: "")) })
            }
            // Smart-casting datos to ds lets each branch read its own payload: the message on
            // error, the list on success.
            when (val ds = datos) {
                is UiState.Loading -> Cargando()
                is UiState.Error -> ErrorCarga(ds.message, { vm.cargar() })
                is UiState.Ok -> {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        val avisos = ds.data.avisos
                        // An empty list still reaches items() below, which then adds nothing, so
                        // the placeholder is the only row.
                        if (avisos.isEmpty()) {
                            item {
                                // The placeholder text depends on the tab, so an empty pending
                                // list reads as everything being in order.
                                Vacio(if (estado == "abierta") "Todo en orden: no hay avisos pendientes."
                                      else "Todavía no hay avisos resueltos.")
                            }
                        }
                        // Keying by id keeps each row's identity across reloads; LazyColumn throws
                        // on a duplicate key, so ids must be unique within one list.
                        items(avisos, key = { it.id }) { aviso ->
                            TarjetaAviso(
                                a = aviso,
                                puedeResolver = ds.data.puedeResolver,
                                ocupado = form is FormState.Guardando,
                                onResolver = { resolviendo = aviso },
                                onReabrir = { vm.reabrir(aviso.id) },
                                onAbrirPrestamo = aviso.prestamoId?.takeIf { it > 0 }?.let { id -> { onAbrirPrestamo(id) } },
                            )
                        }
                    }
                }
            }
        }
    }

    // Composed after the Scaffold, so the dialog sits over the screen. The comment text is
    // remembered per notice id and dropped when the dialog closes, so each opening starts with an
    // empty field.
    resolviendo?.let { a ->
        var comentario by remember(a.id) { mutableStateOf("") }
        // Confirming sends the id and the current text, then closes at once without waiting; the
        // result only shows up later through form. Dismissing or Cancel just clears resolviendo
        // and never calls the view model.
        AlertDialog(
            onDismissRequest = { resolviendo = null },
            confirmButton = {
                TextButton(onClick = { vm.resolver(a.id, comentario); resolviendo = null }) { Text("Resolver") }
            },
            dismissButton = { TextButton(onClick = { resolviendo = null }) { Text("Cancelar") } },
            title = { Text("Resolver aviso") },
            text = {
                Column {
                    // Repeats the notice's type and description so the user can see what they are
                    // resolving.
                    Text(a.tipoNombre + ": " + a.descripcion, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    // onValueChange keeps only the first 400 characters, so pasting 450 characters
                    // stores 400.
                    OutlinedTextField(
                        value = comentario,
                        onValueChange = { comentario = it.take(400) },
                        label = { Text("Respuesta al cobrador (opcional)") },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 2,
                    )
                }
            },
        )
    }
}

/**
 * A stateless card: puedeResolver and ocupado control the action buttons, and a null
 * onAbrirPrestamo hides the loan button.
 */
@Composable
private fun TarjetaAviso(
    a: AvisoOficina,
    puedeResolver: Boolean,
    ocupado: Boolean,
    onResolver: () -> Unit,
    onReabrir: () -> Unit,
    onAbrirPrestamo: (() -> Unit)?,
) {
    CajitaSuave(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the type take the spare width so the date stays at the right edge;
            // the colour switches on abierta.
            Text(a.tipoNombre, modifier = Modifier.weight(1f), color = if (a.abierta) ChartPalette.PENDIENTE else ChartPalette.PAGADO, fontWeight = FontWeight.Bold)
            // take(10) keeps at most the first ten characters of creadoEn; a null value passes
            // null on to fechaPeru.
            Text(fechaPeru(a.creadoEn?.take(10)), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        Text(a.descripcion, style = MaterialTheme.typography.bodyMedium)
        // listOfNotNull drops a missing client or collector, so the separator appears only when
        // both are present; with neither, the text below is empty but still composed.
        val resto = listOfNotNull(
            a.cliente?.let { "Cliente: $it" },
            a.cobrador?.let { "Cobrador: $it" },
        ).joinToString(" · ")
        Text(resto, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

        // Resolved notices add a response line; with neither resueltaPor nor respuesta it reads
        // "Respuesta: sin comentario".
        if (!a.abierta) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Respuesta" + (a.resueltaPor?.let { " de $it" } ?: "") + ": " + (a.respuesta ?: "sin comentario"),
                color = ChartPalette.PAGADO, style = MaterialTheme.typography.bodySmall,
            )
        }

        // The button row and its spacer appear only when at least one action is available.
        if (puedeResolver || onAbrirPrestamo != null) {
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (puedeResolver) {
                    // An open notice gets Resolver and a resolved one gets Reabrir; both are
                    // disabled while ocupado is true.
                    if (a.abierta) {
                        Button(onClick = onResolver, enabled = !ocupado) { Text("Resolver") }
                    } else {
                        OutlinedButton(onClick = onReabrir, enabled = !ocupado) { Text("Reabrir") }
                    }
                }
                // This button ignores ocupado and stays enabled whenever a callback is given.
                if (onAbrirPrestamo != null) {
                    OutlinedButton(onClick = onAbrirPrestamo) { Text("Ver préstamo") }
                }
            }
        }
    }
}
