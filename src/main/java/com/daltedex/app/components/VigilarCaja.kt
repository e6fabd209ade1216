/*
 * Watches the screen's lifecycle and the cash box's closed state together. A lifecycle observer
 * runs `alVolver` on every resume after the first, and while `cerrada` is true a coroutine calls
 * `revisar` every `cadaMs`, but only while the owner is RESUMED. Both effects read the callbacks
 * through updated state, so new lambdas take effect without restarting them.
 */
package com.daltedex.app.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/**
 * Vigila el estado de caja mientras la pantalla está visible: avisa al volver a primer plano tras una
 * pausa y, si la caja está cerrada, consulta periódicamente el estado para detectar cuándo se reabre.
 *
 * [revisar]: volver a consultar el estado de caja.
 * [cerrada]: true mientras, según lo último visto, la caja esté cerrada (activa el sondeo).
 * [alVolver]: lo que se hace al volver a primer plano tras una pausa; por defecto igual que [revisar].
 * [cadaMs]: separación entre consultas del sondeo (15 s por defecto).
 */
@Composable
fun VigilarCaja(
    cerrada: Boolean,
    revisar: () -> Unit,
    alVolver: () -> Unit = revisar,
    cadaMs: Long = 15_000L,
) {
    val dueno = LocalLifecycleOwner.current
    // The observer and polling loop outlive recompositions, so they call these holders to always
    // reach the caller's latest lambdas.
    val revisarActual by rememberUpdatedState(revisar)
    val alVolverActual by rememberUpdatedState(alVolver)

    // Al volver a la app tras haberla dejado en pausa, ejecutar alVolver. El primer ON_RESUME
    // (el de la entrada inicial en la composición) se ignora.
    DisposableEffect(dueno) {
        var primera = true
        val observador = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) {
                if (primera) primera = false else alVolverActual()
            }
        }
        // Adding an observer to an already-resumed owner delivers ON_RESUME immediately, which is
        // the first event the flag swallows.
        dueno.lifecycle.addObserver(observador)
        onDispose { dueno.lifecycle.removeObserver(observador) }
    }

    // Sondeo de la caja: solo mientras esté cerrada; `repeatOnLifecycle` lo pausa fuera de RESUMED.
    // Cuando `cerrada` pasa a false, esta rama sale de la composición y el sondeo se cancela.
    if (cerrada) {
        LaunchedEffect(dueno) {
            // Leaving RESUMED cancels the loop and resuming restarts it, so the delay starts over
            // from zero.
            dueno.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    // The wait comes before the call, so with 15000 the first check happens 15 s
                    // after polling starts or resumes, not immediately.
                    delay(cadaMs)
                    revisarActual()
                }
            }
        }
    }
}
