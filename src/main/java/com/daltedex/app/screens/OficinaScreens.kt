/*
 * The office screens, joined from the OficinaScreens parts: the export card of the reports,
 * Sucursales, Planilla and Auditoría, and their private helpers for form screens: one shows an Ok
 * or Error FormState in a snackbar and then resets it, one shows a yes/no dialog, and one parses
 * typed decimals.
 */
package com.daltedex.app.screens

import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.ui.graphics.Color
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.core.fechaPeru
import com.daltedex.app.models.PlanillaMovimiento
import com.daltedex.app.models.RegistroAuditoria
import com.daltedex.app.ui.theme.enCifras
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.font.FontWeight
import com.daltedex.app.viewmodel.FormState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TableView
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.viewmodel.ExportarViewModel
import com.daltedex.app.components.CajitaSuave
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.models.Sucursal
import com.daltedex.app.viewmodel.SucursalesViewModel
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.daltedex.app.viewmodel.UiState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import com.daltedex.app.models.PlanillaData
import com.daltedex.app.models.PlanillaLinea
import com.daltedex.app.models.PlanillaTrabajador
import com.daltedex.app.viewmodel.PlanillaViewModel
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import com.daltedex.app.core.dineroExacto
import androidx.compose.foundation.clickable
import androidx.compose.material3.RadioButton
import com.daltedex.app.models.CajaAbierta
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.saveable.rememberSaveable
import com.daltedex.app.viewmodel.AuditoriaViewModel
import com.daltedex.app.models.AuditoriaData

// Shows the form's result message in the snackbar, then clears the form state.
@Composable
private fun AvisoForm(form: FormState, snackbar: SnackbarHostState, limpiar: () -> Unit) {
    // Keyed on form, so a new state restarts the effect and cancels the old one; showSnackbar
    // suspends until the message is dismissed or times out, so limpiar runs only after that.
    LaunchedEffect(form) {
        when (form) {
            is FormState.Ok -> { snackbar.showSnackbar(form.mensaje); limpiar() }
            is FormState.Error -> { snackbar.showSnackbar(form.mensaje); limpiar() }
            else -> {}
        }
    }
}

/**
 * Back, outside tap and Cancelar all call onNo; peligro paints the confirm label in the theme's
 * error color.
 */
@Composable
private fun Confirmar(
    titulo: String, texto: String, boton: String, peligro: Boolean,
    onNo: () -> Unit, onSi: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onNo,
        title = { Text(titulo) },
        text = { Text(texto) },
        confirmButton = {
            TextButton(
                onClick = onSi,
                colors = if (peligro) ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                else ButtonDefaults.textButtonColors()
            ) { Text(boton, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onNo) { Text("Cancelar") } }
    )
}

/** Acepta coma o punto como separador decimal; null si no es un número válido. */
private fun numero(texto: String): Double? =
    texto.replace(",", ".").trim().toDoubleOrNull()

/*
 * Renders an export card that starts report downloads through ExportarViewModel and reflects its
 * state. The `generando` flow holds the key of the export in progress, or null when idle. While it
 * is set, every button is disabled and the matching one shows a spinner. The `aviso` flow carries
 * a message that is shown and then cleared after five seconds through `limpiarAviso`.
 */
