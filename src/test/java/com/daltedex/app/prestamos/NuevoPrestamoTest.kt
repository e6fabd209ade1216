/*
 * Fills the new-loan form as the office user. The first test picks client and collector from
 * suggestions, enters capital, total interest, number of installments and weekly mode, and
 * simulates. It checks that simulating stores nothing, then registers the loan with its
 * installments and opens the schedule PDF. The second test leaves the capital out and checks that
 * the form shows an error while the server still holds 7 loans.
 */
package com.daltedex.app.prestamos

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.daltedex.app.PruebaApp
import com.daltedex.app.entrarYTocar
import com.daltedex.app.hay
import com.daltedex.stub.cuotasDe
import com.daltedex.stub.int
import com.daltedex.stub.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Préstamo nuevo desde su formulario: simular, registrar y abrir el cronograma; sin monto se rechaza. */
class NuevoPrestamoTest : PruebaApp() {

    @Test
    fun simulaRegistraYAbreElCronograma() {
        // entrarYTocar logs in and taps the two labels in turn to reach the form.
        entrarYTocar("admin", "admin123", "Nuevo", "Nuevo préstamo")
        esperarTexto("Nuevo préstamo")
        escribirEn("Cliente *", "Luis")
        // Typing part of the name makes the matching suggestion appear, and tapping it chooses the
        // client.
        esperarTexto("Luis Paredes · 45678901")
        tocar("Luis Paredes · 45678901")
        tocar("Cobrador (opcional)")
        esperarTexto("Carlos Ramos")
        tocar("Carlos Ramos")
        escribirEn("Capital prestado *", "1000")
        escribirEn("Interés total del préstamo (%) *", "20")
        escribirEn("Número de cuotas *", "10")
        tocarEnHoja("Modalidad")
        esperarTexto("Semanal")
        tocar("Semanal")
        tocarEnHoja("Simular")
        esperarTexto("Cronograma calculado")
        // 20% total interest on 1000 gives 1,200 to repay, split into 10 installments of 120.
        assertTrue(app.hay("S/ 1,200.00"))
        assertTrue(app.hay("S/ 120.00"))
        // The server starts with 7 loans, so still 7 means the simulation stored nothing.
        assertEquals(7, servidor.lista("prestamos").size()) // la simulación no guarda nada
        // No installments are stored under id -1 either.
        assertEquals(0, servidor.cuotasDe(-1).size)

        tocarEnHoja("Registrar préstamo")
        esperarTexto("Préstamo registrado")
        val nuevo = servidor.lista("prestamos").last().asJsonObject
        // Client 6 and collector 3 are the ones picked from the suggestions.
        assertEquals(6, nuevo.int("cliente_id"))
        assertEquals(3, nuevo.int("cobrador_id"))
        assertEquals("semanal", nuevo.str("modalidad"))
        // Registering creates all 10 installments.
        assertEquals(10, servidor.cuotasDe(nuevo.int("id")).size)
        // The loan number shown is P-000 followed by the new id.
        assertTrue(app.hay("N.° P-000${nuevo.int("id")}"))

        tocar("Ver cronograma PDF")
        // The PDF opens in the background, so the test waits for the started intent.
        app.waitUntil(10_000) { shadowOf(app.activity.application).peekNextStartedActivity() != null }
        val abierto = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        assertEquals("application/pdf", abierto.type)
        captura("prestamo-nuevo")
    }

    @Test
    fun sinMontoNoSeRegistra() {
        entrarYTocar("admin", "admin123", "Nuevo", "Nuevo préstamo")
        esperarTexto("Cliente *")
        escribirEn("Cliente *", "Luis")
        esperarTexto("Luis Paredes · 45678901")
        tocar("Luis Paredes · 45678901")
        escribirEn("Número de cuotas *", "10")
        tocarEnHoja("Registrar préstamo")
        // Without capital the form shows this message and no loan is added.
        esperarTexto("Ingresa el capital del préstamo.")
        assertEquals(7, servidor.lista("prestamos").size())
    }
}
