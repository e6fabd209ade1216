/*
 * Supplies the screen content for the splash, welcome and login destinations and turns each
 * screen's navigation events into NavHostController calls. Every navigation pops its own route
 * inclusively, so pressing back never returns to a screen that has been left. The login route also
 * watches LoginViewModel state and moves to home once authentication succeeds.
 */
package com.daltedex.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltedex.app.screens.BienvenidaScreen
import com.daltedex.app.screens.LoginScreen
import com.daltedex.app.screens.SplashScreen
import com.daltedex.app.viewmodel.AuthState
import com.daltedex.app.viewmodel.LoginViewModel

// Content of the splash, welcome and login routes of the navigation graph,
// with their remembered callbacks.
@Composable
fun AnimatedContentScope.splashRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // Removing splash inclusively leaves login or bienvenida as the new root of the back stack.
    val onNavigateToLogin = { navController.navigate("login") { popUpTo("splash") { inclusive = true } } }
    val onNavigateToBienvenida = { navController.navigate("bienvenida") { popUpTo("splash") { inclusive = true } } }
    // A new lambda is created on every recomposition, but remember keeps the first one per
    // navController, so SplashScreen gets a stable callback.
    SplashScreen(
        onNavigateToLogin = remember(navController) { onNavigateToLogin },
        onNavigateToBienvenida = remember(navController) { onNavigateToBienvenida },
    )
}

@Composable
fun AnimatedContentScope.bienvenidaRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // BienvenidaScreen chooses the target route, and bienvenida is always removed whichever route
    // it picks.
    val onDestino = { destino: String ->
        navController.navigate(destino) { popUpTo("bienvenida") { inclusive = true } }
    }
    BienvenidaScreen(onDestino = remember(navController) { onDestino })
}

@Composable
fun AnimatedContentScope.loginRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    val loginVm = viewModel<LoginViewModel>()
    val loginState by loginVm.state.collectAsState()
    // The effect restarts on each state change, and only Success navigates to home.
    LaunchedEffect(loginState) {
        when (loginState) {
            is AuthState.Success -> navController.navigate("home") {
                popUpTo("login") { inclusive = true }
            }

            else -> Unit
        }
    }
    // The context is a key of the Google callback, so a new context yields a new callback.
    val contexto = LocalContext.current
    // Datos de la prueba que muestra el botón de Google: (prueba_dias, prueba_plan) de la configuración.
    val googlePref by loginVm.google.collectAsState()
    // When googlePref is null, googlePrueba is null; a null plan becomes an empty string.
    LoginScreen(
        state = loginState,
        onLogin = remember(loginVm) { { u, c -> loginVm.login(u, c) } },
        googlePrueba = googlePref?.let { it.prueba_dias to it.prueba_plan.orEmpty() },
        onLoginGoogle = remember(loginVm, contexto) { { loginVm.loginGoogle(contexto) } },
        onRegistrarGoogle = remember(loginVm) { loginVm::registrarGoogle },
        onCancelarRegistroGoogle = remember(loginVm) { loginVm::cancelarRegistroGoogle },
    )
}
