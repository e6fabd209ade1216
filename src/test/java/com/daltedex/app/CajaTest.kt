/*
 * Drives the office cash screens through the UI and checks both the amounts shown and the records
 * the test server keeps in its cajas, movimientos_caja, prestamos and incidencias lists. Each test
 * starts from the Caja tab, acts on a row through one of its buttons, confirms a dialog and waits
 * for the notice before reading the server. In the seed, the office has S/ 1,000.00 in hand today
 * and the collector has no box today. Yesterday's collector box is closed. The expected figures in
 * every test follow from that seed.
 */
package com.daltedex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.daltedex.app.core.fechaPeru
import com.daltedex.stub.hoy
import com.daltedex.stub.hoyMas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** La caja de la oficina: la administradora, desde la pestaña "Caja". */
class CajaTest : PruebaCaja() {

    @Test
    fun veLaCajaDelDiaYOtroDia() {
        irACaja()
        // The header must show today's date, formatted by fechaPeru, before any row is read, so
        // the checks below run on today's data.
        esperarTexto("Hoy, ${fechaPeru(hoy())}")
        mostrar("Oficina")
        assertTrue(app.hay("En mano S/ 1,000.00"))
        mostrar("Carlos Ramos")
        assertTrue(app.hay("Sin caja"))
        diaAnterior()
        // Ayer: la caja del cobrador, cerrada, con 100 de base y 43 cobrados en efectivo.
        mostrar("Contado S/ 138.00 · Diferencia S/ -5.00")
        // Base 100 plus 43 collected in cash gives 143 in hand. A count of 138 leaves 138 − 143 =
        // −5, the difference shown above.
        assertTrue(app.hay("En mano S/ 143.00"))
        captura("caja-ayer")
    }

    @Test
    fun abreCierraYReabreCajas() {
        irACaja()
        // La oficina de ayer no tenía caja: se abre con una base.
        diaAnterior()
        tocarEn("Oficina", "Abrir caja")
        escribir("Base", "500")
        tocar("Confirmar")
        aviso("Caja de oficina abierta.")
        // The base is read back from the office box dated one day before today, so opening a box
        // on a past day writes to that day and not to today.
        assertEquals(500.0, cajas().first { it.s("tipo") == "oficina" && it.s("dia") == hoyMas(-1) }.d("base"), 0.0)
        // Hoy: la caja del cobrador, con la base sugerida (la última con que se abrió).
        tocarDescripcion("Día siguiente")
        esperarTexto("Hoy, ${fechaPeru(hoy())}")
        tocarEn("Carlos Ramos", "Abrir caja")
        esperarTexto("Abrir caja de Carlos Ramos")
        tocar("Confirmar")
        aviso("Caja abierta.")
        // This is a lambda and not a value: each call re-reads the server list, so the later
        // checks see the state after closing and reopening.
        val caja = { cajas().first { it.s("dia") == hoy() && it.s("tipo") == "cobrador" } }
        // No base was typed, so the suggested value that was accepted must be 100.
        assertEquals(100.0, caja().d("base"), 0.0)
        // Sin el efectivo contado no se cierra; contando 90, faltan 10.
        tocarEn("Carlos Ramos", "Cerrar")
        // Confirm stays disabled while the counted cash field is empty.
        app.onNodeWithText("Confirmar").assertIsNotEnabled()
        escribir("Efectivo contado", "90")
        tocar("Confirmar")
        aviso("Caja cerrada.")
        assertEquals("cerrada", caja().s("estado"))
        // With base 100 and nothing else in the box, a count of 90 gives 90 − 100 = −10.
        assertEquals(-10.0, caja().d("diferencia"), 0.0)
        mostrar("Diferencia de Carlos Ramos: S/ -10.00")
        tocarEn("Carlos Ramos", "Reabrir")
        aviso("Caja reabierta.")
        assertEquals("abierta", caja().s("estado"))
        // Reopening removes the stored difference entirely instead of setting it to zero.
        assertFalse(caja().has("diferencia"))
    }

    @Test
    fun anotaUnGastoVeLosMovimientosYLoAnula() {
        irACaja()
        tocarEn("Oficina", "Movimiento")
        tocar("Gasto")
        escribir("Concepto", "Útiles de oficina")
        escribir("Monto", "35")
        tocar("Confirmar")
        aviso("Movimiento registrado.")
        val mov = movimientos().last()
        assertEquals("Útiles de oficina", mov.s("concepto"))
        // 1,000 in hand minus the 35 expense gives 965.
        esperarTexto("En mano S/ 965.00")
        tocarEn("Oficina", "Movimientos")
        esperarTexto("Útiles de oficina")
        tocar("Anular")
        tocar("Sí, anular")
        aviso("Movimiento anulado.")
        esperarTexto("Sin movimientos.")
        // The voided movement carries anulado = true, while the screen no longer lists it.
        assertTrue(mov.get("anulado").asBoolean)
    }

    @Test
    fun unMovimientoSinMontoSeRechaza() {
        irACaja()
        tocarEn("Oficina", "Movimiento")
        escribir("Concepto", "Sin monto")
        escribir("Monto", "0")
        tocar("Confirmar")
        // A zero amount is refused with a notice, the dialog title stays on screen and no movement
        // with that concept is stored.
        aviso("El monto debe ser mayor a cero.")
        // El diálogo sigue abierto y no se anotó nada.
        assertTrue(app.hay("Movimiento en Oficina"))
        assertTrue(movimientos().none { it.s("concepto") == "Sin monto" })
    }

