package com.daltedex.app.prestamos

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.daltedex.app.PruebaApp
import com.daltedex.stub.int
import com.daltedex.stub.num
import com.daltedex.stub.str
import org.junit.Assert.assertEquals
import org.junit.Test

/** Renovar un préstamo con la solicitud aprobada que la empresa exige: uno nuevo lo reemplaza. */
class RenovarPrestamoTest : PruebaApp() {

    @Test
    fun renuevaConLaSolicitudAprobada() {
        servidor.porId("empresas", 1)!!.addProperty("requiere_solicitud", true)
        abrirPrestamoDe("Pedro Torres")
        irATexto("Renovar")
        tocar("Renovar")
        // La solicitud aprobada N.° 3 (S/ 1,500.00 en 30 cuotas) viene elegida y llena los datos.
        esperarTexto("Solicitud aprobada *")
        esperarTexto("N.° 3 · S/ 1,500.00")
        app.onAllNodesWithText("Renovar").onLast().performClick()
        esperarTexto("Préstamo renovado")
        tocar("Listo")
        assertEquals("renovado", servidor.porId("prestamos", 2)!!.str("estado"))
        val nuevo = servidor.lista("prestamos").last().asJsonObject
        assertEquals(listOf(2, 30), listOf(nuevo.int("cliente_id"), nuevo.int("num_cuotas")))
        assertEquals(1500.0, nuevo.num("capital"), 0.001)
        assertEquals(nuevo.int("id"), servidor.porId("solicitudes", 3)!!.int("prestamo_id"))
        esperarTexto("Préstamo N.° P-000${nuevo.int("id")} · activo")
    }
}
