/*
 * Sorts a loan's Cuota list by status. Each constant carries a heading and the message to show
 * when nothing matches. incluye asks ResumenDeuda.estadoDe for the Cuota's state on the given day.
 */
package com.daltedex.app.screens

import com.daltedex.app.core.EstadoCuota
import com.daltedex.app.core.ResumenDeuda
import com.daltedex.app.models.Cuota

/** Filtros sobre las cuotas de un préstamo */
private enum class FiltroCuotas(val titulo: String, val vacio: String) {
    TODAS("Cronograma", "Este préstamo no tiene cuotas."),
    PAGADAS("Cuotas pagadas", "Todavía no ha pagado ninguna cuota."),
    ATRASADAS("Cuotas atrasadas", "No tiene cuotas atrasadas. Va al día."),
    POR_PAGAR("Cuotas por pagar", "No le quedan cuotas por pagar.");

    fun incluye(c: Cuota, hoy: String): Boolean = when (this) {
        TODAS -> true
        PAGADAS -> ResumenDeuda.estadoDe(c, hoy) == EstadoCuota.PAGADA
        ATRASADAS -> ResumenDeuda.estadoDe(c, hoy) == EstadoCuota.ATRASADA
        // Anything neither PAGADA nor ATRASADA counts as still to pay, so PAGADAS, ATRASADAS and
        // POR_PAGAR split TODAS with no overlap.
        POR_PAGAR -> ResumenDeuda.estadoDe(c, hoy).let {
            it != EstadoCuota.PAGADA && it != EstadoCuota.ATRASADA
        }
    }
}
