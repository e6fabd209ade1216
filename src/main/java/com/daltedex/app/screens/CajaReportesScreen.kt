/*
 * The cash reports: one view at a time (the views, types and collectors come with the report),
 * filtered by a quick range or a date range, a collector (CobradorFilterChipItem), a type and,
 * for the closings, their review. The report shows its groups of figures and its sections of rows;
 * a row with a reference opens that operation. The header button exports the same filters to
 * Excel, which the view model saves and opens or shares; its failures come back through aviso.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TableView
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.TituloSeccion
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.CajaReporteData
import com.daltedex.app.models.CobradorFiltro
import com.daltedex.app.viewmodel.CajaReportesViewModel
import com.daltedex.app.viewmodel.UiState

/** Rangos rápidos (valor "r" del reporte). */
private val RAPIDOS = listOf("hoy" to "Hoy", "semana" to "7 días", "mes" to "Este mes")

/** Revisión de las diferencias de los cierres. */
private val REVISIONES = listOf("" to "Todas", "pendiente" to "Por revisar", "aprobada" to "Aprobadas", "rechazada" to "Rechazadas", "cuadra" to "Cuadran")

@Composable
fun CajaReportesScreen(onBack: () -> Unit, onOperacion: (String) -> Unit) {
    val vm: CajaReportesViewModel = viewModel()
    val state by vm.state.collectAsState()
    val filtrosEstado = vm.filtros.collectAsState()
    val filtros by filtrosEstado
    val generando by vm.generando.collectAsState()
    val aviso by vm.aviso.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    var pidiendoRango by remember { mutableStateOf(false) }
    // Las opciones de los filtros vienen con el reporte: se guardan las últimas mientras recarga.
    var ultimas by remember { mutableStateOf<CajaReporteData?>(null) }
    LaunchedEffect(state) { (state as? UiState.Ok)?.let { ultimas = it.data } }
    val opciones = (state as? UiState.Ok)?.data ?: ultimas
    LaunchedEffect(aviso) { aviso?.let { snackbar.showSnackbar(it); vm.limpiarAviso() } }

    Scaffold(
        topBar = {
            CabeceraMarca(
                titulo = "Reportes de caja",
                subtitulo = opciones?.periodo,
                onBack = onBack,
                derecha = {
                    IconButton(onClick = { vm.exportar() }, enabled = !generando && opciones?.exportable == true) {
                        Icon(Icons.Outlined.TableView, "Exportar a Excel", tint = Color.White)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            opciones?.let { o ->
                Chips(o.vistas.map { it.id to it.nombre }, filtros.vista) { vm.vista(it) }
                Chips(RAPIDOS + ("" to "Rango"), filtros.rapido) { if (it.isEmpty()) pidiendoRango = true else vm.rapido(it) }
                val cobradores = listOf(CobradorFiltro(0, "Todos")) + o.cobradores
                val chip = CobradorFilterChipItem(cobradores, vm, filtrosEstado)
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(cobradores.size) { i -> chip(this, i) }
                }
                if (o.tipos.isNotEmpty()) Chips(listOf("" to "Todos") + o.tipos.map { it.id to it.nombre }, filtros.tipo) { vm.tipo(it) }
                if (filtros.vista == "cierres") Chips(REVISIONES, filtros.revision) { vm.revision(it) }
            }
            when (val s = state) {
                is UiState.Loading -> Cargando()
                is UiState.Error -> ErrorCarga(s.message) { vm.cargar() }
                is UiState.Ok -> Reporte(s.data, onOperacion)
            }
        }
    }

    if (pidiendoRango) {
        var desde by remember { mutableStateOf(opciones?.desde.orEmpty()) }
        var hasta by remember { mutableStateOf(opciones?.hasta.orEmpty()) }
        AlertDialog(
            onDismissRequest = { pidiendoRango = false },
            title = { Text("Rango de fechas") },
            text = {
                Column {
                    CampoTexto(desde, "Desde (aaaa-mm-dd)", { desde = it })
                    CampoTexto(hasta, "Hasta (aaaa-mm-dd)", { hasta = it })
                }
            },
            confirmButton = { TextButton(onClick = { pidiendoRango = false; vm.rango(desde.trim(), hasta.trim()) }) { Text("Aplicar") } },
            dismissButton = { TextButton(onClick = { pidiendoRango = false }) { Text("Cancelar") } },
        )
    }
}

/** Una fila de chips de filtro; el elegido es el que coincide con [actual]. */
@Composable
private fun Chips(opciones: List<Pair<String, String>>, actual: String, onElegir: (String) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(opciones) { (clave, etiqueta) ->
            FilterChip(selected = actual == clave, onClick = { onElegir(clave) }, label = { Text(etiqueta) }, shape = RoundedCornerShape(50))
        }
    }
}

@Composable
private fun Reporte(r: CajaReporteData, onOperacion: (String) -> Unit) {
    LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp)) {
        items(r.grupos) { g ->
            Spacer(Modifier.height(8.dp))
            CajitaSuave(Modifier.fillMaxWidth()) {
                Text(g.titulo, fontWeight = FontWeight.Bold)
                if (g.nota.isNotBlank()) Text(g.nota, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                g.cifras.forEach { c -> LineaDato(c.etiqueta, c.texto ?: c.valor?.let(::dineroExacto) ?: "—", colorTono(c.tono).takeIf { c.tono.isNotBlank() } ?: Color.Unspecified) }
            }
        }
        if (r.aviso.isNotBlank()) item { Vacio(r.aviso) }
        r.secciones.forEach { s ->
            if (s.filas.isNotEmpty()) {
                item { TituloSeccion(s.titulo) }
                items(s.filas) { FilaDeReporte(it, onOperacion) }
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}
