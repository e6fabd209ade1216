/*
 * Builds parts of a loan report screen in Jetpack Compose: collector filter chips, an error panel
 * with a retry button, small callback factories that turn UI events into view model calls, and the
 * lazy list body for loaded data. Chip highlighting reads the shared Filtros state, while chip
 * clicks, retries, exports and range changes all go to ReportePrestamosViewModel.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltedex.app.models.Cobrador
import com.daltedex.app.models.ReportePrestamosData
import com.daltedex.app.viewmodel.ReportePrestamosViewModel
import com.daltedex.app.viewmodel.UiState

private fun LazyListScope.cobradorChips(
    cobradores: List<Cobrador>,
    vm: ReportePrestamosViewModel,
    f: State<ReportePrestamosViewModel.Filtros>
) {
    item {
        FilterChip(
            selected = f.value.cobrador == 0,
            onClick = { vm.cobrador(0) },
            label = { Text("Todos") },
            shape = RoundedCornerShape(50)
        )
    }
    items(cobradores) { c ->
        FilterChip(
            selected = f.value.cobrador == c.id,
            onClick = { vm.cobrador(c.id) },
            label = { Text(c.nombre) },
            shape = RoundedCornerShape(50)
        )
    }
}

@Composable
private fun LazyItemScope.EstadoError(s: UiState, vm: ReportePrestamosViewModel) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text((s as UiState.Error).message, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(12.dp))
        // Retry simply reruns vm.cargar(), with no extra reset of filters here.
        Button(onClick = { vm.cargar() }) {
            Text("Reintentar")
        }
    }
}

private fun exportarCallback(vm: ReportePrestamosViewModel): (String) -> Unit = { vm.exportar(it) }

// Tapping a day narrows the range to that single day
private fun diaCallback(vm: ReportePrestamosViewModel): (String) -> Unit = { vm.rango(it, it) }

/**
 * Closes the range picker without touching the view model's range.
 */
private fun cerrarRangoCallback(verRango: MutableState<Boolean>): () -> Unit = { verRango.value = false }

/**
 * The picker is hidden before vm.rango runs, and both strings are passed in the order the picker
 * supplies them.
 */
private fun aplicarRangoCallback(
    vm: ReportePrestamosViewModel,
    verRango: MutableState<Boolean>
): (String, String) -> Unit = { d, h ->
    verRango.value = false
    vm.rango(d, h)
}

private fun LazyListScope.contenido(
    d: ReportePrestamosData,
    generando: String?,
    onExportar: (String) -> Unit,
    onDia: (String) -> Unit,
    onAbrirPrestamo: (Int) -> Unit
) {
    // The header item is always emitted, so totals and export controls show even when there are no
    // rows.
    val t = d.totales
    item {
        ContenidoCabecera(d, t, generando, onExportar)
    }
    // With no rows the function returns here, leaving only the header and the empty message.
    if (d.filas.isEmpty()) {
        item { Text("Sin préstamos") }
        return
    }
    item { Text("Por día", style = MaterialTheme.typography.titleMedium) }
    item { ContenidoDias(d, onDia) }
    item { Text("Préstamos", style = MaterialTheme.typography.titleMedium) }
    item { ContenidoTotales(d) }
    item { ContenidoEncabezadoFilas(d) }
    // Keys from contenidoClave must be unique across the list, because LazyColumn throws on
    // duplicate keys. Tapping a card opens it by its prestamoId.
    items(d.filas, key = { contenidoClave(it) }) { p ->
        TarjetaPrestamo(p) { onAbrirPrestamo(p.prestamoId) }
    }
    item { Spacer(Modifier.height(24.dp)) }
}
