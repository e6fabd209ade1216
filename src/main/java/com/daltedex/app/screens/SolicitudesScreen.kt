/*
 * The list of loan requests, filtered by state. SolicitudesViewModel picks the first filter itself
 * (pending ones for a user who can approve them); the chips change it. A row opens the request and
 * the button starts a new one.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.EtiquetaEstado
import com.daltedex.app.components.colorEstadoSolicitud
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.core.fechaPeru
import com.daltedex.app.models.textoEstadoSolicitud
import com.daltedex.app.models.unidadModalidad
import com.daltedex.app.viewmodel.SolicitudesViewModel
import com.daltedex.app.viewmodel.UiState

/** Los estados por los que se filtra la lista ("todas" = sin filtro). */
private val FILTROS = listOf("pendiente", "aprobada", "desembolsada", "rechazada", "anulada", "todas")

/** Solicitudes de crédito: lista por estado, nueva y detalle. */
@Composable
fun SolicitudesScreen(onVolver: () -> Unit, onNueva: () -> Unit, onVer: (Int) -> Unit) {
    // Filtering and reloading both go through this view model, and the current filter comes back
    // as vm.filtro.
    val vm: SolicitudesViewModel = viewModel()
    val state by vm.state.collectAsState()
    val filtro by vm.filtro.collectAsState()
    // Null whenever the state is not Ok, so the subtitle and the add button disappear while
    // loading or after an error.
    val datos = (state as? UiState.Ok)?.data

    Scaffold(
        topBar = {
            CabeceraMarca(
                titulo = "Solicitudes de crédito",
                subtitulo = datos?.let { "${it.pendientes} por revisar · ${it.porDesembolsar} por desembolsar" },
                onBack = onVolver,
            )
        },
        floatingActionButton = {
            if (datos?.puedeCrear == true) {
                // Only shown when the data says puedeCrear is true; null data counts as false.
                ExtendedFloatingActionButton(onClick = onNueva, icon = { Icon(Icons.Filled.Add, null) }, text = { Text("Nueva solicitud") })
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The chips scroll sideways, so all six fit on narrow screens.
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A chip is selected when it equals vm.filtro. "todas" gets its own label, and
                // every other filter uses textoEstadoSolicitud.
                FILTROS.forEach { f ->
                    FilterChip(
                        selected = filtro == f,
                        onClick = { vm.filtrar(f) },
                        label = { Text(if (f == "todas") "Todas" else textoEstadoSolicitud(f)) },
                    )
                }
            }
            // Retrying calls vm.cargar(), which takes no filter here.
            when (val s = state) {
                is UiState.Loading -> Cargando()
                is UiState.Error -> ErrorCarga(s.message) { vm.cargar() }
                is UiState.Ok -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // With an empty list, only the message item is added, because items() adds
                    // nothing.
                    if (s.data.solicitudes.isEmpty()) item { Vacio("No hay solicitudes en este estado.") }
                    // The request id is the item key, and LazyColumn keys must be unique.
                    items(s.data.solicitudes, key = { it.id }) { sol ->
                        CajitaSuave(Modifier.fillMaxWidth(), onClick = { onVer(sol.id) }) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(sol.cliente, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                EtiquetaEstado(textoEstadoSolicitud(sol.estado), colorEstadoSolicitud(sol.estado))
                            }
                            // Each approved value falls back to the asked one on its own. Asked
                            // 1000 in 30 and approved 800 in 20 shows 800 in 20, and a null
                            // modalidadAprobada shows the asked modality.
                            Text(
                                "${dineroExacto(sol.montoAprobado ?: sol.montoSolicitado)} en ${sol.cuotasAprobadas ?: sol.numCuotas} ${unidadModalidad(sol.modalidadAprobada ?: sol.modalidad)}",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The person who asked is only appended when pidio is non-null.
                            Text(
                                "N.° ${sol.id} · ${fechaPeru(sol.creadoEn)}${sol.pidio?.let { " · $it" }.orEmpty()}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}
