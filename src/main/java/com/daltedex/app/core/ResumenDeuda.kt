/*
 * Sorts each installment against a given today string and folds the results into counts and
 * amounts. de walks the list once through estadoDe and adds pendiente to either the overdue total
 * or the not-yet-due total. It also keeps the oldest overdue installment and derives diasAtraso
 * from it. Amounts are rounded to cents. Dates are compared as "yyyy-MM-dd" strings, whose text
 * order matches calendar order.
 */
package com.daltedex.app.core

import com.daltedex.app.models.Cuota
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Resumen de deuda DERIVADO DE LAS CUOTAS, según la fecha de hoy:
 *
 *  - atrasadas = cuota vencida y pendiente de pago.
 *  - porPagar  = cuota todavía vigente, aún no vence.
 */
data class ResumenDeuda(
    val total: Int,
    val pagadas: Int,
    /** Vencidas y sin pagar. */
    val atrasadas: Int,
    val montoAtrasado: Double,
    /** Todavía no vencen. */
    val porPagar: Int,
    val montoPorPagar: Double,
    /** Días de la MÁS vencida (0 si no hay atrasadas). */
    val diasAtraso: Int,
    /** La cuota atrasada más VIEJA. */
    val primeraAtrasada: Cuota?,
) {
    /** Cuotas que deben algo: vencidas + por vencer. */
    val debe: Int get() = atrasadas + porPagar

    /** Lo que todavía le deben: atrasado + por pagar. */
    val montoDebe: Double get() = redondear(montoAtrasado + montoPorPagar)

    companion object {
        fun estadoDe(c: Cuota, hoy: String): EstadoCuota {
            // A missing due date becomes "", which sorts before any date, so an unpaid installment
            // without one counts as ATRASADA.
            val vence = c.fechaVencimiento ?: ""
            return when {
                c.estado == "pagada" || c.pendiente <= 0 -> EstadoCuota.PAGADA
                // This is checked before PARCIAL, so a partly paid installment past its due date
                // is ATRASADA, not PARCIAL.
                vence < hoy -> EstadoCuota.ATRASADA
                c.montoPagado > 0 -> EstadoCuota.PARCIAL
                vence == hoy -> EstadoCuota.VENCE_HOY
                else -> EstadoCuota.POR_PAGAR
            }
        }

        fun de(cuotas: List<Cuota>, hoy: String): ResumenDeuda {
            var pagadas = 0
            var atrasadas = 0
            var porPagar = 0
            var montoAtrasado = 0.0
            var montoPorPagar = 0.0
            var primera: Cuota? = null

            for (cuota in cuotas) {
                when (estadoDe(cuota, hoy)) {
                    EstadoCuota.PAGADA -> pagadas++
                    EstadoCuota.ATRASADA -> {
                        atrasadas++
                        montoAtrasado += cuota.pendiente
                        // Keeps the earliest due date; when two are tied, the first one seen
                        // stays.
                        if (primera == null ||
                            (cuota.fechaVencimiento ?: "") < (primera.fechaVencimiento ?: "")
                        ) {
                            primera = cuota
                        }
                    }
                    // PARCIAL/VENCE_HOY/POR_PAGAR todavía no vencieron.
                    else -> {
                        porPagar++
                        montoPorPagar += cuota.pendiente
                    }
                }
            }
            return ResumenDeuda(
                total = cuotas.size,
                pagadas = pagadas,
                atrasadas = atrasadas,
                montoAtrasado = redondear(montoAtrasado),
                porPagar = porPagar,
                montoPorPagar = redondear(montoPorPagar),
                diasAtraso = primera?.let { diasAtraso(it, hoy) } ?: 0,
                primeraAtrasada = primera,
            )
        }

        /** Días de atraso de una cuota vencida (0 si todavía no vence). */
        fun diasAtraso(c: Cuota, hoy: String): Int = try {
            // An unparseable date in either string gives 0 through the catch, and a due date after
            // hoy gives a negative count that is clamped to 0.
            ChronoUnit.DAYS.between(
                LocalDate.parse(c.fechaVencimiento ?: ""),
                LocalDate.parse(hoy),
            ).toInt().coerceAtLeast(0)
        } catch (_: Exception) {
            0
        }

        // Rounds to two decimals: 12.3456 becomes 1234.56, rounds to 1235, and returns 12.35.
        private fun redondear(x: Double): Double = Math.round(x * 100.0) / 100.0
    }
}
