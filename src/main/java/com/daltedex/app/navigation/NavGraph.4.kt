/*
 * Connects navigation destinations to their screens: each AnimatedContentScope extension builds
 * callbacks that call the NavHostController and passes them to a screen composable, so the screens
 * never touch the controller. Routes such as "sa_empresa/{id}" are built here as strings. The
 * private NavArgumentBuilder helpers declare integer route arguments, and limpiarYNavegarDashboard
 * resets the stack around the dashboard.
 */
package com.daltedex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.daltedex.app.components.RUTAS_ADMIN
import com.daltedex.app.components.RUTAS_COBRADOR
import com.daltedex.app.screens.ClienteFormScreen
import com.daltedex.app.screens.DashboardScreen
import com.daltedex.app.screens.PrestamoFormScreen
import com.daltedex.app.screens.SolicitudesScreen

// ═══════════════════════════════════════════════════════════════════
//  CONTENIDO DEL NAV HOST
// ═══════════════════════════════════════════════════════════════════
@Composable
internal fun AnimatedContentScope.dashboardDestino(navController: NavHostController, it: NavBackStackEntry) {
        val onRuta: () -> Unit = { navController.navigate("ruta") }
        val onNavegar: (String) -> Unit = { destino -> navController.navigate(destino) }
        val onCerrarSesion: () -> Unit = { volverAlLogin(navController) }
        DashboardScreen(onRuta = onRuta, onNavegar = onNavegar, onCerrarSesion = onCerrarSesion)
}

@Composable
internal fun AnimatedContentScope.clienteFormDestino(navController: NavHostController, it: NavBackStackEntry) {
        ClienteFormScreen(onVolver = { navController.popBackStack() })
}

@Composable
internal fun AnimatedContentScope.clienteFormConArgumento(navController: NavHostController, entrada: NavBackStackEntry) {
        val onVolver: () -> Unit = { navController.popBackStack() }
        // This is null when the entry has no arguments bundle, and the form then gets no client
        // id.
        val id = entrada.arguments?.getInt("id")
        ClienteFormScreen(onVolver = onVolver, clienteId = id)
}

@Composable
internal fun AnimatedContentScope.prestamoFormDestino(navController: NavHostController, entrada: NavBackStackEntry) {
        val onVolver: () -> Unit = { navController.popBackStack() }
        // Falls back to 0 when there are no arguments, which matches the default in
        // configurarArgumentoSolicitudId.
        val solicitudId = entrada.arguments?.getInt("solicitud") ?: 0
        PrestamoFormScreen(onVolver = onVolver, solicitudId = solicitudId)
}

@Composable
internal fun AnimatedContentScope.solicitudesDestino(navController: NavHostController, it: NavBackStackEntry) {
        val onVolver: () -> Unit = { navController.popBackStack() }
        val onNueva: () -> Unit = { navController.navigate("solicitud_nueva") }
        val onVer: (Int) -> Unit = { id -> navController.navigate("solicitud/$id") }
        SolicitudesScreen(onVolver = onVolver, onNueva = onNueva, onVer = onVer)
}

/**
 * The argument is an integer with no default, so the route must supply it.
 */
private fun NavArgumentBuilder.configurarArgumentoId() {
    type = NavType.IntType
}

private fun NavArgumentBuilder.configurarArgumentoSolicitudId() {
    type = NavType.IntType
    defaultValue = 0
}

private fun NavArgumentBuilder.configurarArgumentoEnteroConDefecto() {
    type = NavType.IntType
    defaultValue = 0
}
