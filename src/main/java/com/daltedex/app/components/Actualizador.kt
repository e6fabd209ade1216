/*
 * Keeps the Job of the latest reload and the refrescando flag that Compose observes. Both entry
 * points check enCurso before calling accion, so overlapping requests share one running Job. Only
 * actualizar raises the flag, and it lowers it once that Job ends.
 */
package com.daltedex.app.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Coordina las recargas de una pantalla: junta ("memoiza") las llamadas solapadas
 * y mantiene el indicador de "jalar para actualizar".
 *
 * No importa qué dispare la recarga (jalar desde lo alto, reanudar la app,
 * un temporizador) ni cuántas veces se solicite a la vez:
 *  - si ya hay una carga en curso, no se lanza una nueva;
 *  - el refresco "en silencio" (sin spinner) y el manual (con spinner) reutilizan
 *    el Job vigente, así no se duplica el trabajo.
 */
class Actualizador internal constructor(
    private val alcance: CoroutineScope,
    private val accion: () -> Job
) {
    /** Job de la última recarga lanzada; null si aún no hay ninguna. */
    private var enCurso: Job? = null

    /** True mientras se ejecuta una recarga (la muestra el indicador de refresco). */
    var refrescando by mutableStateOf(false)
        private set

    /**
     * Recarga total mostrando el indicador. Si ya hay una en curso, espera por
     * esa en vez de lanzar una nueva (memoización).
     */
    fun actualizar() {
        // Setting the flag before launching means a second pull during the spinner returns at once
        // instead of launching again.
        if (refrescando) return
        refrescando = true
        alcance.launch {
            try {
                // An active silent reload is reused. If a poll started 2 s ago is still running,
                // the spinner waits for it rather than starting a second load.
                val trabajo = enCurso?.takeIf { it.isActive } ?: accion().also { enCurso = it }
                trabajo.join()
            } finally {
                // Runs whether join returns or throws, so the spinner clears when the coroutine
                // ends.
                refrescando = false
            }
        }
    }

    /**
     * Refresco silencioso (sin spinner): si hay una recarga en curso no lanza otra.
     * Pensado para polling y re-entrada de la app, que no deberían mostrar un jalón.
     */
    internal fun enSilencio() {
        val trabajo = enCurso
        // A finished or cancelled Job no longer blocks, so the next call starts a fresh accion.
        if (trabajo != null && trabajo.isActive) return
        enCurso = accion()
    }
}
