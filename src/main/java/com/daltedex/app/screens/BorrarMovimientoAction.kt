/*
 * A red delete icon button that passes only the movement's id to the view model's borrarMovimiento
 * on tap, with no confirmation step before the call.
 */
package com.daltedex.app.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.daltedex.app.models.PlanillaMovimiento
import com.daltedex.app.viewmodel.PlanillaViewModel

@Composable
fun BorrarMovimientoAction(viewModel: PlanillaViewModel, movimiento: PlanillaMovimiento) {
    IconButton(onClick = { viewModel.borrarMovimiento(movimiento.id) }) {
        Icon(Icons.Default.Delete, contentDescription = "Borrar", tint = MaterialTheme.colorScheme.error)
    }
}
