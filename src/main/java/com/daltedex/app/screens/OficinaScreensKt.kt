/*
 * Composables and helpers here drive a branch editor dialog and a delete confirmation, with all
 * state held by the caller in MutableState holders they share. The editor writes the three text
 * states, and the save button reads them, hands them to the view model, then resets nueva and
 * editando. The caller must pass the same state instances to the editor and the buttons, or saving
 * would send stale text.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.daltedex.app.models.Sucursal
import com.daltedex.app.viewmodel.SucursalesViewModel

// Form fields of the Sucursales editor dialog; input is cut to each field's maximum length.
@Composable
internal fun SucursalEditor(
    nombre: MutableState<String>,
    dir: MutableState<String>,
    tel: MutableState<String>
) {
    Column {
        // Pasting a 90-character name keeps only its first 80 characters.
        OutlinedTextField(
            value = nombre.value,
            onValueChange = { nombre.value = it.take(80) },
            label = { Text("Nombre *") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        // This field has no singleLine, so the address may wrap over several lines, up to 200
        // characters.
        OutlinedTextField(
            value = dir.value,
            onValueChange = { dir.value = it.take(200) },
            label = { Text("Dirección") },
            modifier = Modifier.fillMaxWidth()
        )
        // The phone keyboard is only a hint; nothing filters the text, so any character pasted is
        // kept, up to 20.
        OutlinedTextField(
            value = tel.value,
            onValueChange = { tel.value = it.take(20) },
            label = { Text("Teléfono") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
    }
}

// Saves the branch (id 0 for a new one) and closes the editor; only enabled with a name.
@Composable
internal fun SucursalGuardarButton(
    viewModel: SucursalesViewModel,
    s: Sucursal?,
    nombre: MutableState<String>,
    dir: MutableState<String>,
    tel: MutableState<String>,
    nueva: MutableState<Boolean>,
    editando: MutableState<Sucursal?>
) {
    // A name of only spaces, such as "   ", keeps this disabled, while the address and phone may
    // be empty; values are sent untrimmed.
    TextButton(
        onClick = {
            viewModel.guardar(s?.id ?: 0, nombre.value, dir.value, tel.value)
            nueva.value = false
            editando.value = null
        },
        enabled = nombre.value.isNotBlank()
    ) { Text("Guardar") }
}

// Closes the editor without saving.
@Composable
internal fun SucursalCancelarButton(
    nueva: MutableState<Boolean>,
    editando: MutableState<Sucursal?>
) {
    // The text states are left unchanged here.
    TextButton(onClick = { nueva.value = false; editando.value = null }) { Text("Cancelar") }
}

// Dismisses the delete confirmation.
internal fun cancelarEliminar(aEliminar: MutableState<Sucursal?>) {
    aEliminar.value = null
}

// Deletes the branch and dismisses the delete confirmation.
internal fun confirmarEliminar(
    viewModel: SucursalesViewModel,
    s: Sucursal,
    aEliminar: MutableState<Sucursal?>
) {
    viewModel.accionSobre(s.id, "eliminar")
    // This is reset unconditionally once accionSobre returns.
    aEliminar.value = null
}
