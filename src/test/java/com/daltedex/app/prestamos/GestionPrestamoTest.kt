/*
 * From loan 2's file, the office user changes the collector, cancels and reactivates the loan,
 * then deletes it. After each step the test checks the server's records. All steps share one loan,
 * so each runs on the loan as the step before left it, and deletion must come last.
 */
package com.daltedex.app.prestamos

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.daltedex.app.PruebaApp
import com.daltedex.app.hay
import com.daltedex.stub.int
import com.daltedex.stub.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Cambiar el cobrador, cancelar y reactivar un préstamo, y eliminarlo, desde su expediente. */
class GestionPrestamoTest : PruebaApp() {

    @Test
    fun cambiaCobradorCancelaReactivaYElimina() {
        abrirPrestamoDe("Pedro Torres")
        esperarTexto("Cobrador: Carlos Ramos")
        irATexto("Cambiar cobrador")
        tocar("Cambiar cobrador")
        esperarTexto("Carlos Ramos")
        // Opening the Cobrador field lists the collectors to choose from.
        tocar("Cobrador")
        esperarTexto("Ana Quispe")
        tocar("Ana Quispe")
        tocar("Cambiar")
        verAviso("Cobrador actualizado")
        esperarTexto("Cobrador: Ana Quispe")
        assertEquals(2, servidor.porId("prestamos", 2)!!.int("cobrador_id"))
        // Changing the loan's collector also moves its client to the new collector, id 2.
        assertEquals(2, servidor.porId("clientes", 2)!!.int("cobrador_id"))

        irATexto("Cancelar préstamo")
        tocar("Cancelar préstamo")
        esperarTexto("¿Cancelar este préstamo?")
        // The confirm dialog repeats the button's text, so the last match is the one tapped.
        app.onAllNodesWithText("Cancelar préstamo").onLast().performClick()
        verAviso("Préstamo cancelado.")
        assertEquals("cancelado", servidor.porId("prestamos", 2)!!.str("estado"))
        irATexto("Reactivar")
        tocar("Reactivar")
        verAviso("Préstamo reactivado.")
        assertEquals("activo", servidor.porId("prestamos", 2)!!.str("estado"))

        irATexto("Eliminar")
        tocar("Eliminar")
        esperarTexto("¿Eliminar este préstamo?")
        app.onAllNodesWithText("Eliminar").onLast().performClick()
        // Deletion finishes on the server in the background, so the test waits until the loan is
        // gone before checking the screen.
        app.waitUntil(10_000) { servidor.porId("prestamos", 2) == null }
        // El expediente se cierra y se vuelve a la pantalla de antes.
        esperarTexto("6 préstamos")
        // Deleting the loan also removes its installments.
        assertFalse(servidor.lista("cuotas").any { it.asJsonObject.int("prestamo_id") == 2 })
    }
}
