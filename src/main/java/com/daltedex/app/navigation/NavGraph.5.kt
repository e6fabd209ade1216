package com.daltedex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.daltedex.app.screens.CobrosScreen
import com.daltedex.app.screens.GastosScreen
import com.daltedex.app.screens.HistorialCajaScreen
import com.daltedex.app.screens.HistorialScreen
import com.daltedex.app.screens.LiquidacionScreen
import com.daltedex.app.screens.MisClientesScreen
import com.daltedex.app.screens.PerfilScreen

@Composable
private fun AnimatedContentScope.cobrosScreenEntry(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    CobrosScreen(onBack = { navController.popBackStack() })
}

/**
 * Pops only the top destination and discards the Boolean from popBackStack, which is false when
 * nothing could be popped.
 */
private fun NavHostController.popBackFromScreen() {
    popBackStack()
}

@Composable
private fun AnimatedContentScope.historialScreenEntry(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    HistorialScreen(onBack = { navController.popBackStack() })
}

/**
 * Back is handed to the caller's atrasDePestana rather than popping the stack, unlike every other
 * entry in this file.
 */
@Composable
private fun AnimatedContentScope.misClientesScreenEntry(
    navController: NavHostController,
    atrasDePestana: () -> Unit,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    // No new-client callback is given. A chosen client id is appended to the route, so id 12
    // navigates to prestamo/12.
    MisClientesScreen(
        onBack = atrasDePestana,
        onNavigateToMapa = { navController.navigate("mapa") },
        onNavigateToNuevoCliente = null,
        onNavigateToPrestamo = { clienteId ->
            navController.navigate("prestamo/" + clienteId)
        }
    )
}

@Composable
private fun AnimatedContentScope.perfilScreenEntry(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    // Each action pushes a fixed route onto the stack. Logout hands the same controller to
    // volverAlLogin.
    PerfilScreen(
        onNavigateToLiquidacion = { navController.navigate("liquidacion") },
        onNavigateToHistorial = { navController.navigate("historial") },
        onNavigateToMapa = { navController.navigate("mapa") },
        onLogout = {
            navController.volverAlLogin()
        }
    )
}
