package com.daltedex.app.solicitudes

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.daltedex.app.PruebaApp
import com.daltedex.app.entrarYTocar
import com.daltedex.stub.falla
import com.daltedex.stub.int
import com.daltedex.stub.num
import com.daltedex.stub.rutasSolicitudes
import com.daltedex.stub.str
import org.junit.Assert.assertEquals
import org.junit.Test

/** El cobrador pide un crédito para un cliente: ve su evaluación y la envía; sin monto se rechaza. */
class SolicitudNuevaTest : PruebaApp() {

    /** El cobrador abre una solicitud nueva desde su pestaña "Créditos" y elige a Pedro Torres. */
    private fun nuevaParaPedro() {
        entrarYTocar("cobrador", "cobra123", "Créditos", "Nueva solicitud")
        esperarTexto("Cliente *")
        escribirEn("Cliente *", "Pedro")
        esperarTexto("Pedro Torres · 41234567")
        tocar("Pedro Torres · 41234567")
    }

    @Test
    fun evaluaAlClienteYEnviaLaSolicitud() {
        nuevaParaPedro()
        // Pedro Torres: 6 cuotas vencidas sin pagar de 11.
        esperarTexto("Riesgoso")
        esperarTexto("Tiene al día 5 de 11 cuotas vencidas.")
        escribirEn("Monto *", "600")
        escribirEn("Número de cuotas (días) *", "20")
        escribirEn("Motivo (opcional)", "Mercadería")
        tocarEnHoja("Enviar solicitud")
        // La solicitud creada reemplaza al formulario con su detalle.
        esperarTexto("Solicitud N.° 5")
        val s = servidor.porId("solicitudes", 5)!!
        assertEquals("pendiente", s.str("estado"))
        assertEquals(2, s.int("cliente_id"))
        assertEquals(600.0, s.num("monto_solicitado"), 0.001)
        assertEquals(3, s.int("usuario_id"))
        captura("solicitud-nueva")
    }

    @Test
    fun siLosClientesNoCarganReintentaLosVuelveACargar() {
        servidor.ruta("solicitudes/clientes.php") { falla("La base de datos no responde.", 500) }
        entrarYTocar("cobrador", "cobra123", "Créditos", "Nueva solicitud")
        esperarTexto("La base de datos no responde.")
        servidor.rutasSolicitudes()
        tocar("Reintentar")
        esperarTexto("Cliente *")
        escribirEn("Cliente *", "Pedro")
        esperarTexto("Pedro Torres · 41234567")
    }

    @Test
    fun sinMontoNoSeEnvia() {
        nuevaParaPedro()
        esperarTexto("Riesgoso")
        escribirEn("Número de cuotas (días) *", "20")
        tocarEnHoja("Enviar solicitud")
        esperarTexto("Escribe el monto que pide.")
        assertEquals(4, servidor.lista("solicitudes").size())
    }
}
