/*
 * Builds the app's navigation graph and maps each route string to its screen, starting at
 * "splash". Every screen gets the same NavHostController, so screens move between each other by
 * pushing these route strings. The esCobrador flag changes two things: whether two tab screens get
 * a back action, and whether the map opens in collection mode. The auth manager is passed only to
 * the two client list screens.
 */
package com.daltedex.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.daltedex.app.core.AuthManager

@Composable
fun NavGraph(navController: NavHostController, esCobrador: Boolean, auth: AuthManager) {
    // The start destination must match one of the routes declared in this builder, or the host
    // cannot build its graph.
    NavHost(
        navController = navController,
        startDestination = "splash"
    ) {
        composable("splash") { SplashScreen(navController) }
        composable("bienvenida") { WelcomeScreen(navController) }
        composable("login") { LoginScreen(navController) }
        // Módulo del super admin (panel interno)
        composable("superadmin") { SuperAdminScreen(navController) }
        composable("sa_planes") { SuperAdminPlansScreen(navController) }
        composable("sa_marca") { SuperAdminBrandScreen(navController) }
        composable("sa_app") { SuperAdminAppScreen(navController) }
        composable("sa_facturacion") { SuperAdminBillingScreen(navController) }
        composable("sa_auditoria") { SuperAdminAuditScreen(navController) }
        // The id is typed as an integer, so callers must build the route with a number, for
        // example "sa_empresa/12".
        composable("sa_empresa/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) {
            SuperAdminCompanyScreen(navController)
        }
        composable("sa_nueva_empresa") { SuperAdminNewCompanyScreen(navController) }
        composable("dashboard") { DashboardScreen(navController) }
        composable("cliente_nuevo") { NewClientScreen(navController) }
        composable("cliente_editar/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) {
            EditClientScreen(navController)
        }
        // The query argument is optional with an empty default, so plain "prestamo_nuevo" is valid
        // and gives an empty solicitud, while "prestamo_nuevo?solicitud=7" gives the string "7".
        composable(
            "prestamo_nuevo?solicitud={solicitud}",
            arguments = listOf(navArgument("solicitud") { type = NavType.StringType; defaultValue = "" })
        ) {
            NewLoanScreen(navController)
        }
        // Solicitudes de crédito
        composable("solicitudes") { RequestsScreen(navController) }
        // Same optional pattern as the loan route: without a cliente query the argument is an
        // empty string.
        composable(
            "solicitud_nueva?cliente={cliente}",
            arguments = listOf(navArgument("cliente") { type = NavType.StringType; defaultValue = "" })
        ) {
            NewRequestScreen(navController)
        }
        composable("solicitud/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) {
            RequestScreen(navController)
        }
        composable("usuarios") { UsersScreen(navController) }
        composable("caja") { CashScreen(navController) }
        composable("caja_reportes") { CashReportsScreen(navController) }
        // No arguments list is given, so ref is taken as a plain string path segment.
        composable("caja_operacion/{ref}") {
            CashOperationScreen(navController)
        }
        composable("caja_historial") { CashHistoryScreen(navController) }
        composable("cobros") { CollectionsScreen(navController) }
        // Para el cobrador, las pestañas principales no llevan flecha atrás
        val atrasDePestana: (() -> Unit)? = if (esCobrador) null else ({ navController.popBackStack() })
        composable("liquidacion") { SettlementScreen(navController) }
        // Unlike the query routes, caja is a required path argument with no default, so the route
        // only matches when a value is supplied.
        composable("liquidacion_caja/{caja}", arguments = listOf(navArgument("caja") { type = NavType.StringType })) {
            SettlementCashScreen(navController)
        }
        composable("gastos") { ExpensesScreen(navController) }
        composable("historial") { HistoryScreen(navController) }
        composable("mis_clientes") { MyClientsScreen(atrasDePestana, navController) }
        composable("perfil") { ProfileScreen(navController) }
        composable("simulador") { SimulatorScreen(atrasDePestana) }
        // Mapa: en modo cobro cuando el usuario es cobrador
        composable("mapa") { MapScreen(navController, enModoCobro = esCobrador) }
        composable("avisos") { NoticesScreen(navController) }
        composable("clientes") { ClientsScreen(navController, auth) }
        composable("clientes_activos") { ActiveClientsScreen(navController, auth) }
        composable("prestamos") { LoansScreen(navController) }
        composable("reportes") { ReportsScreen(navController) }
        composable("reporte_prestamos") { LoanReportScreen(navController) }
        // An empty pestana is the default when the query is left out, for example plain "morosos".
        composable("morosos?pestana={pestana}", arguments = listOf(navArgument("pestana") { type = NavType.StringType; defaultValue = "" })) {
            DelinquentScreen(navController)
        }
        composable("sucursales") { BranchesScreen(navController) }
        composable("planilla") { PayrollScreen(navController) }
        composable("auditoria") { AuditScreen(navController) }
        composable("garantia/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) {
            GuaranteeScreen(navController)
        }
        composable("avisos_oficina") { OfficeNoticesScreen(navController) }
        composable("configuracion") { SettingsScreen(navController) }
        composable("ruta") { RouteScreen(navController) }
        // This argument is named prestamoId rather than id, so it must be read under that name.
        composable(
            "prestamo/{prestamoId}",
            arguments = listOf(navArgument("prestamoId") { type = NavType.IntType })
        ) { LoanScreen(navController) }
    }
}
