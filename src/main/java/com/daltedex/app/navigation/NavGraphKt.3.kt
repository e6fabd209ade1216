/*
 * Builds the app's single navigation graph, mapping each destination to its screen and turning
 * screen callbacks into back-stack moves on the shared NavHostController. The caller passes
 * authentication state and callbacks in, and they flow down to the login and home screens.
 * Destinations mix typed Route objects, whose arguments are decoded with toRoute, and string
 * patterns, whose arguments are read from the entry's Bundle. Creation and edit screens use
 * popUpTo so the finished form leaves the stack when the resulting detail screen opens.
 */
package com.daltedex.app.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.toRoute
import com.daltedex.app.screens.CajaReportesScreen
import com.daltedex.app.screens.CajaScreen
import com.daltedex.app.screens.GastosScreen
import com.daltedex.app.screens.HistorialCajaScreen
import com.daltedex.app.screens.LiquidacionScreen
import com.daltedex.app.screens.OperacionCajaScreen
import com.daltedex.app.screens.SolicitudDetalleScreen
import com.daltedex.app.screens.SolicitudNuevaScreen
import com.daltedex.app.screens.UsuariosScreen

/**
 * Login state is not kept here: the caller owns isAuthenticated, sessionTerminada and loginError,
 * and the graph only reads them and forwards the callbacks.
 */
