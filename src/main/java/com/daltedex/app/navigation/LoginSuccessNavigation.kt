/*
 * Runs only when the auth state is a success: it resets the login model, drops the saved back
 * stacks of every route list and replaces login with the welcome screen.
 */
package com.daltedex.app.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.daltedex.app.components.RUTAS_ADMIN
import com.daltedex.app.components.RUTAS_COBRADOR
import com.daltedex.app.viewmodel.AuthState
import com.daltedex.app.viewmodel.LoginViewModel

// Tras un login correcto limpia las pilas guardadas de las rutas y abre la bienvenida.
internal fun loginSuccessNavigation(loginViewModel: LoginViewModel, navController: NavHostController, state: State<AuthState>) {
            when (state.value) {
                is AuthState.Success -> {
                    loginViewModel.resetState()
                    (RUTAS_COBRADOR + RUTAS_ADMIN).forEach {
                        // Each route is cleared inside runCatching, so a route that throws neither
                        // stops the loop nor blocks the navigation below.
                        runCatching { navController.clearBackStack(it) }
                    }
                    navController.navigate("bienvenida") {
                        // Popping login inclusive means Back from the welcome screen does not
                        // return to the login form.
                        popUpTo("login") { inclusive = true }
                    }
                }
                else -> Unit
            }
        }