// Export card: one button per report, laid out two per row, plus the status message.
@Composable
fun TarjetaExportar(vm: ExportarViewModel, desde: String, hasta: String) {
    // This is null when idle, otherwise the `tipo` key of the running export. It drives both
    // button enablement and which button spins.
    val generando by vm.generando.collectAsState()
    val aviso by vm.aviso.collectAsState()

    CajitaSuave {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.TableView, null, Modifier.size(20.dp),
                tint = ChartPalette.PAGADO
            )
            Text("  Exportar a Excel", fontWeight = FontWeight.Bold)
        }
        Text(
            "Cobranzas usa el rango de fechas de arriba; los demás salen al día de hoy.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(6.dp))
        // The first value of each pair is the key sent to `vm.exportar` and compared with
        // `generando`; the second is only the label. Five entries chunked by two give rows of 2, 2
        // and 1.
        val botones = listOf(
            "pagos" to "Cobranzas",
            "prestamos" to "Préstamos",
            "cuotas" to "Cuotas",
            "morosos" to "Clientes morosos",
            "clientes" to "Clientes"
        )
        botones.chunked(2).forEach { fila ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                fila.forEach { (tipo, etiqueta) ->
                    OutlinedButton(
                        onClick = { vm.exportar(tipo, desde, hasta) },
                        enabled = generando == null,
                        modifier = Modifier.weight(1f)
                    ) {
                        // Matching on this button's own key keeps the spinner on the button that
                        // started the export while the others keep their labels.
                        if (generando == tipo) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        } else {
                            Text(etiqueta, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                // Keeps a lone button at half width.
                if (fila.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        aviso?.let {
            Text(it, color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
            // Keyed on the message text, so a different message cancels the pending wait and
            // starts a fresh 5000 ms one. If `aviso` turns null first, the effect leaves
            // composition and is cancelled.
            LaunchedEffect(it) {
                kotlinx.coroutines.delay(5000)
                vm.limpiarAviso()
            }
        }
    }
}

/*
 * Lists branches from SucursalesViewModel and handles creating, editing and deleting them through
 * a dialog and a confirmation. Three remembered states (editando, nueva, aEliminar) are shared as
 * MutableState objects with the helper composables, so the floating button, list rows and dialog
 * buttons can open or close these overlays. Form results reach the user through AvisoForm and the
 * snackbar.
 */
// ============================================================ SUCURSALES
@Composable
fun SucursalesScreen(onBack: () -> Unit) {
    val vm: SucursalesViewModel = viewModel()
    // datos stays a State object so SucursalesContenido reads it. form is delegated, so a change
    // to it recomposes this function.
    val datos = vm.datos.collectAsState()
    val form by vm.form.collectAsState()
    val snackbar = remember { SnackbarHostState() }

    // vm.limpiar() is passed to AvisoForm as its callback.
    AvisoForm(form, snackbar) { vm.limpiar() }

    val editando = remember { mutableStateOf<Sucursal?>(null) }
    val nueva = remember { mutableStateOf(false) }
    val aEliminar = remember { mutableStateOf<Sucursal?>(null) }

    // These delegated reads make this function recompose whenever any of the three states changes.
    var sucursalEditada: Sucursal? by editando; var creandoSucursal: Boolean by nueva; var sucursalAEliminar: Sucursal? by aEliminar

    Scaffold(
        topBar = { CabeceraMarca("Sucursales", subtitulo = "Las sedes de tu empresa", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = { BotonNuevaSucursal(nueva) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { SucursalesContenido(vm, datos, editando, aEliminar, it) }

    // Formulario nueva/editar sucursal
    if (creandoSucursal || sucursalEditada != null) {
        // A null s means the dialog is in create mode.
        val s = sucursalEditada
        // Keyed on s?.id, so opening a different branch reseeds the fields. Because these
        // remembers sit inside the if, closing the dialog drops them and reopening starts fresh.
        val nombre = remember(s?.id) { mutableStateOf(s?.nombre ?: "") }
        val dir = remember(s?.id) { mutableStateOf(s?.direccion ?: "") }
        val tel = remember(s?.id) { mutableStateOf(s?.telefono ?: "") }
        AlertDialog(
            onDismissRequest = { cerrarFormularioSucursal(nueva, editando) },
            confirmButton = { BotonGuardarSucursal(vm, s, nombre, dir, tel, nueva, editando) },
            dismissButton = { BotonCancelarSucursal(nueva, editando) },
            title = { TituloFormularioSucursal(s) },
            text = { CamposSucursal(nombre, dir, tel) },
        )
    }

    // s is captured here so the title and onSi act on the same branch.
    sucursalAEliminar?.let { s ->
        Confirmar(
            titulo = "¿Eliminar ${s.nombre}?",
            texto = "Solo se puede eliminar si no tiene usuarios, clientes, préstamos ni cajas. Si los tiene, ciérrala para conservar el historial.",
            boton = "Eliminar", peligro = true,
            onNo = { cancelarEliminarSucursal(aEliminar) },
            onSi = { eliminarSucursal(vm, s, aEliminar) },
        )
    }
}

/*
 * Builds parts of a Compose screen for managing branches (Sucursal). A floating button opens a
 * dialog, a list body reacts to the view model's load state, and small helpers read and write
 * dialog fields, close the dialog and choose its title. The parts share MutableState holders
 * passed in by the caller: `nueva` and `editando` together decide whether the dialog creates or
 * edits. Retrying after an error calls `vm.cargar()`.
 */
// ----------------------------------------------------------------- Scaffold FAB
@Composable
private fun BotonNuevaSucursal(nueva: MutableState<Boolean>) {
    // Setting `nueva` to true opens the dialog in create mode, and it stays true until
    // `cerrarFormularioSucursal` clears it.
    FloatingActionButton(onClick = { nueva.value = true }) {
        Icon(Icons.Filled.Add, "Nueva sucursal")
    }
}

// ------------------------------------------------------------ contenido de lista
@Composable
private fun SucursalesContenido(
    vm: SucursalesViewModel,
    datos: State<UiState<List<Sucursal>>>,
    editando: MutableState<Sucursal?>,
    aEliminar: MutableState<Sucursal?>,
    padding: PaddingValues,
) {
    Column(Modifier.fillMaxSize().padding(padding)) {
        // Binding `s` lets the smart casts reach `message` and `data` inside the branches.
        when (val s = datos.value) {
            is UiState.Loading -> Cargando()
            is UiState.Error -> ErrorCarga(s.message) { vm.cargar() }
            is UiState.Ok -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by `id` keeps each row's state tied to the same branch when the list
                // changes, and Compose rejects duplicate keys.
                items(s.data, key = { it.id }) { suc ->
                    SucursalItem(suc, vm, editando, aEliminar)
                }
                // The empty trailing item adds one more slot, so `spacedBy` also leaves a 10.dp
                // gap after the last branch.
                item { }
            }
        }
    }
}

// Accesores de los campos del diálogo.
private fun MutableState<String>.sucursalesNombre(): String = this.value
/**
 * Each getter and setter pair works on the value of whichever state it is called on.
 */
private fun MutableState<String>.setSucursalesNombre(v: String) { this.value = v }
private fun MutableState<String>.sucursalesDireccion(): String = this.value
private fun MutableState<String>.setSucursalesDireccion(v: String) { this.value = v }
private fun MutableState<String>.sucursalesTelefono(): String = this.value
private fun MutableState<String>.setSucursalesTelefono(v: String) { this.value = v }

// Cierra el diálogo de alta/edición.
private fun cerrarFormularioSucursal(nueva: MutableState<Boolean>, editando: MutableState<Sucursal?>) {
    // Both flags are reset so the next opening does not carry over an earlier edit target.
    nueva.value = false
    editando.value = null
}

// Título según se cree o se edite una sucursal.
@Composable
private fun TituloFormularioSucursal(s: Sucursal?) {
    // A null branch means create mode.
    Text(if (s == null) "Nueva sucursal" else "Editar sucursal")
}

// Fila de una sucursal: tocarla la edita; el tacho pide confirmar su eliminación.
@Composable
private fun SucursalItem(suc: Sucursal, vm: SucursalesViewModel, editando: MutableState<Sucursal?>, aEliminar: MutableState<Sucursal?>) {
    CajitaSuave(Modifier.fillMaxWidth(), onClick = { editando.value = suc }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(suc.nombre + if (suc.esPrincipal) " · Principal" else "", fontWeight = FontWeight.Bold)
                Text(listOfNotNull(suc.direccion, suc.telefono).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall)
                Text("${suc.nUsuarios} usuarios · ${suc.nClientes} clientes · ${suc.nPrestamos} préstamos · ${dineroExacto(suc.cartera)}",
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = { aEliminar.value = suc }) {
                Icon(Icons.Filled.Delete, "Eliminar ${suc.nombre}", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/*
 * Composables and helpers here drive a branch editor dialog and a delete confirmation, with all
 * state held by the caller in MutableState holders they share. The editor writes the three text
 * states, and the save button reads them, hands them to the view model, then resets nueva and
 * editando. The caller must pass the same state instances to the editor and the buttons, or saving
 * would send stale text.
 */
// Form fields of the Sucursales editor dialog; input is cut to each field's maximum length.
@Composable
internal fun CamposSucursal(
    nombre: MutableState<String>,
    dir: MutableState<String>,
    tel: MutableState<String>
) {
    Column {
        // Pasting a 90-character name keeps only its first 80 characters.
        OutlinedTextField(
            value = nombre.value,
            onValueChange = { nombre.value = it.take(80) },
            label = { Text("Nombre *") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        // This field has no singleLine, so the address may wrap over several lines, up to 200
        // characters.
        OutlinedTextField(
            value = dir.value,
            onValueChange = { dir.value = it.take(200) },
            label = { Text("Dirección") },
            modifier = Modifier.fillMaxWidth()
        )
        // The phone keyboard is only a hint; nothing filters the text, so any character pasted is
        // kept, up to 20.
        OutlinedTextField(
            value = tel.value,
            onValueChange = { tel.value = it.take(20) },
            label = { Text("Teléfono") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
    }
}

// Saves the branch (id 0 for a new one) and closes the editor; only enabled with a name.
@Composable
internal fun BotonGuardarSucursal(
    viewModel: SucursalesViewModel,
    s: Sucursal?,
    nombre: MutableState<String>,
    dir: MutableState<String>,
    tel: MutableState<String>,
    nueva: MutableState<Boolean>,
    editando: MutableState<Sucursal?>
) {
    // A name of only spaces, such as "   ", keeps this disabled, while the address and phone may
    // be empty; values are sent untrimmed.
    TextButton(
        onClick = {
            viewModel.guardar(s?.id ?: 0, nombre.value, dir.value, tel.value)
            nueva.value = false
            editando.value = null
        },
        enabled = nombre.value.isNotBlank()
    ) { Text("Guardar") }
}

// Closes the editor without saving.
@Composable
internal fun BotonCancelarSucursal(
    nueva: MutableState<Boolean>,
    editando: MutableState<Sucursal?>
) {
    // The text states are left unchanged here.
    TextButton(onClick = { nueva.value = false; editando.value = null }) { Text("Cancelar") }
}

// Dismisses the delete confirmation.
internal fun cancelarEliminarSucursal(aEliminar: MutableState<Sucursal?>) {
    aEliminar.value = null
}

// Deletes the branch and dismisses the delete confirmation.
internal fun eliminarSucursal(
    viewModel: SucursalesViewModel,
    s: Sucursal,
    aEliminar: MutableState<Sucursal?>
) {
    viewModel.accionSobre(s.id, "eliminar")
    // This is reset unconditionally once accionSobre returns.
    aEliminar.value = null
}

/*
 * Assembles the payroll screen in Compose from state holders passed in by the caller: an Int tab
 * index, nullable holders for the line being paid and the worker being configured, and a Boolean
 * flag for a new movement. planillaContenido draws the tab row and then picks what to show from
 * the UiState value: a loading view, an error with a retry that calls vm.cargar(), or a LazyColumn
 * filled by planillaLista. planillaFab reads the same tab index, so a click in planillaTabs also
 * decides whether the button shows. Only crearPestana creates state here.
 */
// Planilla (payroll) screen pieces: tab state, floating button, snackbar, header,
// and the main content with tabs and the lazy list.
private fun limpiarPlanilla(vm: PlanillaViewModel) { vm.limpiar() }

/**
 * Starts at 0, so the Sueldos tab is selected first.
 */
private fun crearPestana(): MutableIntState = mutableIntStateOf(0)

/**
 * Indices 0, 1 and 2 map to Sueldos, Trabajadores and Movimientos, as set in planillaTabs.
 */
private var MutableIntState.pestanaActual: Int get() = intValue
    private set(v) { intValue = v }

/**
 * Holds the line chosen for payment, or null when none is held.
 */
private var MutableState<PlanillaLinea?>.aPagarActual: PlanillaLinea? get() = value
    private set(v) { value = v }

/**
 * Holds the worker whose settings are being edited, or null.
 */
private var MutableState<PlanillaTrabajador?>.trabajadorConfigurando: PlanillaTrabajador? get() = value
    private set(v) { value = v }

private var MutableState<Boolean>.nuevoMovActivo: Boolean get() = value
    private set(v) { value = v }

@Composable
private fun planillaSnackbar(snackbar: SnackbarHostState) = SnackbarHost(snackbar)

@Composable
private fun planillaCabecera(onBack: () -> Unit) =
    CabeceraMarca("Planilla", subtitulo = "Sueldo fijo + comisión, cada mes", onBack = onBack)

// The floating button only appears on the third tab once data is loaded.
@Composable
private fun planillaFab(d: PlanillaData?, pestana: MutableIntState, nuevoMov: MutableState<Boolean>) { if (pestana.pestanaActual == 2 && d != null) {
            // Only sets the flag to true; nothing in this file sets it back to false.
            FloatingActionButton(onClick = { nuevoMov.nuevoMovActivo = true }) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        } }

@Composable
private fun planillaContenido(vm: PlanillaViewModel, pestana: MutableIntState, periodo: State<String>, ocupado: Boolean, datos: State<UiState<PlanillaData>>, aPagar: MutableState<PlanillaLinea?>, configurando: MutableState<PlanillaTrabajador?>, padding: PaddingValues) = Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
    ) {
        // The selected index comes from the shared tab state, so a tab click recomposes both this
        // row and the floating button.
        PrimaryTabRow(selectedTabIndex = pestana.pestanaActual) {
            planillaTabs(pestana)
        }
        // Reading datos.value here makes the body recompose whenever the view model publishes a
        // new state.
        when (val s = datos.value) {
            is UiState.Loading -> Cargando()
            is UiState.Error -> ErrorCarga(s.message) { vm.cargar() }
            is UiState.Ok -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // planillaLista adds its items directly to this column.
                planillaLista(s, pestana, ocupado, vm, periodo, aPagar, configurando)
            }
        }
    }

/**
 * These indices must match the check for 2 in planillaFab, or the button will appear on the wrong
 * tab.
 */
@Composable
private fun planillaTabs(pestana: MutableIntState) { Tab(selected = pestana.pestanaActual == 0, onClick = {
                    pestana.pestanaActual = 0
                }, text = {
                Text("Sueldos")
            })
    Tab(selected = pestana.pestanaActual == 1, onClick = {
                    pestana.pestanaActual = 1
                }, text = {
                Text("Trabajadores")
            })
    Tab(selected = pestana.pestanaActual == 2, onClick = {
                    pestana.pestanaActual = 2
                }, text = {
                Text("Movimientos")
            }) }

/*
 * Builds the payroll screen's lazy list from an already loaded PlanillaData and picks the content
 * by the tab index the caller holds: the month's lines, the workers, or the movements. Rows
 * receive the caller's aPagar and configurando holders to record a chosen line or worker, while
 * month navigation and paying go through the PlanillaViewModel. The ocupado flag is passed down so
 * actions can be disabled, and every tab ends with the same footer item.
 */
// Contenido de la lista de la planilla según la pestaña elegida.
private fun LazyListScope.planillaLista(s: UiState<PlanillaData>, pestana: MutableIntState,
    ocupado: Boolean, vm: PlanillaViewModel, periodo: State<String>,
    aPagar: MutableState<PlanillaLinea?>, configurando: MutableState<PlanillaTrabajador?>) {
    // The cast requires the caller to call this only when the state is UiState.Ok; any other state
    // throws ClassCastException here.
    val p = (s as UiState.Ok<PlanillaData>).data
    // Tab 0 shows lines and 1 shows workers; any other value, such as 2 or an out-of-range 7,
    // falls through to movements.
    when (pestana.intValue) {
        0 -> {
            item {
                planillaCabecera(p, ocupado, vm, periodo)
            }
            // With no lines, the items call below adds zero rows, so the month shows the header,
            // this message and the footer.
            if (p.lineas.isEmpty()) item {
                sinLineas()
            }
            val lineas = p.lineas
            // Keys must be unique among the list's items, and they let rows keep their state when
            // the order of lines changes.
            items(lineas.size, key = { planillaLineaKey(lineas[it]) }) { index ->
                planillaLineaItem(lineas[index], ocupado, aPagar)
            }
        }

        1 -> {
            item { encabezadoTrabajadores() }
            val trabajadores = p.trabajadores
            // Unlike the other tabs, there is no empty-state item, so with no workers only the
            // heading and footer render.
            items(trabajadores.size, key = { planillaTrabajadorKey(trabajadores[it]) }) { index ->
                planillaTrabajadorItem(trabajadores[index], configurando)
            }
        }

        else -> {
            item { encabezadoMovimientos() }
            if (p.movimientos.isEmpty()) item { sinMovimientos() }
            val movimientos = p.movimientos
            items(movimientos.size, key = { planillaMovimientoKey(movimientos[it]) }) { index ->
                planillaMovimientoItem(movimientos[index], vm, ocupado)
            }
        }
    }
    // The footer is added after the when, so it closes all three tabs.
    item { pieLista() }
}

@Composable private fun LazyItemScope.planillaCabecera(p: PlanillaData, ocupado: Boolean,
    vm: PlanillaViewModel, periodo: State<String>) {
    // Cabecera del mes: navegación y totales.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // remember(vm) keeps one lambda instance across recompositions until the view model
        // changes.
        IconButton(onClick = remember(vm) { { planillaRetroceder(vm) } }) {
            iconoRetroceder()
        }
        // A blank nombreMes, whether empty or only spaces, falls back to the caller's period text.
        Text(p.nombreMes.ifBlank { periodo.value }, Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        IconButton(onClick = remember(vm) { { planillaAvanzar(vm) } }) {
            iconoAvanzar()
        }
    }
    Resumen("Total del mes", dineroExacto(p.totalNeto), ChartPalette.ACTIVO,
        Modifier.fillMaxWidth())
    Spacer(Modifier.height(10.dp))
    // Paid and pending split the row evenly because both use weight(1f).
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top) {
        Resumen("Pagado", dineroExacto(p.totalPagado), ChartPalette.PAGADO,
            Modifier.weight(1f))
        Resumen("Por pagar", dineroExacto(p.totalPendiente), ChartPalette.PENDIENTE,
            Modifier.weight(1f))
    }
    Spacer(Modifier.height(10.dp))
    // The button is disabled while ocupado is true.
    Button(
        onClick = remember(vm) { { planillaCalcular(vm) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !ocupado,
    ) {
        planillaTextoCalcular(p)
    }
}

// Piezas de la lista de la planilla: filas, encabezados, vacíos y la navegación del mes.
@Composable private fun sinLineas() = Vacio("Aún no se calcula la planilla de este mes.")
private fun planillaLineaKey(l: PlanillaLinea) = l.id
@Composable private fun planillaLineaItem(l: PlanillaLinea, ocupado: Boolean, aPagar: MutableState<PlanillaLinea?>) =
    FilaPlanilla(l, ocupado) { aPagar.value = l }
@Composable private fun encabezadoTrabajadores() = Text("Toca un trabajador para fijar su sueldo y comisión",
    style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
private fun planillaTrabajadorKey(t: PlanillaTrabajador) = t.id
@Composable private fun planillaTrabajadorItem(t: PlanillaTrabajador, configurando: MutableState<PlanillaTrabajador?>) =
    CajitaSuave(Modifier.fillMaxWidth(), onClick = { configurando.value = t }) { PlanillaTrabajadorContent(t) }
@Composable private fun encabezadoMovimientos() = Text("Adelantos, descuentos y bonos del mes",
    style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
@Composable private fun sinMovimientos() = Vacio("Sin movimientos este mes.")
private fun planillaMovimientoKey(m: PlanillaMovimiento) = m.id
@Composable private fun planillaMovimientoItem(m: PlanillaMovimiento, vm: PlanillaViewModel, ocupado: Boolean) =
    CajitaSuave(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${m.nombre} · ${m.tipo.replaceFirstChar { it.uppercase() }}", fontWeight = FontWeight.Bold)
                Text("${fechaPeru(m.fecha)} · ${m.concepto}", style = MaterialTheme.typography.bodySmall)
            }
            Text(dineroExacto(m.monto), fontWeight = FontWeight.Bold)
            // Lo ya descontado en una línea pagada no se borra.
            if (!m.aplicado && !ocupado) BorrarMovimientoAction(vm, m)
        }
    }
@Composable private fun pieLista() = Spacer(Modifier.height(72.dp))
private fun planillaRetroceder(vm: PlanillaViewModel) = vm.moverMes(-1)
@Composable private fun iconoRetroceder() = Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Mes anterior")
private fun planillaAvanzar(vm: PlanillaViewModel) = vm.moverMes(1)
@Composable private fun iconoAvanzar() = Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Mes siguiente")
private fun planillaCalcular(vm: PlanillaViewModel) = vm.calcular()
@Composable private fun planillaTextoCalcular(p: PlanillaData) = Text(if (p.calculada) "Recalcular la planilla" else "Calcular la planilla")

// ============================================================ PLANILLA
@Composable
fun PlanillaScreen(onBack: () -> Unit) {
    val vm: PlanillaViewModel = viewModel()
    val datos = vm.datos.collectAsState()
    val form by vm.form.collectAsState()
    val periodo = vm.periodo.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    AvisoForm(form, snackbar) { limpiarPlanilla(vm) }

    val pestana = remember { crearPestana() }
    val aPagar = remember { mutableStateOf<PlanillaLinea?>(null) }
    val configurando = remember { mutableStateOf<PlanillaTrabajador?>(null) }
    val nuevoMov = remember { mutableStateOf(false) }
    val d = (datos.value as? UiState.Ok)?.data

    Scaffold(
        topBar = { planillaCabecera(onBack) },
        snackbarHost = { planillaSnackbar(snackbar) },
        floatingActionButton = { planillaFab(d, pestana, nuevoMov) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { planillaContenido(vm, pestana, periodo, form is FormState.Guardando, datos, aPagar, configurando, it) }

    aPagar.value?.let { l ->
        DialogoPagarPlanilla(l, d?.cajas.orEmpty(), onNo = { aPagar.value = null }) { caja ->
            vm.pagar(l.id, caja)
            aPagar.value = null
        }
    }
    configurando.value?.let { t ->
        val sueldo = remember(t.id) { mutableStateOf(t.sueldoBase.toString()) }
        val pct = remember(t.id) { mutableStateOf(t.comisionPct.toString()) }
        val activo = remember(t.id) { mutableStateOf(t.enPlanilla) }
        AlertDialog(
            onDismissRequest = { configurando.value = null },
            confirmButton = { BotonGuardarConfig(vm, t, sueldo, pct, activo, configurando) },
            dismissButton = { BotonCerrarConfig(configurando) },
            title = { Text(t.nombre) },
            text = {
                Column {
                    CampoTexto(sueldo.value, "Sueldo fijo (S/)", { sueldo.value = it }, tipo = KeyboardType.Decimal)
                    CampoTexto(pct.value, "Comisión (% de lo cobrado)", { pct.value = it }, tipo = KeyboardType.Decimal)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(checked = activo.value, onCheckedChange = { activo.value = it })
                        Text("  En planilla")
                    }
                }
            },
        )
    }
    if (nuevoMov.value && d != null) {
        DialogoMovimientoPlanilla("", d.trabajadores, d.cajas,
            onGuardar = { u, tipo, monto, concepto, caja -> guardarMovimiento(vm, nuevoMov, u, tipo, monto, concepto, caja) },
            onNo = { cerrarNuevoMov(nuevoMov) })
    }
}

/*
 * Helpers for a payroll screen: two buttons and two plain functions close dialogs by writing to
 * MutableState holders the caller owns, and FilaPlanilla draws one payroll line with its amount
 * breakdown and either a paid label or a pay button. Where a view model call is made, it runs
 * before the dialog state is cleared.
 */
// Saves the worker's salary configuration and closes the editor.
@Composable
private fun BotonGuardarConfig(vm: PlanillaViewModel, trabajador: PlanillaTrabajador, sueldo: MutableState<String>, pct: MutableState<String>, activo: MutableState<Boolean>, configurando: MutableState<PlanillaTrabajador?>) {
    TextButton(onClick = {
        vm.configurar(trabajador.id, numero(sueldo.value) ?: 0.0, numero(pct.value) ?: 0.0, activo.value)
        configurando.value = null
    }) { Text("Guardar", color = MaterialTheme.colorScheme.primary) }
}
@Composable
private fun BotonCerrarConfig(configurando: MutableState<PlanillaTrabajador?>) {
    // Only clears configurando, so no view model call is made and the edited field states are left
    // as they are.
    TextButton(onClick = { configurando.value = null }) { Text("Cerrar") }
}
private fun cerrarNuevoMov(nuevoMov: MutableState<Boolean>) {
    nuevoMov.value = false
}
// Records the movement and closes the movement dialog.
private fun guardarMovimiento(vm: PlanillaViewModel, nuevoMov: MutableState<Boolean>, usuarioId: Int, tipo: String, monto: Double, concepto: String, caja: Int) {
    vm.movimiento(usuarioId, tipo, monto, concepto, caja)
    nuevoMov.value = false
}
@Composable
private fun FilaPlanilla(l: PlanillaLinea, ocupado: Boolean, onPagar: () -> Unit) {
    CajitaSuave(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(l.nombre, fontWeight = FontWeight.Bold)
                // Only amounts above zero are appended, with additions joined by + and deductions
                // by −; sueldo 1000 and comision 50 with the rest at zero give "Sueldo … +
                // comisión …".
                val detalle = buildString {
                    append("Sueldo ${dineroExacto(l.sueldoBase)}")
                    if (l.comision > 0) append(" + comisión ${dineroExacto(l.comision)}")
                    if (l.bonos > 0) append(" + bonos ${dineroExacto(l.bonos)}")
                    if (l.adelantos > 0) append(" − adelantos ${dineroExacto(l.adelantos)}")
                    if (l.descuentos > 0) append(" − descuentos ${dineroExacto(l.descuentos)}")
                }
                Text(detalle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The net is read from the line as given, not computed from the parts shown above.
            Text(dineroExacto(l.neto), fontWeight = FontWeight.Bold)
        }
        if (l.pagado) {
            // Only the first ten characters of pagadoEn are formatted; if both pagadoEn and
            // pagadoPor are null, the label is just "Pagado".
            val fecha = l.pagadoEn?.let { " el ${fechaPeru(it.take(10))}" } ?: ""
            val quien = l.pagadoPor?.let { " por $it" } ?: ""
            Text("Pagado$fecha$quien", style = MaterialTheme.typography.labelMedium, color = ChartPalette.PAGADO)
        } else {
            // While ocupado is true the button is disabled, so onPagar cannot fire.
            Button(enabled = !ocupado, onClick = onPagar, modifier = Modifier.padding(top = 6.dp)) {
                Text("Pagar")
            }
        }
    }
}

/*
 * Defines a confirmation dialog for paying one payroll line. It shows the line's net amount and
 * lists every open cash box, plus an extra option with id 0 for paying outside any box. The chosen
 * id is held in local state and passed to the caller only when the user confirms.
 */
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

/**
 * Shows a form for a payroll movement: type, amount, concept, worker, and the cash box that pays
 * an advance. When nombre is non-blank, the worker list is hidden and a "Pago a" header appears
 * instead. Guardar is enabled only when usuario is above 0, numero(monto) gives a value above 0,
 * and the concept is not blank. For example, an amount of "0" or "abc" keeps it disabled. Tapping
 * outside the dialog or pressing Cancelar both call onNo.
 */
@Composable
private fun DialogoMovimientoPlanilla(
    nombre: String,
    trabajadores: List<PlanillaTrabajador>,
    cajas: List<CajaAbierta>,
    onGuardar: (usuarioId: Int, tipo: String, monto: Double, concepto: String, cajaId: Int) -> Unit,
    onNo: () -> Unit,
) {
    // A usuario of 0 means no worker is chosen, and the enabled check requires a value above 0.
    var usuario by rememberSaveable { mutableIntStateOf(0) }
    var tipo by rememberSaveable { mutableStateOf("adelanto") }
    var monto by rememberSaveable { mutableStateOf("") }
    var concepto by rememberSaveable { mutableStateOf("") }
    // A caja of 0 is the "Reserva de caja" option, so the reserve is selected by default.
    var caja by rememberSaveable { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = onNo,
        title = { Text("Movimiento de planilla") },
        text = {
            Column {
                if (nombre.isNotBlank()) { Text("Pago a: $nombre", fontWeight = FontWeight.Bold); Spacer(Modifier.height(4.dp)) }
                Text("Tipo", style = MaterialTheme.typography.labelLarge)
                LazyRow {
                    // Each pair holds a code and a label. The code is compared with tipo and is
                    // sent to onGuardar; the label is what the user sees.
                    val tipos = listOf("adelanto" to "Adelanto", "descuento" to "Descuento", "bono" to "Bono")
                    items(tipos) { (codigo, etiqueta) ->
                        BotonSeleccionable(etiqueta, tipo == codigo) { tipo = codigo }
                    }
                }
                Spacer(Modifier.height(8.dp)); Text("Monto (S/)", style = MaterialTheme.typography.labelLarge)
                // The field keeps the raw text. Parsing is left to numero when the enabled check
                // and the Guardar click run, so a half-typed value stays editable.
                OutlinedTextField(monto, { monto = it }, Modifier.fillMaxWidth(), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                Spacer(Modifier.height(8.dp)); Text("Concepto", style = MaterialTheme.typography.labelLarge)
                // take(200) also cuts pasted text down to 200 characters.
                OutlinedTextField(concepto, { concepto = it.take(200) }, Modifier.fillMaxWidth(), minLines = 2, placeholder = { Text("Ej. adelanto anticipado") })
                if (nombre.isBlank()) {
                    Spacer(Modifier.height(8.dp)); Text("Colaborador", style = MaterialTheme.typography.labelLarge)
                    trabajadores.forEach { t ->
                        BotonSeleccionable("${t.nombre} (${t.rol})", usuario == t.id) { usuario = t.id }
                    }
                }
                // A source box is asked for only on an advance. On Guardar, other types send
                // cajaId 0 whatever was picked earlier. For example, if box 5 is chosen and the
                // type then switches to bono, 0 is sent, yet caja still holds 5 if the type
                // switches back.
                if (tipo == "adelanto") {
                    Spacer(Modifier.height(8.dp)); Text("¿De qué caja sale la plata?", style = MaterialTheme.typography.labelLarge)
                    BotonSeleccionable("Reserva de caja", caja == 0) { caja = 0 }
                    cajas.forEach { c ->
                        BotonSeleccionable(c.nombre, caja == c.id) { caja = c.id }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onGuardar(usuario, tipo, numero(monto) ?: 0.0, concepto, if (tipo == "adelanto") caja else 0) },
                enabled = usuario > 0 && (numero(monto) ?: 0.0) > 0.0 && concepto.isNotBlank(),
            ) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onNo) { Text("Cancelar") } },
    )
}

/** Una opción que se elige tocándola. */
@Composable
private fun BotonSeleccionable(texto: String, elegido: Boolean, onClick: () -> Unit) =
    FilterChip(selected = elegido, onClick = onClick, label = { Text(texto) }, modifier = Modifier.padding(end = 6.dp))

/*
 * Shows the audit log from a view model's UI state. The filter text lives in a state object owned
 * by the caller, so typing alone never reaches the view model. Only the "Filtrar" button sends it,
 * with the action chosen above, and the error state's retry calls vm.cargar().
 */
// Audit screen body: filter row, then the loading, error or list state.
@Composable
private fun AuditoriaScreenContent(
    vm: AuditoriaViewModel,
    texto: MutableState<String>,
    datos: State<UiState<AuditoriaData>>,
    padding: PaddingValues,
    accion: String?,
) {
    Column(Modifier.fillMaxSize().padding(padding), Arrangement.Top, Alignment.Start) {
        Row(
            Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                texto.value, { texto.value = it },
                modifier = Modifier.weight(1f), singleLine = true,
                label = { Text("Usuario o IP") },
            )
            // The text is sent exactly as typed, untrimmed and possibly empty, with the chosen
            // action, so the chip's filter stays.
            TextButton(onClick = { vm.filtrar(texto.value, accion) }) { Text("Filtrar") }
        }
        // Reading datos.value once into s lets the smart casts below work on one consistent
        // snapshot.
        when (val s = datos.value) {
            is UiState.Loading -> Cargando()
            is UiState.Error -> ErrorCarga(s.message, { vm.cargar() })
            is UiState.Ok -> {
                val a = s.data
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        // The header shows a.total, not the size of a.registros, so the two
                        // numbers can differ.
                        Text(
                            "${a.total} registro(s)",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // With no records, the header still appears above the help text.
                    if (a.registros.isEmpty()) item { Vacio("Sin registros") }
                    // Using the id as the key keeps item state tied to its record. Duplicate ids
                    // within the list make the lazy column throw.
                    items(a.registros, key = { it.id }) { RegistroItem(it) }
                    // When paginas is zero or one, no pagination row is added.
                    if (a.paginas > 1) {
                        item {
                            // Runs in the lazy item scope, with the view model and the current data.
                            auditoriaPaginacion(vm, a)
                        }
                    }
                }
            }
        }
    }
}

// Pagination row of the auditoria list: previous page, current page text, next page.
@Composable
private fun LazyItemScope.auditoriaPaginacion(vm: AuditoriaViewModel, a: AuditoriaData) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Requests the page before the current one, so page 3 calls irPagina(2); it is disabled on
        // page 1, so page 0 is never asked for.
        OutlinedButton(
            onClick = { vm.irPagina(a.pagina - 1) },
            enabled = a.pagina > 1
        ) { Text("‹ Anterior") }
        Text("Página ${a.pagina} de ${a.paginas}", style = MaterialTheme.typography.bodySmall)
        // It is disabled once pagina reaches paginas, so with pagina 1 and paginas 1 both buttons
        // are off.
        OutlinedButton(
            onClick = { vm.irPagina(a.pagina + 1) },
            enabled = a.pagina < a.paginas
        ) { Text("Siguiente ›") }
    }
}

// ============================================================ AUDITORÍA
@Composable
fun AuditoriaScreen(onBack: () -> Unit) {
    val vm: AuditoriaViewModel = viewModel()
    val datos = vm.datos.collectAsState()
    val texto = remember { mutableStateOf("") }
    // La acción elegida entre las que trae el registro; tocarla otra vez quita el filtro.
    var accion by remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = { CabeceraMarca("Auditoría", subtitulo = "Quién hizo qué y cuándo", onBack = onBack) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.padding(padding)) {
            (datos.value as? UiState.Ok)?.data?.acciones?.takeIf { it.isNotEmpty() }?.let { acciones ->
                LazyRow(Modifier.padding(start = 16.dp, top = 8.dp)) {
                    items(acciones) { a ->
                        BotonSeleccionable(a, accion == a) { accion = a.takeIf { it != accion }; vm.filtrar(texto.value, accion) }
                    }
                }
            }
            AuditoriaScreenContent(vm, texto, datos, PaddingValues(), accion)
        }
    }
}

// Un registro: quién, qué acción y cuándo, con su detalle.
@Composable
private fun RegistroItem(r: RegistroAuditoria) {
    CajitaSuave(Modifier.fillMaxWidth()) {
        Text("${r.usuario ?: "—"} · ${r.accion}", fontWeight = FontWeight.Bold)
        r.detalle?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Text(r.creadoEn, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
