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
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltedex.app.components.RUTAS_ADMIN
import com.daltedex.app.components.RUTAS_COBRADOR
import com.daltedex.app.screens.SaNuevaEmpresaScreen

fun limpiarYNavegarDashboard(navController: NavHostController) {
    // Both role route lists are combined so saved state is dropped no matter which role's screens
    // were visited.
    val todas = RUTAS_COBRADOR + RUTAS_ADMIN
    // Each clearBackStack failure is swallowed, so one bad route cannot stop the loop or the
    // navigation that follows.
    todas.forEach { ruta ->
        try { navController.clearBackStack(ruta) } catch (_: Throwable) {}
    }
    // Popping inclusively up to id 0 empties the stack, which leaves dashboard as the only entry.
    navController.navigate("dashboard") {
        popUpTo(0) { inclusive = true }
    }
}

// ═══════════════════════════════════════════════════════════════════
//  CONTENIDO DEL NAV HOST
// ═══════════════════════════════════════════════════════════════════
@Composable
internal fun AnimatedContentScope.saNuevaEmpresaDestino(navController: NavHostController, it: NavBackStackEntry) {
        val onVolver: () -> Unit = { navController.popBackStack() }
        val onEmpresa: (Int) -> Unit = { id ->
            navController.navigate("sa_empresa/$id") {
                // Because the creation form is popped inclusively, back from a route such as
                // "sa_empresa/7" skips the finished form.
                popUpTo("sa_nueva_empresa") { inclusive = true }
            }
        }
        SaNuevaEmpresaScreen(onVolver = onVolver, onEmpresa = onEmpresa)
}

