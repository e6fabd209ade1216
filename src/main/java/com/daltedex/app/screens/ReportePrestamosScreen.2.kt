/*
 * Builds the items of a lazy list for a loan report: one header item with filter chip rows, then
 * content that depends on the load state, then a bottom spacer. Each chip reads the current
 * filters from the State objects passed in and changes a filter by calling a method on the view
 * model. The only value written here is verRango, which the Rango chip sets so the caller can open
 * its range picker. On error, retry calls vm.cargar(). Loaded data and the export, day and
 * open-loan callbacks are handed on to contenido.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltedex.app.models.ReportePrestamosData
import com.daltedex.app.viewmodel.ReportePrestamosViewModel
import com.daltedex.app.viewmodel.UiState

// Contenido de la lista del reporte: filas de filtros, lo que depende del estado de carga y el pie.
@OptIn(ExperimentalMaterial3Api::class)
private fun LazyListScope.screenItems(
    vm: ReportePrestamosViewModel,
    filtros: State<ReportePrestamosViewModel.Filtros>,
    estado: State<UiState<ReportePrestamosData>>,
    generandoEstado: State<String>,
    verRangoEstado: MutableState<Boolean>,
    onAbrirPrestamo: (Int) -> Unit,
) {
    val f by filtros
    val state by estado
    val generando by generandoEstado
    // A var delegate on a MutableState, so assigning verRango writes into the caller's state
    // instead of a local copy.
    var verRango by verRangoEstado

    // All filter rows sit inside a single item, so they scroll together as one block above the
    // report content.
    item {
        Spacer(Modifier.height(10.dp))

        // Fila 1: período.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair is a filter value and its label. A chip shows as selected when f.rapido
            // equals its value, so tapping "Ayer" calls vm.rapido("ayer").
            items(
                listOf("hoy" to "Hoy", "ayer" to "Ayer", "semana" to "Esta semana", "mes" to "Este mes")
            ) { (valor, etiqueta) ->
                FilterChip(
                    selected = f.rapido == valor,
                    onClick = { vm.rapido(valor) },
                    label = { Text(etiqueta) },
                    shape = RoundedCornerShape(50),
                )
            }
            // Shown as selected when rapido is blank, meaning none of the quick periods applies.
            // Tapping it does not change any filter. It only sets verRango to true.
            item {
                FilterChip(
                    selected = f.rapido.isBlank(),
                    onClick = { verRango = true },
                    label = { Text("Rango") },
                    leadingIcon = { Icon(Icons.Filled.DateRange, null, Modifier.size(16.dp)) },
                    shape = RoundedCornerShape(50),
                )
            }
        }

        // Fila 2: tipo de préstamo y base de la fecha.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(top = 4.dp),
        ) {
            items(
                listOf("" to "Todos", "nuevos" to "Solo nuevos", "recurrentes" to "Solo recurrentes")
            ) { (valor, etiqueta) ->
                FilterChip(
                    selected = f.tipo == valor,
                    onClick = { vm.tipo(valor) },
                    label = { Text(etiqueta) },
                    shape = RoundedCornerShape(50),
                )
            }
            item {
                // Toggles base between "inicio" and "registro". Any value other than "inicio"
                // shows the registro label, and a tap switches it to "inicio".
                FilterChip(
                    selected = f.base == "inicio",
                    onClick = { vm.base(if (f.base == "inicio") "registro" else "inicio") },
                    label = {
                        Text(
                            if (f.base == "inicio") "Por fecha de inicio"
                            else "Por fecha en que se hizo"
                        )
                    },
                    shape = RoundedCornerShape(50),
                )
            }
        }

        // Fila 3: cobradores, solo si el reporte cargado trae alguno.
        val cobradores = (state as? UiState.Ok)?.data?.cobradores.orEmpty()
        // Collectors are read only from an Ok state, and orEmpty turns a null into an empty list.
        // During Loading or Error the whole row disappears.
        if (cobradores.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(top = 4.dp)) {
                // The label is the first space-separated word of the name, so "Ana María López"
                // shows as "Ana". Tapping passes the collector's id to vm.cobrador.
                items(cobradores) { c ->
                    FilterChip(
                        selected = f.cobrador == c.id,
                        onClick = { vm.cobrador(c.id) },
                        label = { Text(c.nombre.split(" ").firstOrNull() ?: c.nombre) },
                        shape = RoundedCornerShape(50),
                    )
                }
            }
        }
    }

    // Contenido según el estado de la carga.
    when (val s = state) {
        is UiState.Loading -> item { LoadingView() }
        is UiState.Error -> item { ErrorBanner(s.msg) { vm.cargar() } }
        is UiState.Ok -> contenido(
            d = s.data,
            generando = generando,
            onExportar = { vm.exportar(it) },
            onDia = { vm.cambiarDia(it) },
            onAbrirPrestamo = onAbrirPrestamo,
        )
        else -> {}
    }

    // Appended in every state, including the else branch, which adds no items.
    item { Spacer(Modifier.height(60.dp)) }
}
