/*
 * Builds the app's navigation host, mapping each destination route to its screen and wiring every
 * screen's back, detail and exit callbacks to the one shared NavHostController. The graph starts
 * at the splash destination. Several screens open a loan's detail by pushing "prestamo/<id>", so
 * that string must stay in step with the route pattern of the loan destination.
 */
package com.daltedex.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.daltedex.app.screens.AuditoriaScreen
import com.daltedex.app.screens.AvisosOficinaScreen
import com.daltedex.app.screens.ConfiguracionScreen
import com.daltedex.app.screens.GarantiaScreen
import com.daltedex.app.screens.MorososScreen
import com.daltedex.app.screens.PlanillaScreen
import com.daltedex.app.screens.PrestamoScreen
import com.daltedex.app.screens.RutaScreen
import com.daltedex.app.screens.SucursalesScreen

@Composable
fun NavGraph(
    navController: NavHostController,
    prefs: PreferencesRepo,
    isWatchLimited: Boolean = false,
) {
    NavHost(
        navController = navController,
        startDestination = Destinations.SPLASH,
    ) {
        composable(Destinations.SPLASH) { splashRoute(navController, it) }
        composable("bienvenida") { bienvenidaRoute(navController, it) }
        composable("login") { loginRoute(navController, it) }
        // The id argument is an Int that defaults to 0. The getInt fallback also yields 0 when the
        // arguments bundle is null, so PrestamoScreen receives 0 rather than failing.
        composable(
            route = "prestamo/{id}",
            arguments = listOf(navArgument("id") { type = NavType.IntType; defaultValue = 0 }),
        ) { entry ->
            val id = entry.arguments?.getInt("id") ?: 0
            // Observar estado del watcher del reloj y pasarlo a PrestamoScreen
            val watcherConectado by com.daltedex.app.watch.WearConnectionStore
                .watcherConectado.collectAsState()
            // Because watcherConectado is collected as Compose state, this entry recomposes and
            // hands the screen the current value each time the store's connection state changes.
            PrestamoScreen(
                prestamoId = id,
                onBack = { navController.popBackStack() },
                watcherConectado = watcherConectado,
            )
        }
        composable(route = Destinations.PANEL_OFICINA) {
            // A loan tap pushes the detail route on top of the panel, so popping back from the
            // detail returns here.
            com.daltedex.app.screens.PanelOficinaScreen(
                onBack = { navController.popBackStack() },
                onAbrirPrestamo = { navController.navigate("prestamo/$it") },
            )
        }

        // ============================================================
        // LISTAS - Morosos
        // ============================================================
        composable(
            route= Destinations.MOROSOS,
            arguments= listOf(navArgument("pestana") { type = NavType.IntType; defaultValue = 0 }),
        ) { entrada ->
            MorososScreen(
                onBack          = { navController.popBackStack() },
                onVerDetalle    = { navController.navigate("prestamo/$it") },
                pestanaInicial = entrada.arguments?.getInt("pestana") ?: 0,
            )
        }
        // These destinations take no arguments. Their only outward action pops them off the back
        // stack, returning to whatever screen pushed them.
        composable(Destinations.SUCURSALES) {
            SucursalesScreen(onBack = { navController.popBackStack() })
        }
        composable(Destinations.PLANILLA) {
            PlanillaScreen(onBack = { navController.popBackStack() })
        }
        composable(Destinations.AUDITORIA) {
            AuditoriaScreen(onBack = { navController.popBackStack() })
        }
        // Unlike the loan route, id has no default value here, so the caller must put it in the
        // route. The fallback to 0 only covers a null arguments bundle.
        composable(
            route = Destinations.GARANTIA,
            arguments = listOf(navArgument("id") { type = NavType.IntType }),
        ) { entrada ->
            val id = entrada.arguments?.getInt("id") ?: 0
            GarantiaScreen(clienteId = id, onBack = { navController.popBackStack() })
        }
        composable(Destinations.AVISOS_OFICINA) {
            AvisosOficinaScreen(
                onBack = { navController.popBackStack() },
                onVerDetalle = { navController.navigate("prestamo/$it") }
            )
        }
        composable(Destinations.CONFIGURACION) {
            ConfiguracionScreen(onBack = { navController.popBackStack() })
        }
        composable(Destinations.RUTA) {
            // onSalir hands exit to volverAlLogin. onNavegar passes any route string straight to
            // navigate, so the string must match a route registered in this graph, or navigate
            // throws IllegalArgumentException.
            RutaScreen(
                onBack = { navController.popBackStack() },
                onSalir = { volverAlLogin(navController) },
                onVerDetalle = { prestamoId ->
                    navController.navigate("prestamo/$prestamoId")
                },
                // Navegar a cualquier pantalla indicada por su ruta
                onNavegar = { destino -> navController.navigate(destino) },
            )
        }
    }
}
