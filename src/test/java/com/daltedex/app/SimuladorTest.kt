package com.daltedex.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** El simulador del cobrador (su pestaña central): cuotas y totales, y el monto vacío rechazado. */
@Config(qualifiers = "w411dp-h891dp")
class SimuladorTest : PruebaApp() {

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
        assertTrue(simulaciones() == 2)
    }

    @Test
    fun sinMontoNoSimula() {
        entrarYTocar("cobrador", "cobra123", "Simular")
        esperarTexto("Calcular cuotas")
        escribir("Interés total del préstamo (%)", "20")
        escribir("Número de cuotas", "10")
        tocar("Calcular cuotas")
        esperarTexto("Escribe el monto a prestar.")
        assertTrue(!app.hay("Pagaría por cuota") && simulaciones() == 0)
    }
}
