/*
 * "Mis clientes": the collector's portfolio, searched on the server and sorted here by the saved
 * order. A row opens the client's loan; its actions save the client's position from where the
 * phone stands (asking for the location permission first) and open the loan's schedule PDF.
 */
package com.daltedex.app.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.AccionTile
import com.daltedex.app.components.Actualizable
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.components.rememberActualizador
import com.daltedex.app.core.UbicacionHelper
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.ClienteCartera
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.MisClientesViewModel
import com.daltedex.app.viewmodel.UiState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Órdenes de la lista: clave guardada y rótulo del chip.
private val ORDENES = listOf("az" to "A–Z", "vencido" to "Más atraso", "saldo" to "Más saldo")

private fun ordenar(lista: List<ClienteCartera>, orden: String) = when (orden) {
    "vencido" -> lista.sortedByDescending { it.vencido }
    "saldo" -> lista.sortedByDescending { it.saldo }
    else -> lista.sortedBy { it.nombre.orEmpty().lowercase() }
}

@Composable
fun MisClientesScreen(
    onBack: (() -> Unit)?,
    onNavigateToMapa: () -> Unit,
    onNavigateToNuevoCliente: (() -> Unit)?,
    onNavigateToPrestamo: (Int) -> Unit,
) {
    val vm: MisClientesViewModel = viewModel()
    val state by vm.state.collectAsState()
    val form by vm.form.collectAsState()
    val busqueda by vm.busqueda.collectAsState()
    val guardandoGps by vm.guardandoGps.collectAsState()
    val orden by vm.orden.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val alcance = rememberCoroutineScope()
    val contexto = LocalContext.current
    val actualizador = rememberActualizador { vm.cargar() }

    // El cliente cuya casa se marca cuando llegue el permiso de ubicación.
    var porUbicar by remember { mutableStateOf<ClienteCartera?>(null) }
    val permisoGps = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permisos ->
        val cliente = porUbicar
        porUbicar = null
        if (permisos.values.any { it } && cliente != null) vm.guardarUbicacionAqui(cliente)
        else alcance.launch { mostrarSinPermisoGps(snackbar) }
    }
    val ubicar = { c: ClienteCartera ->
        if (UbicacionHelper.tienePermiso(contexto)) vm.guardarUbicacionAqui(c)
        else {
            porUbicar = c
            permisoGps.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    // La búsqueda va al servidor, un momento después de dejar de escribir.
    LaunchedEffect(busqueda) { delay(400); vm.cargar() }
    LaunchedEffect(form) {
        when (val f = form) {
            is FormState.Ok -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            is FormState.Error -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            else -> Unit
        }
    }

    Scaffold(
        topBar = {
            CabeceraMarca(
                titulo = "Mis clientes",
                subtitulo = (state as? UiState.Ok)?.data?.size?.let { if (it == 1) "1 cliente" else "$it clientes" },
                onBack = onBack,
                derecha = {
                    IconButton(onClick = onNavigateToMapa) { Icon(Icons.Rounded.Map, "Ver mapa", tint = Color.White) }
                    if (onNavigateToNuevoCliente != null) IconButton(onClick = onNavigateToNuevoCliente) {
                        Icon(Icons.Rounded.PersonAdd, "Nuevo cliente", tint = Color.White)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            CampoTexto(busqueda, "Buscar por nombre o DNI", vm::buscar, Modifier.fillMaxWidth())
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ORDENES.forEach { (clave, rotulo) ->
                    FilterChip(selected = orden == clave, onClick = { vm.ordenar(clave) }, label = { Text(rotulo) })
                }
            }
            if (form is FormState.Guardando) LinearProgressIndicator(Modifier.fillMaxWidth())
            Actualizable(actualizador, Modifier.fillMaxSize()) {
                when (val s = state) {
                    is UiState.Loading -> Cargando()
                    is UiState.Error -> ErrorCarga(s.message) { vm.cargar() }
                    is UiState.Ok -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (s.data.isEmpty()) item { Vacio("No hay clientes que mostrar.") }
                        items(ordenar(s.data, orden)) { c ->
                            FilaMiCliente(
                                c, guardandoGps == c.clienteId,
                                onAbrir = { onNavigateToPrestamo(c.prestamoId) },
                                onUbicar = { ubicar(c) },
                                onCronograma = { vm.abrirCronograma(c.prestamoId) },
                            )
                        }
                        item { Spacer(Modifier.height(16.dp)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun FilaMiCliente(
    c: ClienteCartera, guardando: Boolean, onAbrir: () -> Unit, onUbicar: () -> Unit, onCronograma: () -> Unit,
) {
    CajitaSuave(Modifier.fillMaxWidth(), relleno = 12, onClick = onAbrir) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(c.nombre ?: "—", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, maxLines = 1)
                Text(
                    listOfNotNull(c.num, c.direccion?.takeIf { it.isNotBlank() }).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1,
                )
                Text(
                    c.etiquetaCuota + (c.ultimaVisitaCorta?.let { " · visita $it" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(dineroExacto(c.saldo), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Text(
                    if (c.tieneVencido) "vencido ${dineroExacto(c.vencido)}" else "al día",
                    color = if (c.tieneVencido) ChartPalette.VENCIDA else ChartPalette.PAGADO,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        LinearProgressIndicator(progress = { c.progreso }, modifier = Modifier.fillMaxWidth(), color = ChartPalette.PAGADO)
        Text("${c.progresoPorcentaje}% pagado", style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(6.dp))
        Row {
            AccionTile(
                if (guardando) "Guardando…" else if (c.punto != null) "Actualizar ubicación" else "Guardar ubicación",
                ChartPalette.PARCIAL, Modifier.weight(1f), Icons.Rounded.MyLocation, habilitado = !guardando, onClick = onUbicar,
            )
            Spacer(Modifier.width(6.dp))
            AccionTile("Cronograma", ChartPalette.ACTIVO, Modifier.weight(1f), Icons.Rounded.PictureAsPdf, onClick = onCronograma)
        }
    }
}

private suspend fun mostrarSinPermisoGps(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(
        message = "Sin permiso de ubicacion.",
    )
}
