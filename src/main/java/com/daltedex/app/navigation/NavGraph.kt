/*
 * Builds the app's navigation shell: a Scaffold whose top bar shows a banner while a Suplantacion
 * entry is active, and whose bottom bar shows the collector or admin tab bar depending on the role
 * and the current route. The active entry also starts a timer that returns to the SaaS panel when
 * it expires. A lifecycle observer calls Refresco whenever the app comes back to the foreground.
 * Tab taps go through irAPestana, which saves and restores each tab's back stack relative to an
 * anchor route, and volverAlPanelSaas clears those saved stacks before resetting the whole stack.
 */
package com.daltedex.app.navigation

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.daltedex.app.components.BarraAdmin
import com.daltedex.app.components.BarraCobrador
import com.daltedex.app.components.RUTAS_ADMIN
import com.daltedex.app.components.RUTAS_COBRADOR
import com.daltedex.app.core.AuthManager
import com.daltedex.app.core.Refresco
import com.daltedex.app.core.Suplantacion
import kotlinx.coroutines.delay

@Composable
fun NavGraph() {
    val navController = rememberNavController()
    val contexto = LocalContext.current
    val auth = remember { AuthManager(contexto) }
    // Wrapping cargar in remember runs it only on the first composition, not on every
    // recomposition.
    remember { Suplantacion.cargar(contexto) }
    // The entry keys the LaunchedEffect below, so setting or clearing it restarts or cancels the
    // expiry timer.
    val entrada4 = Suplantacion.activa

    /* Si la entrada tiene vigencia, al vencer se vuelve sola al panel SaaS. */
    LaunchedEffect(entrada4) {
        entrada4?.let { s ->
            delay((s.venceMs - System.currentTimeMillis()).coerceAtLeast(0L))
            volverAlPanelSaas(contexto, navController)
        }
    }

    /* Al volver a primer plano (cada ON_START salvo el primero) se avisa a Refresco para que
       la pantalla actual se recargue. */
    val duenoDelCiclo = LocalLifecycleOwner.current
    DisposableEffect(duenoDelCiclo) {
        // A newly added observer receives the catch-up ON_START for the current state, so skipping
        // the first one keeps the initial launch from triggering a refresh.
        var primeraVez = true
        val observador = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_START) {
                if (primeraVez) primeraVez = false else Refresco.avisar()
            }
        }
        duenoDelCiclo.lifecycle.addObserver(observador)
        // Removing the observer when the owner changes or the composable leaves keeps a stale
        // observer from firing Refresco.
        onDispose { duenoDelCiclo.lifecycle.removeObserver(observador) }
    }

    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val rutaActual = navBackStackEntry?.destination?.route

    val esCobrador = auth.esCobrador()
    val puedeCobrador = esCobrador && rutaActual in RUTAS_COBRADOR
    // A superadmin never gets a bottom bar, and neither role gets one on routes outside its tab
    // list.
    val puedeAdmin = !esCobrador && !auth.esSuperadmin() && rutaActual in RUTAS_ADMIN

    Scaffold(
        topBar = {
            if (entrada4 != null) {
                // Remembering the lambda keeps its identity stable across recompositions of the
                // top bar.
                val onVolver = remember(contexto, navController) { { volverAlPanelSaas(contexto, navController) } }
                BarraSuplantacion(info = entrada4, onVolver = onVolver)
            }
        },
        bottomBar = {
            if (puedeCobrador) {
                val puedeVer = remember(auth) { { ruta: String -> auth.puedeVerRuta(ruta) } }
                val alNavegar = remember(navController) { { destino: String ->
                    irAPestana(navController, destino, Ruta.Cobrador.hoy)
                } }
                BarraCobrador(
                    rutaActual = rutaActual,
                    puedeVerRuta = puedeVer,
                    onNavegar = alNavegar
                )
            }
            if (puedeAdmin) {
                val puedeVer = remember(auth) { { ruta: String -> auth.puedeVerRuta(ruta) } }
                val alNavegar = remember(navController) { { destino: String ->
                    irAPestana(navController, destino, Ruta.Admin.home)
                } }
                BarraAdmin(
                    rutaActual = rutaActual,
                    puedeVerRuta = puedeVer,
                    onNavegar = alNavegar
                )
            }
        },
        content = { relleno ->
            ContenidoNavGraph(navController, entrada4, esCobrador, auth, relleno)
        }
    )
}

/**
 * Vuelve al panel SaaS (o al login si no se pudo volver): termina la suplantación, limpia los
 * back stacks guardados de las pestañas y navega vaciando toda la pila.
 */
private fun volverAlPanelSaas(contexto: android.content.Context, nav: androidx.navigation.NavHostController) {
    val volvio = Suplantacion.volver(contexto)
    /* Limpiar el back stack guardado de cada pestaña; los fallos se ignoran. */
    (RUTAS_COBRADOR + RUTAS_ADMIN).forEach { ruta ->
        runCatching { nav.clearBackStack(ruta) }
    }
    // popUpTo(0) with inclusive removes every entry, so Back cannot reach screens from the ended
    // session.
    nav.navigate(if (volvio) "superadmin" else "login") {
        popUpTo(0) { inclusive = true }
    }
}

/**
 * Navega a una pestaña del footer: popUpTo(ancla) guarda el estado de las pestañas y
 * launchSingleTop evita apilar duplicados.
 * Pulsar la pestaña raíz con pantallas abiertas encima vuelve a ella con su estado intacto.
 */
private fun irAPestana(nav: androidx.navigation.NavHostController, destino: String, ancla: String) {
    // popBackStack returns false when the anchor is not on the stack; in that case the code falls
    // through to a normal navigate.
    if (destino == ancla && nav.popBackStack(ancla, false)) return
    nav.navigate(destino) {
        // saveState keeps the stack above the anchor so that restoreState can bring it back when
        // that tab is chosen again.
        popUpTo(ancla) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
