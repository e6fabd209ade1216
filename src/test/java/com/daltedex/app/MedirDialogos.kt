package com.daltedex.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.espresso.IdlingResource
import org.robolectric.shadows.ShadowDialog

/**
 * Bajo Robolectric nadie dibuja la ventana de un diálogo de Compose, y la medida que su contenido
 * pide (un campo de texto, por ejemplo) queda pendiente: la prueba nunca ve la app quieta. Cuando
 * Espresso espera, esto mide y ubica esos diálogos, como lo haría su primer cuadro en el teléfono.
 */
object MedirDialogos : IdlingResource {
    private fun raices(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { raices(g.getChildAt(it)) } } ?: emptyList())

    override fun isIdleNow(): Boolean {
        ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { raices(it.window!!.decorView) }
            .filterIsInstance<ViewRootForTest>().filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
        return true
    }

    override fun getName() = "MedirDialogos"
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
}
