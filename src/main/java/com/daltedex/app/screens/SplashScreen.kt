/*
 * Shows a blank surface while a one-time effect checks the session through SplashViewModel. A
 * logged-in user gets permissions refreshed and goes to bienvenida. Anyone else waits 400 ms and
 * goes to login.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import com.daltedex.app.viewmodel.SplashViewModel

import kotlinx.coroutines.delay

/**
 * Splash que decide a dónde ir según haya sesión o no.
 */
@Composable
fun SplashScreen(onGoToLogin: () -> Unit, onGoToBienvenida: () -> Unit) {
    // viewModel() returns the instance scoped to the current owner, so it survives recomposition.
    val vm: SplashViewModel = viewModel()

    // Keyed on Unit, the check runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (vm.isLogged()) {
            // This is called before onGoToBienvenida, in sequence.
            vm.refrescarPermisos() // refresca los permisos antes de entrar
            onGoToBienvenida()
        } else {
            delay(400) // breve pausa
            onGoToLogin()
        }
    }

    // Solo el fondo de superficie mientras se decide el destino.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface))
}
