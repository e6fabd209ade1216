/*
 * Holds navigation helpers for the app. A private destination reads a loan id from the back stack
 * entry and maps the client detail screen's callbacks to routes. A logout extension on the
 * controller clears saved back stacks, then picks the superadmin panel or the login from the
 * stored session. A red banner shows an active impersonation with a button to end it.
 */
package com.daltedex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltedex.app.components.RUTAS_ADMIN
import com.daltedex.app.components.RUTAS_COBRADOR
import com.daltedex.app.core.Suplantacion
import com.daltedex.app.screens.ClienteDetalleScreen
import com.daltedex.app.session.SessionManager

/** Destino Detalle del Cliente. */
@Composable
private fun AnimatedContentScope.clienteDetalle(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // A null arguments bundle or a missing key both give 0, because Bundle.getInt returns 0 by
    // default.
    val prestamoId = backStackEntry.arguments?.getInt("prestamoId") ?: 0
    ClienteDetalleScreen(
        prestamoId = prestamoId,
        onBack = { navController.popBackStack() },
        onEditar = { id -> navController.navigate("cliente_editar/$id") },
        onVerGarantia = { id -> navController.navigate("garantia/$id") },
        onVerPrestamo = { id -> 
            navController.navigate("prestamo/$id") {
                // Pops through the current loan destination, itself included, so the new loan
                // screen replaces it instead of stacking another copy.
                popUpTo("prestamo/{prestamoId}") { inclusive = true }
            }
        }
    )
}

