/*
 * Serves as a DisposableEffect cleanup result. When the effect leaves composition, it unregisters
 * the lifecycle observer and then detaches the osmdroid MapView.
 */
package com.daltedex.app.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import org.osmdroid.views.MapView

/** Al salir de la composición quita el observador del ciclo de vida y suelta el MapView. */
class LiberadorMapa(
    private val duenoDelCiclo: LifecycleOwner,
    private val observador: LifecycleEventObserver,
    private val mapa: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        duenoDelCiclo.lifecycle.removeObserver(observador)
        // The observer is removed first, so no further lifecycle events reach it while the map is
        // detached.
        mapa.onDetach()
    }
}
