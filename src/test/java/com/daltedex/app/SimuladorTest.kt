/*
 * Drives the collector's loan simulator through the UI and checks both what it shows and what
 * reaches the test server's audit log. Each test signs in as the collector, opens Simular, fills
 * amount, total interest and installment count, and taps Calcular cuotas. The count from
 * simulaciones() tells whether a calculation was sent to the server or stopped in the app.
 */
package com.daltedex.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.daltedex.app.core.Reloj
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** El simulador del cobrador (su pestaña central): cuotas y totales, y el monto vacío rechazado. */
@Config(qualifiers = "w411dp-h891dp")
class SimuladorTest : PruebaApp() {

    /**
     * Counts audit rows whose accion is the simulate endpoint, one per calculation the server
     * received.
     */
    private fun simulaciones() = servidor.lista("auditoria").count { it.asJsonObject.get("accion").asString == "prestamos/simular.php" }

    @Test
    fun calculaElCronogramaYLosTotales() {
        entrarYTocar("cobrador", "cobra123", "Simular")
        esperarTexto("Calcular cuotas")
        assertTrue(app.hay("Simular"))
        escribir("Monto a prestar (S/)", "1000")
        escribir("Interés total del préstamo (%)", "20")
        escribir("Número de cuotas", "10")
        tocar("Semanal")
        tocar("Calcular cuotas")
        esperarTexto("10 cuotas semanales")
        // Worked example: 1000 plus 20 % total interest is 1,200, and 1,200 over 10 weekly
        // installments is 120 each.
        assertTrue(app.hay("S/ 120.00"))
        assertTrue(app.hay("S/ 1,200.00"))
        assertTrue(app.hay("Domingos"))
        app.onNodeWithText("Ver cronograma (10 cuotas)").performScrollTo().performClick()
        esperarTexto("Cuota 10")
        captura("simulador")

        app.onNodeWithText("Solo interés").performScrollTo().performClick()
        app.onNodeWithText("Calcular cuotas").performScrollTo().performClick()
        // 20 % por semana sobre 1000: 10 cuotas de 200 (2,000 de interés) y el capital con la última.
        esperarTexto("S/ 3,000.00")
        assertTrue(app.hay("S/ 200.00") && app.hay("S/ 2,000.00"))
        // Two calculations were made, flat and interest-only, so exactly two simulate requests are
        // logged.
        assertTrue(simulaciones() == 2)
    }

    @Test
    fun lasCuotasDiariasNoCaenEnLosDiasSinCobro() {
        entrarYTocar("cobrador", "cobra123", "Simular")
        esperarTexto("Calcular cuotas")
        escribir("Monto a prestar (S/)", "700")
        escribir("Interés total del préstamo (%)", "20")
        escribir("Número de cuotas", "7")
        tocar("Calcular cuotas")
        esperarTexto("7 cuotas diarias")
        app.onNodeWithText("Ver cronograma (7 cuotas)").performScrollTo().performClick()
        esperarTexto("Cuota 7")
        // La empresa no cobra los domingos: 7 cuotas diarias ocupan los 8 días siguientes menos el domingo.
        val dias = generateSequence(LocalDate.parse(Reloj.hoyISO()).plusDays(1)) { it.plusDays(1) }.take(8).toList()
        // The window starts the day after Reloj's today and spans 8 days, one more than the
        // installments; dates are matched in the schedule's dd/MM/yyyy form.
        val fecha = { d: LocalDate -> d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }
        // Example: if tomorrow is a Wednesday, the window ends next Wednesday, and its fifth day,
        // a Sunday, must be absent while the seven other dates must all appear.
        assertFalse(app.hay(fecha(dias.first { it.dayOfWeek == DayOfWeek.SUNDAY })))
        assertTrue(dias.filter { it.dayOfWeek != DayOfWeek.SUNDAY }.all { app.hay(fecha(it)) })
    }

    @Test
    fun sinMontoNoSimula() {
        entrarYTocar("cobrador", "cobra123", "Simular")
        esperarTexto("Calcular cuotas")
        escribir("Interés total del préstamo (%)", "20")
        escribir("Número de cuotas", "10")
        tocar("Calcular cuotas")
        esperarTexto("Escribe el monto a prestar.")
        // An empty amount is rejected before any request, so no result card shows and no
        // simulation is logged.
        assertTrue(!app.hay("Pagaría por cuota") && simulaciones() == 0)
    }
}
