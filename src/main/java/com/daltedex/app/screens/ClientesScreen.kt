/*
 * The office's client list: every client, or only those with active loans, searched in memory by
 * name, DNI or phone. A row opens the client's form when the user may edit clients; "Nuevo
 * cliente" appears when the user may create them.
 */
package com.daltedex.app.screens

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.daltedex.app.components.AvatarIniciales
import com.daltedex.app.components.BotonVerde
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.ClienteFila
import com.daltedex.app.network.RetrofitClient
import com.daltedex.app.viewmodel.ClientesViewModel
import com.daltedex.app.viewmodel.UiState

/** Clientes de la empresa; con [soloActivos], solo los que tienen préstamos activos. */
@Composable
fun ClientesScreen(
    onBack: (() -> Unit)?,
    onClienteNuevo: () -> Unit,
    soloActivos: Boolean = false,
    onClienteEditar: ((Int) -> Unit)?,
) {
    // Holds the client list, the search text and the puedeCrear flag used below.
    val vm: ClientesViewModel = viewModel()
    // state is a UiState whose data is the list of ClienteFila rows.
    val state by vm.state.collectAsState()
    val busqueda by vm.busqueda.collectAsState()

    // n stays null until the state is Ok, so there is no subtitle while loading or on error. It
    // ignores the search but honours soloActivos: 10 clients with 3 having loans give "3
    // clientes", and exactly one gives "1 cliente".
    Scaffold(
        topBar = {
            val n = (state as? UiState.Ok)?.data?.count { !soloActivos || it.prestamosActivos > 0 }
            CabeceraMarca(
                titulo = if (soloActivos) "Clientes activos" else "Clientes",
                subtitulo = n?.let { if (it == 1) "1 cliente" else "$it clientes" },
                onBack = onBack,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // Each keystroke goes to vm.buscar. The visible list is recomputed below through
            // vm.filtrar.
            CampoTexto(busqueda, "Buscar por nombre, DNI o teléfono", vm::buscar, Modifier.fillMaxWidth())
            // The create button appears only when the view model's puedeCrear is true.
            if (vm.puedeCrear) {
                Spacer(Modifier.height(8.dp))
                BotonVerde(onClick = onClienteNuevo, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Rounded.PersonAdd, null, Modifier.size(18.dp))
                    Text("  Nuevo cliente", fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(8.dp))
            // Loading shows a spinner, an error offers a retry through vm.cargar, and Ok shows the
            // list.
            when (val s = state) {
                is UiState.Loading -> Cargando()
                is UiState.Error -> ErrorCarga(s.message) { vm.cargar() }
                is UiState.Ok -> {
                    // The search filter runs first, then the active-loan filter. Clients with zero
                    // active loans are dropped only when soloActivos is set.
                    val lista = vm.filtrar(s.data).filter { !soloActivos || it.prestamosActivos > 0 }
                    // The message depends only on whether the search is blank. The LazyColumn is
                    // still drawn underneath, holding just the bottom spacer.
                    if (lista.isEmpty()) Vacio(if (busqueda.isBlank()) "Todavía no hay clientes." else "Nadie coincide con la búsqueda.")
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keying by id keeps each row's state tied to its client as filtering
                        // changes, and ids must be unique within the list. A null onClienteEditar
                        // gives null clicks, so no row opens the form.
                        items(lista, key = { it.id }) { c ->
                            FilaCliente(c, onClienteEditar?.let { editar -> { editar(c.id) } })
                        }
                        // Trailing space so the last row is not flush with the bottom edge.
                        item { Spacer(Modifier.height(16.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * One client row: photo or initials, name with identifiers, and balance with the loan count.
 */
@Composable
private fun FilaCliente(c: ClienteFila, onClick: (() -> Unit)?) {
    // The onClick is passed through as given, null included.
    CajitaSuave(Modifier.fillMaxWidth(), relleno = 12, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null or blank foto shows the initials. Otherwise the stored path is turned into a
            // URL by RetrofitClient.urlDeArchivo and loaded as a 40dp circle.
            if (c.foto.isNullOrBlank()) AvatarIniciales(c.nombre)
            else AsyncImage(
                model = RetrofitClient.urlDeArchivo(c.foto), contentDescription = c.nombre,
                contentScale = ContentScale.Crop, modifier = Modifier.size(40.dp).clip(CircleShape),
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the name column the width left over after the right column, and each
            // line is cut to one line.
            Column(Modifier.weight(1f)) {
                Text(c.nombre, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, maxLines = 1)
                // Null parts are skipped. num null, dni "123" and telefono "999" give "DNI 123 ·
                // 999".
                Text(
                    listOfNotNull(c.num, c.dni?.let { "DNI $it" }, c.telefono).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // The balance is formatted by dineroExacto.
                Text(dineroExacto(c.saldo), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // Zero reads "sin préstamo", one is singular and more are plural. The ACTIVO
                // colour is used whenever there is at least one loan.
                Text(
                    when (c.prestamosActivos) { 0 -> "sin préstamo"; 1 -> "1 préstamo"; else -> "${c.prestamosActivos} préstamos" },
                    color = if (c.prestamosActivos > 0) ChartPalette.ACTIVO else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
