/*
 * Shows the audit log from a view model's UI state. The filter text lives in a state object owned
 * by the caller, so typing alone never reaches the view model. Only the "Filtrar" button sends it,
 * and the error state's retry calls vm.cargar().
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltedex.app.models.AuditoriaData
import com.daltedex.app.viewmodel.AuditoriaViewModel
import com.daltedex.app.viewmodel.UiState

// Audit screen body: filter row, then the loading, error or list state.
@Composable
private fun AuditoriaScreenContent(
    vm: AuditoriaViewModel,
    texto: MutableState<String>,
    datos: State<UiState<AuditoriaData>>,
    padding: PaddingValues,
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
            // The text is sent exactly as typed, untrimmed and possibly empty, and null is passed
            // as the second argument.
            TextButton(onClick = { vm.filtrar(texto.value, null) }) { Text("Filtrar") }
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
                    if (a.registros.isEmpty()) item { VacioHelp("Sin registros") }
                    // Using the id as the key keeps item state tied to its record. Duplicate ids
                    // within the list make the lazy column throw.
                    items(a.registros, key = { it.id }) { RegistroItem(it) }
                    // When paginas is zero or one, no pagination row is added.
                    if (a.paginas > 1) {
                        item {
                            // The lazy item scope is handed on along with the view model and the
                            // current data.
                            auditoriaPaginacion(vm, a, this)
                        }
                    }
                }
            }
        }
    }
}
