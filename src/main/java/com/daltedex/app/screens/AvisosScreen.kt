/*
 * Shows the user's own notices and lets them send a new one to the office. AvisosViewModel exposes
 * two flows. `state` drives the loading, error or list view and the header badge, while `form`
 * follows each send attempt. Opening the dialog only flips a local flag. Confirming calls
 * `vm.reportar` and closes the dialog at once, and the result comes back through `form`, where an
 * effect turns it into a snackbar. The list, rows and type picker below hold no data of their own
 * and are fed entirely by this screen.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.PastillaClara
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.models.Aviso
import com.daltedex.app.models.AvisosData
import com.daltedex.app.models.TiposIncidencia
import com.daltedex.app.viewmodel.AvisosViewModel
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.UiState

/**
 * Avisos / buzon. Se ve la lista de avisos propios y se cargan nuevos.
 */
@Composable
fun AvisosScreen(onBack: (() -> Unit)? = null) {
    // `viewModel()` returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // one survives recomposition and configuration changes.
    val vm: AvisosViewModel = viewModel()
    val uiState by vm.state.collectAsState()
    val form by vm.form.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Controls whether the dialog is shown; it uses plain `remember`, so an open dialog is not
    // restored after the activity is recreated.
    var reportando by remember { mutableStateOf(false) }

    // Keyed on `form`, so the block reruns on every new form value. Both `Ok` and `Error` first
    // show their message and then reset the form through `vm.limpiar`, while any other state, such
    // as `Guardando`, is ignored.
    LaunchedEffect(form) {
        when (val f = form) {
            is FormState.Ok -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            is FormState.Error -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            else -> Unit
        }
    }

    // The dialog leaves composition when the flag is false, so its remembered type and text start
    // fresh on every opening.
    if (reportando) {
        DialogoNuevoAviso(
            guardando = form is FormState.Guardando,
            onCancelar = { reportando = false },
            onConfirmar = { tipo, desc -> vm.reportar(tipo, desc); reportando = false },
        )
    }

    // The badge reads the open count only from an `Ok` state. Loading and error count as 0, which
    // hides it.
    Scaffold(
        topBar = {
            val abiertas = (uiState as? UiState.Ok)?.data?.abiertas ?: 0
            CabeceraMarca(
                titulo = "Avisos",
                onBack = onBack,
                derecha = when {
                    // Singular and plural wording, so 1 gives "1 sin responder" and 3 gives "3 sin
                    // responder". Zero or a negative count shows no badge.
                    abiertas == 1 -> "1 sin responder"
                    abiertas > 1 -> "$abiertas sin responder"
                    else -> null
                }?.let { texto -> { PastillaClara(texto) } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
        ) {
            // Exactly one of the three views fills the padded column, depending on the current
            // load state.
            when (val state = uiState) {
                is UiState.Loading -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { CircularProgressIndicator() }
                is UiState.Error -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // Retrying asks the view model to reload, and the new state replaces this
                    // error view through the collected flow.
                    Button(onClick = { vm.cargar() }) { Text("Reintentar") }
                }
                is UiState.Ok -> ListaAvisos(state.data, onNuevo = { reportando = true })
            }
        }
    }
}

/**
 * Lazy list whose first item is always the send button. It is followed by either a single
 * empty-state message or one row per notice, then a bottom spacer.
 */
@Composable
private fun ListaAvisos(datos: AvisosData, onNuevo: () -> Unit) {
    LazyColumn {
        item {
            Spacer(Modifier.height(12.dp))
            Button(onClick = onNuevo, modifier = Modifier.fillMaxWidth()) {
                Text("Enviar un aviso")
            }
            Spacer(Modifier.height(14.dp))
        }
        // An empty list still renders the button, so the user can send the first notice.
        if (datos.avisos.isEmpty()) {
            item {
                Text("Tus avisos enviados a la oficina se ven aquí.")
            }
        } else items(datos.avisos) { FilaAviso(it) }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Renders one notice as a soft card. Its colour is picked once from `abierta`, using PENDIENTE for
 * open notices and PAGADO for resolved ones, and is shared by the status chip's text and its 12%
 * tinted background.
 */
@Composable
fun FilaAviso(aviso: Aviso) {
    val color = if (aviso.abierta) ChartPalette.PENDIENTE else ChartPalette.PAGADO
    CajitaSuave(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Prefers the type name supplied with the notice and falls back to looking up the raw
            // type key. The weight lets long titles wrap while the chip keeps its natural width.
            Text(
                aviso.tipoNombre ?: TiposIncidencia.nombre(aviso.tipo),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            Text(
                if (aviso.abierta) "Sin responder" else "Resuelto",
                color = color,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(color.copy(alpha = 0.12f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
        // The client line appears only when the notice carries one.
        aviso.cliente?.let {
            Text(it, color = ChartPalette.ACTIVO, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(4.dp))
        Text(aviso.descripcion, style = MaterialTheme.typography.bodySmall)
        // The reply block appears only when a reply exists.
        aviso.respuesta?.let {
            Spacer(Modifier.height(8.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(ChartPalette.PAGADO.copy(alpha = 0.10f))
                    .padding(10.dp)
            ) {
                // The header names who resolved the notice when known, so a `resueltaPor` of "Ana"
                // gives "Respuesta de Ana", and null gives just "Respuesta".
                Text(
                    "Respuesta${aviso.resueltaPor?.let { " de $it" } ?: ""}",
                    color = ChartPalette.PAGADO,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
        }
        aviso.creadoEn?.let {
            Spacer(Modifier.height(6.dp))
            // The creation timestamp is shown exactly as received, with no formatting.
            Text(it, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Form for a new notice. The type starts at the "seguridad" key and the description starts empty.
 * Confirm passes the selected key and the raw, untrimmed text upward, and the caller decides what
 * happens next.
 */
@Composable
fun DialogoNuevoAviso(
    guardando: Boolean,
    onCancelar: () -> Unit,
    onConfirmar: (String, String) -> Unit,
) {
    var tipo by remember { mutableStateOf("seguridad") }
    var desc by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onCancelar,
        shape = RoundedCornerShape(28.dp),
        tonalElevation = 6.dp,
        title = { Text("Avisar a un cobrador") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each entry destructures into a key and a display name. Tapping a row stores its
                // key, so exactly one type is always selected.
                TiposIncidencia.TODOS.forEach { (clave, nombre) ->
                    FilaElegible(nombre, tipo == clave) { tipo = clave }
                }
                Spacer(Modifier.height(10.dp))
                // `minLines` keeps at least two visible lines, and the surrounding scroll keeps
                // the field reachable when the type list is long.
                OutlinedTextField(
                    value = desc, onValueChange = { desc = it },
                    label = { Text("Cuéntale que pasó") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirmar(tipo, desc) },
                enabled = !guardando && desc.isNotBlank(),
            ) { Text(if (guardando) "Enviando..." else "Enviar aviso") }
        },
        dismissButton = {
            TextButton(onClick = onCancelar) { Text("Cancelar") }
        },
    )
}

/**
 * Single-choice row. Modifier order matters here: clipping before the background and click rounds
 * both the tint and the ripple, and the padding after `clickable` makes the whole padded area
 * tappable.
 */
@Composable
private fun FilaElegible(texto: String, elegida: Boolean, onClick: () -> Unit) {
    val color = ChartPalette.PENDIENTE
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (elegida) color.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        // The indicator circle is filled with the accent colour and shows a white check when
        // chosen. Otherwise it shows a plain outline-coloured dot.
        Box(
            Modifier.size(18.dp)
                .clip(CircleShape)
                .background(
                    if (elegida) color
                    else MaterialTheme.colorScheme.outlineVariant
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (elegida) Icon(
                Icons.Filled.CheckCircle, contentDescription = null,
                modifier = Modifier.size(12.dp), tint = Color.White,
            )
        }
        Spacer(Modifier.size(10.dp))
        // Bold text repeats the selected state, so it does not rely on colour alone.
        Text(
            texto,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (elegida) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
