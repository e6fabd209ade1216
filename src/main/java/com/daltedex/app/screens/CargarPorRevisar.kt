/*
 * Publishes into a produceState scope how many requests await review, or zero when the user cannot
 * approve.
 */
package com.daltedex.app.screens

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import com.daltedex.app.repository.SolicitudesRepository

private suspend fun ProduceStateScope<Int>.cargarPorRevisar(puedeAprobar: Boolean, ctx: Context) {
    value = if (puedeAprobar) {
        try {
            // A null body or missing fields also give zero.
            SolicitudesRepository(ctx).lista("pendiente").body()?.data?.pendientes ?: 0
        } catch (e: Exception) {
            0
        }
    } else {
        0
    }
}
