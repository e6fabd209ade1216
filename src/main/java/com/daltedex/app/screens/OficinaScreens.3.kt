/*
 * Builds parts of a Compose screen for managing branches (Sucursal). A floating button opens a
 * dialog, a list body reacts to the view model's load state, and small helpers read and write
 * dialog fields, close the dialog and choose its title. The parts share MutableState holders
 * passed in by the caller: `nueva` and `editando` together decide whether the dialog creates or
 * edits. Retrying after an error calls `vm.cargar()`.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltedex.app.models.Sucursal
import com.daltedex.app.viewmodel.SucursalesViewModel
import com.daltedex.app.viewmodel.UiState

// ----------------------------------------------------------------- Scaffold FAB
@Composable
private fun sucursalesFab(nueva: MutableState<Boolean>) {
    // Setting `nueva` to true opens the dialog in create mode, and it stays true until
    // `cerrarDialogo` clears it.
    FloatingActionButton(onClick = { nueva.value = true }) {
        Icon(Icons.Filled.Add, "Nueva sucursal")
    }
}

// ------------------------------------------------------------ contenido de lista
@Composable
private fun sucursalesContent(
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
private fun cerrarDialogo(nueva: MutableState<Boolean>, editando: MutableState<Sucursal?>) {
    // Both flags are reset so the next opening does not carry over an earlier edit target.
    nueva.value = false
    editando.value = null
}

// Título según se cree o se edite una sucursal.
@Composable
private fun sucursalTitulo(s: Sucursal?) {
    // A null branch means create mode.
    Text(if (s == null) "Nueva sucursal" else "Editar sucursal")
}
