/*
 * The platform panel of the superadmin: the platform's figures, the companies by situation (chart,
 * filter chips and list), the income by month, shortcuts to the other panel screens, the change of
 * the superadmin's own password and the logout. It also holds what the Sa* screens share: the
 * VERDE/ROJO colours, the situation colours and names, the scaffold with its header and snackbar,
 * the loading/error/data switch, the effect that shows an action's result and the form dialog.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.AddBusiness
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Workspaces
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.R
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaAccion
import com.daltedex.app.components.CajitaDato
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.EtiquetaEstado
import com.daltedex.app.components.charts.BarChart
import com.daltedex.app.components.charts.Barra
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.components.charts.DonutChart
import com.daltedex.app.components.charts.Porcion
import com.daltedex.app.core.dineroCorto
import com.daltedex.app.core.fechaPeru
import com.daltedex.app.models.EmpresaSaaS
import com.daltedex.app.models.SuperadminData
import com.daltedex.app.ui.theme.CrediAzul
import com.daltedex.app.ui.theme.CrediRojo
import com.daltedex.app.ui.theme.CrediVerde
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.SuperadminViewModel
import com.daltedex.app.viewmodel.UiState
import kotlinx.coroutines.launch

/**
 * These colours are shared by the Sa screens; SaPlanesScreen uses them for state labels and the
 * delete actions.
 */
internal val VERDE = CrediVerde
internal val ROJO = CrediRojo

/**
 * The order must match the counts listed in SuperadminScreen (activas, porVencer, vencidas,
 * suspendidas). Those are zipped by position, and the chips read porciones[i] by the same index.
 */
private val SITUACIONES = listOf("activa" to "Activas", "por_vencer" to "Por vencer", "vencida" to "Vencidas", "suspendida" to "Suspendidas")

/** Color de la situación o del estado de una empresa. */
internal fun colorSituacion(s: String) = when (s) {
    "activa" -> ChartPalette.AL_DIA
    "por_vencer" -> ChartPalette.POR_VENCER
    "vencida" -> ChartPalette.VENCIDA
    else -> ChartPalette.SUSPENDIDA
}

/** "por_vencer" → "Por vencer". */
internal fun textoSituacion(s: String) = s.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** Días que le quedan a una suscripción, o los que lleva vencida. */
internal fun textoDias(dias: Int?) = dias?.let { if (it < 0) "venció hace ${-it} días" else "quedan $it días" }

/** Pantalla del panel: cabecera, snackbar y una lista con el contenido. */
@Composable
internal fun PantallaSa(
    titulo: String,
    snackbar: SnackbarHostState,
    onBack: (() -> Unit)? = null,
    subtitulo: String? = null,
    derecha: (@Composable () -> Unit)? = null,
    boton: @Composable () -> Unit = {},
    contenido: LazyListScope.() -> Unit,
) {
    // The bottom content padding of 88dp lets the last item scroll clear of a floating button.
    Scaffold(
        topBar = { CabeceraMarca(titulo, subtitulo, onBack, derecha = derecha) },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = boton,
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 88.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = contenido,
        )
    }
}

/** Cargando, el error con su reintento, o el contenido con los datos. */
internal fun <T> LazyListScope.segunEstado(estado: UiState<T>, reintentar: () -> Unit, contenido: LazyListScope.(T) -> Unit) {
    // Loading and Error each add one item. On Ok, the caller's block adds its own items with the
    // data.
    when (estado) {
        is UiState.Loading -> item { Cargando() }
        is UiState.Error -> item { ErrorCarga(estado.message, reintentar) }
        is UiState.Ok -> contenido(estado.data)
    }
}

/** Muestra el resultado de una acción en el snackbar y deja el formulario libre; [alGuardar] corre si salió bien. */
@Composable
internal fun AvisoResultado(form: FormState, snackbar: SnackbarHostState, limpiar: () -> Unit, alGuardar: () -> Unit = {}) {
    // This scope belongs to the composition, not to the effect. limpiar() changes form, which
    // cancels and restarts the effect, and a showSnackbar running inside the effect would be cut
    // off with it.
    val alcance = rememberCoroutineScope()
    // Restarts on every new form value. Only Ok and Error go on; every other state leaves the
    // effect without doing anything.
    LaunchedEffect(form) {
        val mensaje = when (form) {
            is FormState.Ok -> form.mensaje.also { alGuardar() }
            is FormState.Error -> form.mensaje
            else -> return@LaunchedEffect
        }
        // Clearing first frees the form at once, so the next action is not blocked while the
        // message is on screen. alGuardar has already run for Ok.
        limpiar()
        alcance.launch { snackbar.showSnackbar(mensaje) }
    }
}

