/*
 * Provides an audit screen that lists records from AuditoriaViewModel (the payroll movement
 * dialog that sat here is in OficinaScreens.kt). The audit screen reads vm.datos as a UiState and branches on Loading, Error and Success. Pull-to-refresh and the
 * error retry both call vm.cargar(). The search text is held by the screen alone and filters the
 * loaded list on each recomposition, with no reload.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.models.CajaAbierta
import com.daltedex.app.models.PlanillaTrabajador
import com.daltedex.app.viewmodel.AuditoriaViewModel
import com.daltedex.app.viewmodel.UiState


// ═══════════════════════════════════════════════════════════════════
// AUDITORÍA — rastro de "quién hizo qué y cuándo".
// ═══════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuditoriaScreen(onBack: () -> Unit) {
    // viewModel() returns the instance kept by the nearest ViewModelStoreOwner, so recomposition
    // does not create a new one.
    val vm: AuditoriaViewModel = viewModel()
    // Every new UiState emitted by datos triggers recomposition through collectAsState.
    val datos by vm.datos.collectAsState()
    // The filter text uses remember, not rememberSaveable, so it does not survive a configuration
    // change.
    var texto by remember { mutableStateOf("") }
    // With zero content insets the Scaffold adds no system-bar space itself. The search field at
    // the bottom takes care of the bars.
    Scaffold(contentWindowInsets = WindowInsets(0), topBar = {
        CabeceraMarca("Auditoría", subtitulo = "Quién hizo qué y cuándo", onBack = onBack)
    }) { padding ->
        Column(Modifier.padding(padding).imePadding()) {
            // The refresh indicator shows exactly while the state is Loading.
            PullToRefreshBox(isRefreshing = datos is UiState.Loading, onRefresh = {
                vm.cargar()
            }, modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Binding datos to e lets the branches smart-cast and read mensaje or value.
                when (val e = datos) {
                    is UiState.Loading -> CargandoSkeletonLista()
                    is UiState.Error -> ErrorLista(e.mensaje) {
                        vm.cargar()
                    }
                    is UiState.Success -> {
                        val registros = e.value
                        // The query is trimmed and lowercased once per pass. For example, "  Ana "
                        // becomes "ana" and matches a quien of "ANA PEREZ".
                        val busqueda = texto.trim().lowercase()
                        val filtrados = if (busqueda
                                .isBlank()
                        ) registros else registros
                            .filter {
                                // A record stays if the query is a case-insensitive substring of
                                // any of quien, oficina, accion or detalle.
                                it.quien.lowercase().contains(busqueda) ||
                                        it.oficina.lowercase().contains(busqueda) ||
                                        it.accion.lowercase().contains(busqueda) ||
                                        it.detalle
                                            .lowercase()
                                            .contains(busqueda)
                            }
                        // Keying items by record id ties each row's remembered state, such as
                        // hora, to its record rather than its position.
                        ListaResponsive(
                            items = filtrados,
                            key = { it.id }) { registro ->
                            val hora = remember(registro.creado) {
                                // The formatted time is cached per creado value. A string that
                                // LocalDateTime.parse rejects, such as one with a zone suffix, is
                                // shown unchanged instead of throwing.
                                runCatching {
                                    java.time.LocalDateTime
                                        .parse(registro.creado)
                                        .format(
                                            java.time.format.DateTimeFormatter
                                                .ofPattern("dd/MM · HH:mm")
                                        )
                                }
                                    .getOrDefault(registro.creado
                                    )
                            }
                            // The content lambda below holds the record's lines, stacked in a
                            // Column.
                            CredikCard(
                                Modifier,
                                null,
                                MaterialTheme.colorScheme.surface,
                                CredikShapes.large,
                                0.0f,
                                0,
                                false,
                                null,
                                false,
                                {
                                    Column {
                                        // The office is added only when non-blank, which avoids a
                                        // dangling "·" separator.
                                        val lineaQuien =
                                            if (registro.oficina.isNotBlank()) "${registro.quien} · ${registro.oficina}" else registro.quien
                                        Text(
                                            lineaQuien,
                                            style = MaterialTheme.typography.bodyMedium,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        // The stored action code goes through etiquetaAccion
                                        // before it is shown.
                                        Text(
                                            etiquetaAccion(registro.accion),
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                        // The detail line is left out entirely when detalle is
                                        // blank.
                                        if (registro.detalle.isNotBlank()) Text(
                                            registro.detalle,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                        // Shows the time computed above, either formatted or the
                                        // raw creado string as a fallback.
                                        Text(
                                            hora,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.outline
                                        )
                                    }
                                },
                                false
                            )
                        }
                    }
                }
            }
            // Buscador debajo de la lista
            MorphingBuscador(
                text = texto,
                onTextChange = { texto = it },
                placeholder = "filtrar por quién o acción",
                modifier = Modifier
                    .fillMaxWidth()
                    // Mantiene el buscador por encima de la barra de gestos
                    .systemBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}
