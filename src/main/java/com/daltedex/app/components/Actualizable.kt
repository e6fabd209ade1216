/*
 * Builds and remembers one Actualizador, ties it to the screen lifecycle, and hands it to a
 * pull-to-refresh box. A lifecycle observer skips the first ON_RESUME and runs a silent reload on
 * every later one. A separate effect polls silently every cadaMs while the owner is RESUMED. The
 * pull gesture, the observer and the polling loop all use the same Actualizador, so they share its
 * one running Job.
 */
package com.daltedex.app.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Remember un [Actualizador] que:
 *  - recarga en silencio cada vez que la pantalla vuelve a primer plano;
 *  - recarga en silencio cada [cadaMs] ms mientras está visible (polling ligero),
 *    pausando el bucle al salir de primer plano.
 *
 * [accion] ejecuta una recarga y devuelve su Job (para el spinner al jalar).
 * El [Actualizador] reusa el Job en curso y evita llamadas solapadas.
 */
@Composable
fun rememberActualizador(
    cadaMs: Long = 30_000L,
    accion: () -> Job
): Actualizador {
    val alcance = rememberCoroutineScope()
    // The remembered Actualizador always calls the latest accion passed on recomposition, so it is
    // never rebuilt and never loses its running Job.
    val accionActual by rememberUpdatedState(accion)
    val actualizador = remember { Actualizador(alcance) { accionActual() } }
    val dueno = LocalLifecycleOwner.current

    // Refresco silencioso al volver a primer plano (sin recargar en silencio el
    // primer ON_RESUME).
    DisposableEffect(dueno) {
        // This flag lives inside the effect, so it resets when the owner changes. The ON_RESUME
        // sent to a newly added observer of a resumed owner therefore never triggers a reload.
        var primera = true
        val observador = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) {
                if (primera) primera = false else actualizador.enSilencio()
            }
        }
        dueno.lifecycle.addObserver(observador)
        onDispose { dueno.lifecycle.removeObserver(observador) }
    }

    // Bucle de polling que vive sólo mientras la pantalla está en primer plano.
    if (cadaMs > 0) {
        // Changing cadaMs restarts the loop. repeatOnLifecycle cancels it on leaving RESUMED and
        // restarts it on resume with a full delay, so with 30000 the first poll comes 30 s after
        // each resume.
        LaunchedEffect(dueno, cadaMs) {
            dueno.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    delay(cadaMs)
                    actualizador.enSilencio()
                }
            }
        }
    }

    return actualizador
}

/** Envuelve el contenido con "jalar para actualizar" gestionado por [actualizador]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Actualizable(
    actualizador: Actualizador,
    modifier: Modifier = Modifier,
    contenido: @Composable BoxScope.() -> Unit
) {
    // The spinner follows only refrescando, so silent reloads never show it.
    PullToRefreshBox(
        isRefreshing = actualizador.refrescando,
        onRefresh = actualizador::actualizar,
        modifier = modifier,
        content = contenido
    )
}
