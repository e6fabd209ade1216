package com.daltedex.app.prestamos

import com.daltedex.app.PruebaApp
import com.daltedex.app.hay
import org.junit.Assert.assertTrue
import org.junit.Test

/** El expediente de un préstamo, desde MainActivity, con la administradora de la oficina. */
class ExpedienteTest : PruebaApp() {

    @Test
    fun muestraClientePrestamoDeudaCuotasYPagos() {
        abrirPrestamoDe("Pedro Torres")
        esperarTexto("Pedro Torres", substring = true)
        // Préstamo 2: 30 cuotas diarias de 40 desde hace 12 días; 5 pagadas, 6 vencidas sin pagar.
        esperarTexto("S/ 240.00 (6 cuotas)")
        assertTrue(app.hay("5 de 30"))
        assertTrue(app.hay("S/ 1,000.00"))
        captura("expediente")
        irATexto("Mapa de cuotas")
        irATexto("Cuotas atrasadas")
        tocar("Cuotas atrasadas")
        irATexto("Cuota 6 · ", substring = true)
        assertTrue(!app.hay("Cuota 5 · ", substring = true))
        irATexto("Pagos")
        irATexto("S/ 40.00", substring = true)
    }
}
