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

/** Centraliza el cierre de sesión: vuelve al panel superadmin si esa sesión sigue activa, o al login. */
private fun NavHostController.volverAlLogin() {
    // Vacía el backstack de todas las rutas para que "atrás" no permita volver a ellas tras salir.
    (RUTAS_COBRADOR + RUTAS_ADMIN).forEach { runCatching { clearBackStack(it) } }
    // The session is read after the stacks are cleared, through the controller's own context.
    val sesion = SessionManager(context)
    // Only a live session whose role is exactly "superadmin" returns to the panel. Any other role,
    // or a logged-out state, goes to login.
    val destino = if (sesion.isLogged() && sesion.rol == "superadmin") "superadmin" else "login"
    // Popping to the graph root, inclusive, leaves the chosen destination as the only entry.
    navigate(destino) { popUpTo(0) { inclusive = true } }
}

/**
 * BANNER DE SUPLANTACIÓN.
 *
 * Componente de presentación: indica al super admin en qué empresa y como quién está dentro, con un
 * botón para terminar la suplantación.
 */
@Composable
private fun BarraSuplantacion(info: Suplantacion.Info, onVolver: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFB91C1C))
            .statusBarsPadding() // no se esconde bajo la barra de estado
            .padding(start = 14.dp, top = 2.dp, end = 6.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight(1f) the text takes the leftover width and ellipsizes after two lines, so a
        // long company name never pushes the button off screen.
        Text(
            text = "Estás dentro de ${info.empresa} como ${info.como}",
            style = MaterialTheme.typography.labelMedium,
            color = Color.White,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The button only invokes onVolver. Ending the impersonation is left to the caller.
        TextButton(
            onClick = onVolver,
            colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
        ) { Text("Terminar", fontWeight = FontWeight.Bold) }
    }
}