/** Diálogo de un formulario del panel; queda abierto hasta que la acción sale bien. */
@Composable
internal fun DialogoSa(
    titulo: String,
    textoGuardar: String,
    guardando: Boolean,
    onCancelar: () -> Unit,
    onGuardar: () -> Unit,
    contenido: @Composable ColumnScope.() -> Unit,
) {
    // Tapping outside or pressing back calls onCancelar, the same as the Cancel button. Cancel
    // stays enabled while saving, and only the save button is disabled.
    AlertDialog(
        onDismissRequest = onCancelar,
        confirmButton = {
            TextButton(onClick = onGuardar, enabled = !guardando) { Text(if (guardando) "Guardando..." else textoGuardar) }
        },
        dismissButton = { TextButton(onClick = onCancelar) { Text("Cancelar") } },
        title = { Text(titulo) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), content = contenido) },
    )
}

/** Filas de dos tarjetas. */
@Composable
internal fun <T> DeADos(elementos: List<T>, tarjeta: @Composable (T, Modifier) -> Unit) {
    // Items are grouped into rows of two, each weighted 1. Five items make rows of 2, 2 and 1, and
    // the last card fills its row alone.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        elementos.chunked(2).forEach { fila ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { fila.forEach { tarjeta(it, Modifier.weight(1f)) } }
        }
    }
}

/**
 * Panel del superadmin: las empresas de la plataforma por situación, sus cifras y los accesos a
 * facturación, auditoría, planes, marca y versiones de la app.
 */
@Composable
fun SuperadminScreen(
    onBackToLogin: () -> Unit,
    onEmpresaSelected: (Int) -> Unit,
    onNuevaEmpresa: () -> Unit,
    onFacturacion: () -> Unit,
    onAuditoria: () -> Unit,
    onPlanes: () -> Unit,
    onMarca: () -> Unit,
    onAppVersion: () -> Unit,
) {
    // The panel's data, its form state and the logged-in name (vm.nombre()) all come from this
    // view model.
    val vm: SuperadminViewModel = viewModel()
    val state by vm.state.collectAsState()
    val form by vm.form.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // True while the dialog for changing the password is open.
    var cambiandoClave by remember { mutableStateOf(false) }
    // Situación elegida en los chips; null muestra todas las empresas.
    var filtro by remember { mutableStateOf<String?>(null) }
    // The password dialog closes only on a successful change. On an error it stays open with what
    // was typed.
    AvisoResultado(form, snackbar, vm::limpiarForm) { cambiandoClave = false }

    PantallaSa(
        titulo = "Plataforma",
        snackbar = snackbar,
        subtitulo = vm.nombre(),
        derecha = {
            IconButton(onClick = { cambiandoClave = true }) { Icon(Icons.Rounded.Key, "Cambiar mi contraseña", tint = Color.White) }
            IconButton(onClick = { vm.logout(); onBackToLogin() }) { Icon(Icons.AutoMirrored.Rounded.Logout, "Cerrar sesión", tint = Color.White) }
        },
    ) {
        // porciones is rebuilt each time there is data. It feeds both the chart and the chip
        // counts.
        segunEstado(state, vm::cargar) { d ->
            val porciones = with(d.situacion) { listOf(activas, porVencer, vencidas, suspendidas) }
                .zip(SITUACIONES) { n, (clave, texto) -> Porcion(texto, n, colorSituacion(clave)) }
            // The six totals come first, as tiles two per row.
            item { Cifras(d) }
            // The chart uses the same four counts as the chips.
            item { CajitaSuave { DonutChart("Empresas por situación", porciones) } }
            // One bar per month, with its label and amount.
            item { CajitaSuave { BarChart("Cobrado por mes", d.ingresosMeses.map { Barra(it.label, it.monto) }) } }
            // Six shortcut tiles, two per row, each calling the callback in its triple.
            item {
                DeADos(
                    listOf(
                        Triple("Nueva empresa", Icons.Rounded.AddBusiness, onNuevaEmpresa),
                        Triple("Facturación", Icons.AutoMirrored.Rounded.ReceiptLong, onFacturacion),
                        Triple("Auditoría", Icons.Rounded.History, onAuditoria),
                        Triple("Planes", Icons.Rounded.Workspaces, onPlanes),
                        Triple("Marca", Icons.Rounded.Palette, onMarca),
                        Triple("Versiones", Icons.Rounded.SystemUpdate, onAppVersion),
                    )
                ) { (texto, icono, alTocar), m -> CajitaAccion(icono, texto, CrediAzul, m, onClick = alTocar) }
            }
            item {
                // Tapping the selected chip again sets the filter back to null, which shows every
                // company.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip's count comes from porciones[i], so it relies on SITUACIONES and the
                    // count list being in the same order.
                    SITUACIONES.forEachIndexed { i, (clave, texto) ->
                        FilterChip(
                            selected = filtro == clave,
                            onClick = { filtro = if (filtro == clave) null else clave },
                            label = { Text("$texto (${porciones[i].valor})") },
                        )
                    }
                }
            }
            // With a filter set, a company whose situacion is none of the four keys matches no
            // chip. It still shows when the filter is null.
            val empresas = d.empresas.filter { filtro == null || it.situacion == filtro }
            // The message shows both when no company matches the chosen filter and when there are
            // no companies at all.
            if (empresas.isEmpty()) item { Vacio("No hay empresas en esta situación.") }
            // The company id is the item key, and a tap passes that id to onEmpresaSelected.
            items(empresas, key = { it.id }) { e -> FilaEmpresa(e) { onEmpresaSelected(e.id) } }
        }
    }

    // The dialog leaves composition when closed, so its fields start empty each time it opens.
    if (cambiandoClave) DialogoMiClave(form is FormState.Guardando, { cambiandoClave = false }, vm::cambiarMiClave)
}

