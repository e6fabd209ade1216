/*
 * Lists branches from SucursalesViewModel and handles creating, editing and deleting them through
 * a dialog and a confirmation. Three remembered states (editando, nueva, aEliminar) are shared as
 * MutableState objects with the helper composables, so the floating button, list rows and dialog
 * buttons can open or close these overlays. Form results reach the user through AvisoForm and the
 * snackbar.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.models.Sucursal
import com.daltedex.app.viewmodel.SucursalesViewModel

// ============================================================ SUCURSALES
@Composable
fun SucursalesScreen(onBack: () -> Unit) {
    val vm: SucursalesViewModel = viewModel()
    // datos stays a State object so SucursalesContenido reads it. form is delegated, so a change
    // to it recomposes this function.
    val datos = vm.datos.collectAsState()
    val form by vm.form.collectAsState()
    val snackbar = remember { SnackbarHostState() }

    // vm.limpiar() is passed to AvisoForm as its callback.
    AvisoForm(form, snackbar) { vm.limpiar() }

    val editando = remember { mutableStateOf<Sucursal?>(null) }
    val nueva = remember { mutableStateOf(false) }
    val aEliminar = remember { mutableStateOf<Sucursal?>(null) }

    // These delegated reads make this function recompose whenever any of the three states changes.
    var editando1: Sucursal? by editando; var nueva1: Boolean by nueva; var aEliminar1: Sucursal? by aEliminar

    Scaffold(
        topBar = { CabeceraMarca("Sucursales", subtitulo = "Las sedes de tu empresa", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = { BotonNuevaSucursal(nueva) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { SucursalesContenido(vm, datos, editando, aEliminar, it) }

    // Formulario nueva/editar sucursal
    if (nueva1 || editando1 != null) {
        // A null s means the dialog is in create mode.
        val s = editando1
        // Keyed on s?.id, so opening a different branch reseeds the fields. Because these
        // remembers sit inside the if, closing the dialog drops them and reopening starts fresh.
        val nombre = remember(s?.id) { mutableStateOf(s?.nombre ?: "") }
        val dir = remember(s?.id) { mutableStateOf(s?.direccion ?: "") }
        val tel = remember(s?.id) { mutableStateOf(s?.telefono ?: "") }
        AlertDialog(
            onDismissRequest = { cerrarFormularioSucursal(nueva, editando) },
            confirmButton = { BotonGuardarSucursal(vm, s, nombre, dir, tel, nueva, editando) },
            dismissButton = { BotonCancelarSucursal(nueva, editando) },
            title = { TituloFormularioSucursal(s) },
            text = { CamposSucursal(nombre, dir, tel) },
        )
    }

    // s is captured here so the title and onSi act on the same branch.
    aEliminar1?.let { s ->
        Confirmar(
            titulo = "¿Eliminar ${s.nombre}?",
            texto = "Solo se puede eliminar si no tiene usuarios, clientes, préstamos ni cajas. Si los tiene, ciérrala para conservar el historial.",
            boton = "Eliminar", peligro = true,
            onNo = { cancelarEliminarSucursal(aEliminar) },
            onSi = { eliminarSucursal(vm, s, aEliminar) },
        )
    }
}