@Composable
fun NavGraph(
    navController: NavHostController,
    isAuthenticated: Boolean,
    sessionTerminada: Boolean,
    loginError: Boolean,
    onLogin: (String?, String?) -> Unit,
    onLogout: () -> Unit,
    onSesionResuelta: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both flags must agree before the graph starts at Inicio. For example, isAuthenticated true
    // with sessionTerminada true still starts at Login.
    val startDest = if (isAuthenticated && !sessionTerminada) Route.Inicio else Route.Login

    // All four transitions are None, so screens switch with no animation on push and on pop.
    NavHost(
        navController = navController,
        startDestination = startDest,
        modifier = modifier,
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None }
    ) {
        // --- AUTENTICACIÓN (sin bottom bar) ---
        composable<Route.Login> {
            // Credentials go up through onLogin, and the result comes back only through the
            // loginError flag.
            LoginScreen(
                error = loginError,
                onLogin = onLogin
            )
        }

        // --- PRINCIPAL (bottom bar) ---
        composable<Route.Inicio> {
            // The terminated-session flag and its resolve callback are handed straight to the home
            // screen, which decides how to react.
            InicioScreen(
                sessionTerminada = sessionTerminada,
                onLogout = onLogout,
                onSesionResuelta = onSesionResuelta
            )
        }

        // --- CARTERA ---
        composable<Route.Cartera> {
            CarteraScreen()
        }

        composable<Route.CatalogoClientes> {
            CatalogoClientesScreen(
                onBack = { navController.popBackStack() },
                onClienteClick = { clienteId ->
                    navController.navigate(Route.ClienteDetalle(clienteId))
                }
            )
        }

        // toRoute decodes the typed arguments stored in this back-stack entry into a
        // Route.ClienteDetalle instance.
        composable<Route.ClienteDetalle> { entry ->
            val route = entry.toRoute<Route.ClienteDetalle>()
            // Each click pushes a new destination, so Back from any of them returns to this client
            // detail.
            ClienteDetalleScreen(
                clienteId = route.id,
                onBack = { navController.popBackStack() },
                onSolicitudClick = { id ->
                    navController.navigate("solicitud/$id")
                },
                onPrestamoClick = { id ->
                    navController.navigate(Route.Prestamo(id))
                },
                onPagosClick = { id ->
                    navController.navigate(Route.ClientePagos(id))
                }
            )
        }

        composable(
            route = "solicitud_nueva?cliente={cliente}",
            arguments = listOf(navArgument("cliente") {
                type = NavType.IntType
                // With this default, a plain "solicitud_nueva" opens the form with cliente 0,
                // while "solicitud_nueva?cliente=15" opens it with 15.
                defaultValue = 0
            })
        ) { entrada ->
            val cliente = entrada.arguments?.getInt("cliente") ?: 0
            SolicitudNuevaScreen(
                clienteId = cliente,
                onBack = { navController.popBackStack() },
                onCreated = { id ->
                    // Replace the creation form with the new request's detail
                    navController.navigate("solicitud/$id") {
                        // The pattern must be the exact route string declared above. Removing it
                        // inclusively means Back from the new detail returns to the screen that
                        // opened the form.
                        popUpTo("solicitud_nueva?cliente={cliente}") { inclusive = true }
                    }
                }
            )
        }

        // id has no default, so a navigate call must always include it. The ?: 0 only covers a
        // null Bundle.
        composable(
            route = "solicitud/{id}",
            arguments = listOf(navArgument("id") { type = NavType.IntType })
        ) { entrada ->
            val id = entrada.arguments?.getInt("id") ?: 0
            // Both callbacks push the typed loan routes built from the ids that the detail screen
            // reports.
            SolicitudDetalleScreen(
                solicitudId = id,
                onBack = { navController.popBackStack() },
                onIrPrestamo = { solicitudId ->
                    navController.navigate(Route.NewPrestamo(solicitudId))
                },
                onPrestamoCreado = { prestamoId ->
                    navController.navigate(Route.Prestamo(prestamoId))
                }
            )
        }

        composable("usuarios") {
            UsuariosScreen(
                onBack = { navController.popBackStack() }
            )
        }

        // --- CAJA ---
        composable("caja") {
            // The first argument is passed positionally as null. Each caja action pushes its own
            // string route.
            CajaScreen(
                null,
                onLiquidacionCaja = { cajaId ->
                    navController.navigate("liquidacion_caja/$cajaId")
                },
                onHistorial = {
                    navController.navigate("caja_historial")
                },
                onReportes = {
                    navController.navigate("caja_reportes")
                },
                onLiquidacion = {
                    navController.navigate("liquidacion")
                }
            )
        }

        composable("caja_reportes") {
            CajaReportesScreen(
                onBack = { navController.popBackStack() },
                onOperacion = { ref ->
                    navController.navigate("caja_operacion/$ref")
                }
            )
        }

        // With no type given, ref is read as a String, and a missing value becomes the empty
        // string.
        composable("caja_operacion/{ref}") { entry ->
            val ref = entry.arguments?.getString("ref") ?: ""
            OperacionCajaScreen(
                referencia = ref,
                onBack = { navController.popBackStack() },
                onOperacionClick = { otraRef ->
                    // Only open a new screen when a different operation was chosen
                    if (otraRef != ref) {
                        // Each different reference pushes another entry, so Back steps through the
                        // operations in the order they were opened.
                        navController.navigate("caja_operacion/$otraRef")
                    }
                }
            )
        }

        composable("caja_historial") {
            HistorialCajaScreen(onBack = { navController.popBackStack() })
        }

        // Both liquidation routes open the same screen; the caja one is scoped to its box, and a
        // missing argument reads as 0.
        composable("liquidacion") {
            LiquidacionScreen(
                onBack = { navController.popBackStack() },
                onNavigateToGastos = { navController.navigate("gastos") }
            )
        }

        composable(
            route = "liquidacion_caja/{caja}",
            arguments = listOf(navArgument("caja") { type = NavType.IntType })
        ) { entrada ->
            LiquidacionScreen(
                onBack = { navController.popBackStack() },
                onNavigateToGastos = { navController.navigate("gastos") },
                cajaId = entrada.arguments?.getInt("caja") ?: 0
            )
        }

        composable("gastos") {
            GastosScreen(onBack = { navController.popBackStack() })
        }

        composable<Route.Calendario> {
            CalendarioScreen()
        }

        // route.id is captured once here and reused by both callbacks below.
        composable<Route.Prestamo> { entry ->
            val route = entry.toRoute<Route.Prestamo>()
            PrestamoDetalleScreen(
                prestamoId = route.id,
                onBack = { navController.popBackStack() },
                onPagosClick = {
                    navController.navigate(Route.PagosPrestamo(route.id))
                },
                onAjustarCapital = {
                    navController.navigate(Route.AjustarCapital(route.id))
                }
            )
        }

        // The solicitud argument is forwarded unchanged to the creation screen.
        composable<Route.NewPrestamo> { entry ->
            val route = entry.toRoute<Route.NewPrestamo>()
            PrestamoNuevoScreen(
                solicitudId = route.solicitud,
                onBack = { navController.popBackStack() },
                onCreated = { id ->
                    navController.navigate(Route.Prestamo(id)) {
                        // Only the creation form is removed, so Back from the new loan detail goes
                        // to whatever sat below NewPrestamo.
                        popUpTo<Route.NewPrestamo> { inclusive = true }
                    }
                }
            )
        }

        composable<Route.PagosPrestamo> { entry ->
            val route = entry.toRoute<Route.PagosPrestamo>()
            // The loan id comes from the typed route's prestamoId field.
            PagosScreen(
                prestamoId = route.prestamoId,
                onBack = { navController.popBackStack() }
            )
        }

        composable<Route.ClientePagos> { entry ->
            val route = entry.toRoute<Route.ClientePagos>()
            // The client id is read from ClientePagos.clientId and passed as the screen's
            // clientId.
            ClientePagosScreen(
                clientId = route.clientId,
                onBack = { navController.popBackStack() }
            )
        }

        composable<Route.AjustarCapital> { entry ->
            val route = entry.toRoute<Route.AjustarCapital>()
            AjustarCapitalScreen(
                prestamoId = route.prestamoId,
                onBack = { navController.popBackStack() },
                onSuccess = {
                    navController.navigate(Route.Prestamo(route.prestamoId)) {
                        // A new loan-detail entry replaces the adjust screen, so Back from it
                        // lands on whatever was beneath AjustarCapital.
                        popUpTo<Route.AjustarCapital> { inclusive = true }
                    }
                }
            )
        }

    }
}
