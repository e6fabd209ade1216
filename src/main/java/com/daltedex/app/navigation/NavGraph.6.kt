/*
 * Wraps each screen in a route composable that turns the screen's callbacks into navigation on a
 * shared NavHostController, using route strings such as "prestamo/7" for an id of 7. Every route
 * is an extension on AnimatedContentScope, so it can only be called inside an animated content
 * block such as a navigation destination. Callbacks are wrapped in remember keyed on the
 * controller, so the same lambda instances survive recomposition until the controller changes.
 * Some actions are passed as null when a role flag or permission check fails.
 */
package com.daltedex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltedex.app.core.AuthManager
import com.daltedex.app.screens.AvisosScreen
import com.daltedex.app.screens.ClientesScreen
import com.daltedex.app.screens.MapaClientesScreen
import com.daltedex.app.screens.PrestamosScreen
import com.daltedex.app.screens.ReportePrestamosScreen
import com.daltedex.app.screens.ReportesScreen
import com.daltedex.app.screens.SimuladorScreen

@Composable
fun AnimatedContentScope.MapaClientesRoute(
    navController: NavHostController,
    esCobrador: Boolean,
    backStackEntry: NavBackStackEntry,
) {
    // The trailing Unit makes the lambda a () -> Unit even though popBackStack returns a Boolean.
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    val onPrestamo = remember(navController) { { id: Int -> navController.navigate("prestamo/$id") } }
    // Non-collectors get a null onCobrar, so the screen receives no "mis_clientes" action;
    // collectors get a remembered navigation lambda.
    val cobrar = if (esCobrador) remember(navController) { { navController.navigate("mis_clientes") } } else null
    MapaClientesScreen(onBack = onBack, onPrestamo = onPrestamo, onCobrar = cobrar)
}

@Composable
fun AnimatedContentScope.AvisosRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    AvisosScreen(onBack = onBack)
}

@Composable
fun AnimatedContentScope.ClientesRoute(
    navController: NavHostController,
    auth: AuthManager,
    backStackEntry: NavBackStackEntry,
) {
    val onClienteNuevo = remember(navController) { { navController.navigate("cliente_nuevo") } }
    // The edit callback exists only when auth.puede grants "clientes.editar"; otherwise the screen
    // gets null, so an id such as 12 never leads to "cliente_editar/12".
    val onClienteEditar =
        if (auth.puede("clientes.editar")) remember(navController) { { id: Int -> navController.navigate("cliente_editar/$id") } }
        else null
    // Passes a null onBack, unlike ClientesConVolverRoute, which pops the back stack.
    ClientesScreen(onBack = null, onClienteNuevo = onClienteNuevo, onClienteEditar = onClienteEditar)
}

@Composable
fun AnimatedContentScope.ClientesConVolverRoute(
    navController: NavHostController,
    auth: AuthManager,
    backStackEntry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    val onClienteNuevo = remember(navController) { { navController.navigate("cliente_nuevo") } }
    val onClienteEditar =
        if (auth.puede("clientes.editar")) remember(navController) { { id: Int -> navController.navigate("cliente_editar/$id") } }
        else null
    ClientesScreen(onBack = onBack, onClienteNuevo = onClienteNuevo, true, onClienteEditar = onClienteEditar)
}

@Composable
fun AnimatedContentScope.PrestamosRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val onPrestamoNuevo = remember(navController) { { navController.navigate("prestamo_nuevo") } }
    val onPrestamoClick = remember(navController) { { id: Int -> navController.navigate("prestamo/$id") } }
    // Tapping loan 5 opens "prestamo/5"; onBack is null here as well.
    PrestamosScreen(onBack = null, onPrestamoNuevo = onPrestamoNuevo, onPrestamoClick = onPrestamoClick)
}

