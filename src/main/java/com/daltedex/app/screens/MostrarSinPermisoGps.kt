/*
 * Shows a snackbar saying location permission is missing, suspending until it is dismissed.
 */
package com.daltedex.app.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun mostrarSinPermisoGps(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(
        message = "Sin permiso de ubicacion.",
    )
}
