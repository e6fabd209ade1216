/*
 * Drives one loan file through the office UI: it collects an overdue installment, then an advance,
 * then annuls the last payment and corrects an earlier one. After each step it checks both the
 * overdue total on screen and the balance kept by the server. Each installment is 40, so each
 * payment moves both by 40, while the correction moves them by 10.
 */
package com.daltedex.app.prestamos

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.daltedex.app.PruebaApp
import com.daltedex.stub.int
import com.daltedex.stub.num
import com.daltedex.stub.pagosDe
import com.daltedex.stub.saldo
import org.junit.Assert.assertEquals
import org.junit.Test

/** Cobrar una cuota y un adelanto desde el expediente; anular y corregir un pago. */
class CobrosExpedienteTest : PruebaApp() {

    @Test
    fun cobraCuotaYAdelantoAnulaYCorrigePagos() {
        abrirPrestamoDe("Pedro Torres")
        // Starting point: 6 overdue installments of 40 make 240.
        esperarTexto("S/ 240.00 (6 cuotas)")
        irATexto("Cuotas atrasadas")
        tocar("Cuotas atrasadas")
        irATexto("Cobrar")
        tocarPrimero("Cobrar")
        esperarTexto("Cobrar S/ 40.00")
        tocarEnHoja("Cobrar S/ 40.00")
        esperarTexto("Cobro registrado")
        tocar("Cerrar")
        irATexto("S/ 200.00 (5 cuotas)")
        // One payment of 40 takes the balance from 1000 to 960.
        assertEquals(960.0, servidor.saldo(2), 0.001)

        irATexto("Adelanto")
        tocar("Adelanto")
        esperarTexto("Cobrar S/ 40.00")
        tocarEnHoja("Cobrar S/ 40.00")
        esperarTexto("Cobro registrado")
        tocar("Cerrar")
        // The advance also lowers what is shown as overdue, to 4 installments and 160, and the
        // balance to 920.
        irATexto("S/ 160.00 (4 cuotas)")
        assertEquals(920.0, servidor.saldo(2), 0.001)

        // El último pago (el adelanto) se anula: vuelve el saldo.
        irATexto("Anular")
        tocarPrimero("Anular")
        esperarTexto("Las cuotas se recalculan sin este pago.")
        // The list's Anular buttons are still on screen, so the last node with that text is the
        // dialog's button.
        app.onAllNodesWithText("Anular").onLast().performClick()
        irATexto("S/ 200.00 (5 cuotas)")
        assertEquals(960.0, servidor.saldo(2), 0.001)
        // After the annulment the server holds six payments for the loan.
        assertEquals(6, servidor.pagosDe(2).size)

        // El pago de la cuota pasa de 40 a 30.
        irATexto("Corregir")
        tocarPrimero("Corregir")
        esperarTexto("Monto correcto")
        // The field shows the current 40.00; it is cleared first, so typing 30 is not appended to
        // it.
        app.onNodeWithText("40.00").performTextClearance()
        app.onNodeWithText("Monto correcto").performTextInput("30")
        tocar("Guardar")
        // Paying 30 instead of 40 leaves 10 due on that installment: 6 installments show again,
        // 200 + 10 = 210, and the balance rises by 10 to 970.
        irATexto("S/ 210.00 (6 cuotas)")
        // The corrected payment is the one with the highest id.
        assertEquals(30.0, servidor.pagosDe(2).maxBy { it.int("id") }.num("monto"), 0.001)
        assertEquals(970.0, servidor.saldo(2), 0.001)
        captura("expediente-pagos")
    }
}
