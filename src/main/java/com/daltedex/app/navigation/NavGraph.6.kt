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
import com.daltedex.app.screens.ReportePrestamosScreen
import com.daltedex.app.screens.ReportesScreen
import com.daltedex.app.screens.SimuladorScreen

/**
 * Hands the caller's back action straight to the simulator, so going back is decided by the caller
 * and not by this route.
 */
@Composable
fun AnimatedContentScope.SimuladorRoute(
    atrasDePestana: () -> Unit,
    backStackEntry: NavBackStackEntry,
) {
    SimuladorScreen(onBack = atrasDePestana)
}

@Composable
fun AnimatedContentScope.ReportesRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    ReportesScreen(onBack = onBack)
}

@Composable
fun AnimatedContentScope.ReportePrestamosRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    // Opens the same "prestamo/{id}" destination that the loan list and the client map use.
    val onPrestamo = remember(navController) { { id: Int -> navController.navigate("prestamo/$id") } }
    ReportePrestamosScreen(onBack = onBack, onPrestamo = onPrestamo)
}
