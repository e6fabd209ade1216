package com.daltedex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.daltedex.app.screens.GastosScreen
import com.daltedex.app.screens.HistorialCajaScreen
import com.daltedex.app.screens.LiquidacionScreen

/**
 * Like the other entry functions here, this receives the back-stack entry but never reads it. Back
 * press pops one destination off the controller's stack.
 */
@Composable
private fun AnimatedContentScope.historialCajaScreenEntry(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    HistorialCajaScreen(onBack = { navController.popBackStack() })
}

/**
 * Pops only the top destination and discards the Boolean from popBackStack, which is false when
 * nothing could be popped.
 */
private fun NavHostController.popBackFromScreen() {
    popBackStack()
}

/**
 * Declares the argument as an Int so the route segment is parsed to a number, the form that getInt
 * reads in the caja entry below.
 */
private fun NavArgumentBuilder.intNavArgument() {
    type = NavType.IntType
}

@Composable
private fun AnimatedContentScope.liquidacionScreenEntry(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    // Gastos is pushed on top of this liquidation screen, so backing out of gastos returns here.
    LiquidacionScreen(
        onBack = { navController.popBackStack() },
        onNavigateToGastos = { navController.navigate("gastos") }
    )
}

/**
 * Shows the same liquidation screen as the entry above, scoped to the caja argument taken from the
 * back-stack entry.
 */
@Composable
private fun AnimatedContentScope.liquidacionCajaScreenEntry(
    navController: NavHostController,
    it: NavBackStackEntry
) {
    // The Elvis gives 0 when the entry has no argument bundle, and Bundle.getInt also gives 0 when
    // the key is absent. So a route carrying caja 7 yields 7, and one without it yields 0.
    val cajaId = it.arguments?.getInt("caja") ?: 0
    LiquidacionScreen(
        onBack = { navController.popBackStack() },
        onNavigateToGastos = { navController.navigate("gastos") },
        cajaId = cajaId
    )
}

@Composable
private fun AnimatedContentScope.gastosScreenEntry(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    GastosScreen(onBack = { navController.popBackStack() })
}
