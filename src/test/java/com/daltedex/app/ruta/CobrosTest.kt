/*
 * Tests the admin's Cobros del día screen, which abrirCobros opens after logging in. The first
 * test charges a full cuota and then an 80 advance, checking the totals shown and the payment and
 * audit records on the test server. The second test checks that a search filters the rows and
 * clearing it brings them back.
 */
package com.daltedex.app.ruta

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.daltedex.app.PruebaApp
import com.daltedex.app.hay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CobrosTest : PruebaApp() {

    /** La administradora abre "Cobros del día" desde su panel. */
    private fun abrirCobros() {
        entrar("admin", "admin123")
        esperarTexto("Cobros del día")
        app.onNode(hasText("Cobros del día")).performScrollTo().performClick()
    }

    /**
     * Action of the newest auditoria record, which names the server script of the last write, such
     * as pagos/registrar.php.
     */
    private fun ultimaEscritura() = servidor.lista("auditoria").last().asJsonObject.get("accion").asString

    @Test
    fun cobraUnaCuotaCompletaDesdeLosCobrosDelDia() {
        abrirCobros()
        esperarTexto("Vence hoy")
        esperarTexto("S/ 238.00")
        assertTrue(app.hay("S/ 365.00"))
        val pagos = servidor.lista("pagos").size()
        captura("cobros")
        app.onAllNodesWithText("Cobrar")[0].performClick()
        esperarTexto("Cobrar cuota", substring = true)
        tocar("Registrar")
        // El diálogo ya se cerró cuando sale el aviso: no se puede registrar dos veces.
        esperarTexto("Cobro registrado", substring = true)
        assertFalse(app.hay("Cobrar cuota", substring = true))
        // 238.00 less the 25.00 cuota just charged gives 213.00.
        esperarTexto("S/ 213.00")
        assertEquals(pagos + 1, servidor.lista("pagos").size())
        assertEquals(25.0, servidor.lista("pagos").last().asJsonObject.get("monto").asDouble, 0.001)
        assertEquals("pagos/registrar.php", ultimaEscritura())

        // Más de una cuota: el adelanto se reparte entre las vencidas más antiguas.
        app.onAllNodesWithText("Cobrar")[0].performClick()
        // The amount field is found by its current 40.00 and replaced with 80, more than one
        // cuota, which the server books through the advance script.
        app.onNode(hasSetTextAction() and hasText("40.00")).performTextReplacement("80")
        tocar("Registrar")
        // 365.00 less the 80 advance gives 285.00.
        esperarTexto("S/ 285.00")
        assertEquals("pagos/adelanto.php", ultimaEscritura())
        captura("cobros-despues")
    }

    @Test
    fun laBusquedaFiltraAlEscribirYAlBorrar() {
        abrirCobros()
        esperarTexto("Rosa Huamán")
        // The search also matches the loan code P-0002, so only Pedro Torres stays.
        escribir("Buscar por cliente o préstamo", "P-0002")
        app.waitForIdle()
        assertTrue(!app.hay("Rosa Huamán") && app.hay("Pedro Torres"))
        app.onNode(hasSetTextAction()).performTextClearance()
        app.waitForIdle()
        assertTrue(app.hay("Rosa Huamán") && app.hay("Pedro Torres"))
    }
}
