/*
 * Maps each superadmin route to its screen composable and wires the screens' callbacks to the
 * NavHostController. The main superadmin screen pushes the sub-routes: company by id, new company,
 * billing, audit, plans, brand and app version. Each sub-screen returns by popping the back stack.
 * The company route reads an integer "id" argument, which idArgument types, and passes it to its
 * screen. Only the company content uses the back-stack entry and animation scope it receives.
 */
package com.daltedex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.daltedex.app.screens.SaAppVersionScreen
import com.daltedex.app.screens.SaAuditoriaScreen
import com.daltedex.app.screens.SaEmpresaScreen
import com.daltedex.app.screens.SaFacturacionScreen
import com.daltedex.app.screens.SaMarcaScreen
import com.daltedex.app.screens.SaPlanesScreen
import com.daltedex.app.screens.SuperadminScreen

// Superadmin destinations: the main superadmin screen and its sub-screens,
// plus the id argument builder and the company screen. These members are
// declared elsewhere in this file and are used here:
//   fun saEmpresaOnBack(navController: NavHostController, animatedContentScope: AnimatedContentScope)
//   private fun NavHostController.volverAlLogin()

@Composable
private fun SuperadminContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
    // Every callback only navigates or returns to login. The selected id is embedded in the route
    // string, so id 7 produces "sa_empresa/7".
    SuperadminScreen(
        onBackToLogin = { navController.volverAlLogin() },
        onEmpresaSelected = { id -> navController.navigate("sa_empresa/$id") },
        onNuevaEmpresa = { navController.navigate("sa_nueva_empresa") },
        onFacturacion = { navController.navigate("sa_facturacion") },
        onAuditoria = { navController.navigate("sa_auditoria") },
        onPlanes = { navController.navigate("sa_planes") },
        onMarca = { navController.navigate("sa_marca") },
        onAppVersion = { navController.navigate("sa_app") }
    )
}

@Composable
private fun SaPlanesContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
    // popBackStack removes this entry and reveals the one below, which is the screen that
    // navigated here.
    SaPlanesScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun SaMarcaContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
    SaMarcaScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun SaAppVersionContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
    SaAppVersionScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun SaFacturacionContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
    SaFacturacionScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun SaAuditoriaContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
    SaAuditoriaScreen(onBack = { navController.popBackStack() })
}

private fun idArgument(navArgument: NavArgumentBuilder) {
    // Typing the argument as IntType lets the company content read it with getInt instead of
    // parsing a string.
    navArgument.type = NavType.IntType
}

@Composable
private fun SaEmpresaContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, entrada: NavBackStackEntry) {
    // Falls back to 0 when the entry carries no arguments bundle. Bundle.getInt also yields 0 for
    // a missing key, so both cases reach the screen as 0.
    val sid = entrada.arguments?.getInt("id") ?: 0
    // The two exits differ: onBack pops a single entry, while onBackToLogin delegates to
    // saEmpresaOnBack, which also receives the animation scope.
    SaEmpresaScreen(sid, onBack = { navController.popBackStack() }, onBackToLogin = { saEmpresaOnBack(navController, animatedContentScope) })
}