@Composable
private fun Cifras(d: SuperadminData) {
    // Six tiles in three rows. The counts are shown as plain numbers, and mrr and cobradoMes go
    // through dineroCorto.
    DeADos(
        listOf(
            Triple("Empresas", "${d.totalEmpresas}", R.drawable.ic3d_oficina),
            Triple("Usuarios", "${d.totalUsuarios}", R.drawable.ic3d_usuarios),
            Triple("Clientes", "${d.totalClientes}", R.drawable.ic3d_clientes),
            Triple("Préstamos", "${d.totalPrestamos}", R.drawable.ic3d_cartera),
            Triple("Ingreso mensual", dineroCorto(d.mrr), R.drawable.ic3d_ganancia),
            Triple("Cobrado este mes", dineroCorto(d.cobradoMes), R.drawable.ic3d_dinero),
        )
    ) { (etiqueta, valor, icono), m -> CajitaDato(Icons.Rounded.Workspaces, etiqueta, valor, CrediAzul, m, icono3d = icono) }
}

@Composable
private fun FilaEmpresa(e: EmpresaSaaS, onClick: () -> Unit) {
    // listOfNotNull drops missing parts. A plan named "Pro" with no end date and diasRestantes −3
    // shows "Pro · venció hace 3 días".
    CajitaSuave(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(e.nombre, fontWeight = FontWeight.Bold)
                Text(
                    listOfNotNull(e.plan, e.fechaVencimiento?.let { "vence ${fechaPeru(it)}" }, textoDias(e.diasRestantes)).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A situation that is none of the three named keys is coloured as suspended.
            EtiquetaEstado(textoSituacion(e.situacion), colorSituacion(e.situacion))
        }
    }
}

@Composable
private fun DialogoMiClave(guardando: Boolean, onCancelar: () -> Unit, onGuardar: (String, String, String) -> Unit) {
    var actual by remember { mutableStateOf("") }
    var nueva by remember { mutableStateOf("") }
    var repetir by remember { mutableStateOf("") }
    DialogoSa("Cambiar mi contraseña", "Cambiar", guardando, onCancelar, { onGuardar(actual, nueva, repetir) }) {
        CampoTexto(actual, "Contraseña actual", { actual = it }, esClave = true)
        CampoTexto(nueva, "Nueva contraseña", { nueva = it }, esClave = true, ayuda = "Mínimo 6 caracteres")
        CampoTexto(repetir, "Repite la nueva contraseña", { repetir = it }, esClave = true)
    }
}
