/*
 * The office's loan list: chips pick the state the server filters by, the search text narrows the
 * loaded rows by client or number, a row opens the loan and "Nuevo préstamo" starts one when the
 * user may create loans.
 */
package com.daltedex.app.screens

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.BotonVerde
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.EtiquetaEstado
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.core.fechaPeru
import com.daltedex.app.models.PrestamoFila
import com.daltedex.app.viewmodel.PrestamosViewModel
import com.daltedex.app.viewmodel.UiState

// Estados del filtro: clave que se manda al servidor y rótulo del chip ("" = todos).
private val ESTADOS = listOf("activo" to "Activos", "pagado" to "Pagados", "cancelado" to "Cancelados", "" to "Todos")

/**
 * onBack is nullable and is passed as is to the header. A row click reports only the loan's id.
 */
@Composable
fun PrestamosScreen(onBack: (() -> Unit)?, onPrestamoNuevo: () -> Unit, onPrestamoClick: (Int) -> Unit) {
    val vm: PrestamosViewModel = viewModel()
    val state by vm.state.collectAsState()
    // estado is the server-side filter key and busqueda the local search text; both are flows
    // owned by the view model.
    val estado by vm.estado.collectAsState()
    val busqueda by vm.busqueda.collectAsState()

    // The subtitle counts the rows as loaded, before the search narrows them: 1 gives "1
    // préstamo", 3 gives "3 préstamos", and loading or an error gives no subtitle.
    Scaffold(
        topBar = {
            CabeceraMarca(
                titulo = "Préstamos",
                subtitulo = (state as? UiState.Ok)?.data?.size?.let { if (it == 1) "1 préstamo" else "$it préstamos" },
                onBack = onBack,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // The chips scroll sideways so all four fit on narrow screens.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ESTADOS.forEach { (clave, rotulo) ->
                    FilterChip(selected = estado == clave, onClick = { vm.cambiarEstado(clave) }, label = { Text(rotulo) })
                }
            }
            // Each keystroke goes straight to vm.buscar, and the field shows whatever busqueda the
            // view model keeps.
            CampoTexto(busqueda, "Buscar por cliente o número", vm::buscar, Modifier.fillMaxWidth())
            // puedeCrear is a plain property, not a flow, so a change to it does not recompose the
            // screen on its own.
            if (vm.puedeCrear) {
                Spacer(Modifier.height(8.dp))
                BotonVerde(onClick = onPrestamoNuevo, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Rounded.Add, null, Modifier.size(18.dp))
                    Text("  Nuevo préstamo", fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(8.dp))
            when (val s = state) {
                is UiState.Loading -> Cargando()
                is UiState.Error -> ErrorCarga(s.message) { vm.cargar() }
                is UiState.Ok -> {
                    // The search filter runs on the loaded list at every recomposition; nothing
                    // filtered is stored.
                    val lista = vm.filtrar(s.data)
                    // The empty message is shown above the list; the LazyColumn is still composed,
                    // holding only its bottom spacer.
                    if (lista.isEmpty()) Vacio("No hay préstamos que mostrar.")
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keying rows by id keeps each row's state attached to its loan when the
                        // list changes. LazyColumn throws on duplicate keys, so ids must be
                        // unique.
                        items(lista, key = { it.id }) { p -> FilaPrestamo(p) { onPrestamoClick(p.id) } }
                        item { Spacer(Modifier.height(16.dp)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun FilaPrestamo(p: PrestamoFila, onClick: () -> Unit) {
    // The whole card is clickable through onClick, with a padding of 12.
    CajitaSuave(Modifier.fillMaxWidth(), relleno = 12, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(p.cliente ?: "—", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, maxLines = 1)
                // The null number and collector are dropped, and trim removes the trailing space
                // left by a null modalidad. For example, "P-7", 12 instalments, "diario" and no
                // collector give "P-7 · 12 cuotas diario".
                Text(
                    listOfNotNull(p.num, "${p.numCuotas} cuotas ${p.modalidad.orEmpty()}".trim(), p.cobrador).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1,
                )
                // The next due date is appended only when proxima is not null.
                Text(
                    "Desde ${fechaPeru(p.fechaInicio)}" + (p.proxima?.let { " · próxima ${fechaPeru(it)}" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // The balance still owed is shown above the loan's total amount.
                Text(dineroExacto(p.saldo), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Text("de ${dineroExacto(p.montoTotal)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                // Only "activo" and "pagado" get their own colours; any other state, cancelled
                // included, uses the CANCELADO colour.
                EtiquetaEstado(
                    p.estado,
                    when (p.estado) { "activo" -> ChartPalette.ACTIVO; "pagado" -> ChartPalette.PAGADO; else -> ChartPalette.CANCELADO },
                    Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}
