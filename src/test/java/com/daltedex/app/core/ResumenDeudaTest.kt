/*
 * Checks ResumenDeuda against a fixed day string: how estadoDe classifies one installment, and how
 * de sums a list into counts, amounts, the oldest overdue installment and its days of delay. Every
 * installment is worth 100, so each expected amount is 100 minus what was paid on the installments
 * counted.
 */
package com.daltedex.app.core

import com.daltedex.app.models.Cuota
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** El estado de cada cuota y el resumen de deuda que se arma con ellas, contra la fecha de hoy. */
class ResumenDeudaTest {

    /**
     * A fixed day passed to every call, so the results do not depend on the device's clock.
     */
    private val hoy = "2024-03-10"
    private fun cuota(n: Int, vence: String?, pagado: Double = 0.0, estado: String? = "pendiente") =
        Cuota(id = n, numero = n, fechaVencimiento = vence, monto = 100.0, montoPagado = pagado, estado = estado)

    @Test
    fun cadaCuotaTomaSuEstado() {
        // A paid state or a full payment wins over any due date. A past or missing due date is
        // overdue even when partly paid. Due today with a payment is partial and without one is
        // due today, and a later date is still to pay.
        val casos = listOf(
            cuota(1, "2024-03-01", estado = "pagada") to EstadoCuota.PAGADA,
            cuota(2, "2024-03-20", pagado = 100.0) to EstadoCuota.PAGADA,
            cuota(3, "2024-03-09", pagado = 40.0) to EstadoCuota.ATRASADA,
            cuota(4, null) to EstadoCuota.ATRASADA,
            cuota(5, "2024-03-10", pagado = 40.0) to EstadoCuota.PARCIAL,
            cuota(6, "2024-03-10") to EstadoCuota.VENCE_HOY,
            cuota(7, "2024-03-11") to EstadoCuota.POR_PAGAR,
        )
        casos.forEach { (c, esperado) -> assertEquals("cuota ${c.numero}", esperado, ResumenDeuda.estadoDe(c, hoy)) }
    }

    @Test
    fun elResumenSumaLoAtrasadoYLoPorPagarYCuentaDesdeLaMasVieja() {
        val masVieja = cuota(2, "2024-02-25", pagado = 0.333)
        val r = ResumenDeuda.de(
            listOf(cuota(1, "2024-02-20", estado = "pagada"), cuota(3, "2024-03-05", pagado = 0.334), masVieja,
                cuota(4, "2024-03-10", pagado = 50.0), cuota(5, "2024-03-17")),
            hoy,
        )
        // Of the five, one is paid and 2 and 3 are overdue. 4 (due today, half paid) and 5 (not
        // yet due) count as to pay, and debe adds overdue and to pay, 2 + 2 = 4.
        assertEquals(listOf(5, 1, 2, 2, 4), listOf(r.total, r.pagadas, r.atrasadas, r.porPagar, r.debe))
        // The overdue amount is rounded to cents: (100 − 0.333) + (100 − 0.334) = 199.333, giving
        // 199.33.
        assertEquals(199.33, r.montoAtrasado, 0.0)
        // To pay is (100 − 50) + 100 = 150, and the total owed is 199.33 + 150 = 349.33.
        assertEquals(150.0, r.montoPorPagar, 0.0)
        assertEquals(349.33, r.montoDebe, 0.0)
        // The installment with the oldest due date is chosen, not the first in the list, which is
        // why masVieja is passed third.
        assertSame(masVieja, r.primeraAtrasada)
        // The oldest was due 4 days before the end of a 29-day February, and the fixed day is the
        // 10th, so 4 + 10 = 14.
        assertEquals(14, r.diasAtraso)
    }

    @Test
    fun sinAtrasosNoHayDiasDeAtraso() {
        val r = ResumenDeuda.de(listOf(cuota(1, "2024-03-15")), hoy)
        assertEquals(0, r.diasAtraso)
        assertEquals(null, r.primeraAtrasada)
        // An installment not yet due has 0 days of delay, and a date not in year-month-day form
        // also gives 0 rather than failing.
        assertEquals(0, ResumenDeuda.diasAtraso(cuota(2, "2024-03-15"), hoy))
        assertEquals(0, ResumenDeuda.diasAtraso(cuota(3, "15/03/2024"), hoy))
    }
}