    @Test
    fun desembolsaUnPrestamoPendiente() {
        irACaja()
        accion("Desembolsar")
        esperarTexto("Préstamo")
        tocar("Préstamo")
        // The loan is chosen by its label, which holds its number, client and amount.
        tocar("#7 · Luis Paredes · S/ 400.00")
        tocar("Confirmar")
        aviso("Desembolso registrado.")
        // Paying out marks loan 7 as desembolsado and records a desembolso movement for its full
        // 400.
        assertTrue(servidor.porId("prestamos", 7)!!.get("desembolsado").asBoolean)
        assertEquals(400.0, movimientos().last { it.s("categoria") == "desembolso" }.d("monto"), 0.0)
        // El préstamo ya no está en la lista.
        accion("Desembolsar")
        esperarTexto("No hay préstamos por desembolsar.")
    }

    @Test
    fun transfiereEntreDosCajas() {
        irACaja()
        tocarEn("Carlos Ramos", "Abrir caja")
        tocar("Confirmar")
        aviso("Caja abierta.")
        accion("Transferir")
        tocar("Hacia")
        // The destination name appears more than once on screen, so the last match is the one
        // clicked.
        app.onAllNodesWithText("Carlos Ramos").onLast().performClick()
        escribir("Monto", "50")
        tocar("Confirmar")
        aviso("Transferencia registrada.")
        // Destructuring expects the transfer as exactly two movements in list order: the outgoing
        // one first, then the incoming one.
        val (sale, entra) = movimientos().filter { it.s("categoria") == "transferencia" }
        // The outgoing half is a gasto on box id 1.
        assertEquals("gasto" to 1, sale.s("tipo") to sale.get("caja_id").asInt)
        assertEquals("ingreso", entra.s("tipo"))
        mostrar("Oficina")
        // The office goes from 1,000 − 50 = 950 and the collector from base 100 + 50 = 150.
        assertTrue(app.hay("En mano S/ 950.00"))
        mostrar("Carlos Ramos")
        assertTrue(app.hay("En mano S/ 150.00"))
        // El detalle de la caja de la oficina lista lo transferido, que entra en su "En mano".
        accion("Reportes")
        esperarTexto("Entradas")
        filtrar("Movimientos")
        tocar("A Carlos Ramos")
        esperarTexto("Contrapartida")
        // The row is scrolled into view before the click because it may lie below the visible part
        // of the report.
        app.onNodeWithText("Oficina · ${hoy()}").performScrollTo().performClick()
        esperarTexto("Transferido (sale)")
        assertTrue(app.hay("S/ 50.00") && app.hay("S/ 950.00"))
    }

    @Test
    fun apruebaUnPedidoDeCajaYRechazaOtro() {
        irACaja()
        // Approving the open request goes through the same open dialog as the row's own button.
        tocarEn("Carlos Ramos pide abrir su caja", "Aprobar")
        esperarTexto("Abrir caja de Carlos Ramos")
        tocar("Confirmar")
        aviso("Caja de Carlos Ramos abierta.")
        // La ruta del cobrador la ve abierta: su caja de hoy, y su aviso cerrado.
        assertEquals("abierta", cajas().first { it.s("dia") == hoy() && it.s("usuario_id") == "3" }.s("estado"))
        assertEquals("resuelta", servidor.porId("incidencias", 3)!!.s("estado"))
        tocarEn("Carlos Ramos pide reabrir su caja", "Rechazar")
        escribir("Motivo", "Ya se liquidó")
        tocar("Confirmar")
        aviso("Solicitud rechazada.")
        val otra = servidor.porId("incidencias", 4)!!
        assertEquals("resuelta", otra.s("estado"))
        // A rejection also resolves incident 4, stores the reason after the Rechazada: prefix and
        // removes the request from the screen.
        assertEquals("Rechazada: Ya se liquidó", otra.s("respuesta"))
        assertFalse(app.hay("Carlos Ramos pide reabrir su caja"))
    }

    @Test
    fun recibeUnaEntregaYApruebaUnaDiferencia() {
        irACaja()
        tocarEn("Entrega de Carlos Ramos: S/ 100.00", "Recibir")
        aviso("Entrega recibida en la oficina.")
        // Receiving marks cash movement 1 as recibida and adds its 100 to the office: 1,000 + 100
        // = 1,100.
        assertEquals("recibida", servidor.porId("movimientos_caja", 1)!!.s("estado"))
        mostrar("Oficina")
        esperarTexto("En mano S/ 1,100.00")
        tocarEn("Diferencia de Carlos Ramos: S/ -5.00", "Aprobar")
        esperarTexto("Aprobar diferencia")
        escribir("Nota (opcional)", "Faltó sencillo")
        tocar("Confirmar")
        aviso("Diferencia aprobada.")
        // The approval is stored on box 2 as diferencia_estado, and the pending row must
        // disappear.
        assertEquals("aprobada", servidor.porId("cajas", 2)!!.s("diferencia_estado"))
        assertFalse(app.hay("Diferencia de Carlos Ramos: S/ -5.00"))
    }

    @Test
    fun abreUnaOperacionYDeEllaOtra() {
        irACaja()
        accion("Reportes")
        esperarTexto("Cierres")
        tocar("Cierres")
        tocar("7 días")
        esperarTexto("Cajas cerradas")
        // The match uses a substring because the closed-box row holds more text than the counted
        // amount.
        app.onNodeWithText("contado S/ 138.00", substring = true).performClick()
        esperarTexto("Caja Carlos Ramos")
        assertTrue(app.hay("S/ 138.00"))
        mostrar("Entrega de la ruta")
        tocar("Entrega de la ruta")
        esperarTexto("Por recibir")
        assertTrue(app.hay("Entrega") && app.hay("S/ 100.00"))
        captura("operacion-caja")
    }
}
