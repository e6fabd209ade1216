/*
 * Checks the company settings form against the test server. Saved values must reach the
 * configuracion record and come back when the form is reopened. An invalid late-fee value must
 * leave the record untouched.
 */
package com.daltedex.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.daltedex.app.prestamos.entrarAlAcceso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** La configuración de la empresa: se guarda y se ve al volver a abrirla; un valor inválido se rechaza. */
@Config(qualifiers = "w411dp-h891dp")
class ConfiguracionTest : PruebaApp() {

    /**
     * All settings live in one record, the first element of the configuracion list, which is
     * re-read on every call.
     */
    private fun config() = servidor.lista("configuracion")[0].asJsonObject

    private fun cambiar(etiqueta: String, valor: String) {
        // The field is scrolled to and cleared before typing, so the new value replaces the old
        // one instead of being appended to it.
        app.onNodeWithText(etiqueta).performScrollTo().performTextClearance()
        app.onNodeWithText(etiqueta).performTextInput(valor)
    }

    private fun elegir(campo: String, opcion: String) {
        // Opens the field's drop-down and then picks the option by its text.
        app.onNodeWithText(campo).performScrollTo().performClick()
        tocar(opcion)
    }

    @Test
    fun guardaYSeVeAlVolver() {
        entrarAlAcceso("Configuración")
        esperarTexto("Nombre del negocio")
        cambiar("Nombre del negocio", "Créditos Sol")
        elegir("Días en que no se cobra", "Sábados y domingos")
        elegir("Tipo de mora", "Monto fijo por día")
        cambiar("Monto por día", "2.5")
        cambiar("Días de gracia", "3")
        app.onNodeWithText("Guardar configuración").performScrollTo().performClick()
        esperarTexto("Configuración guardada.")
        // Sábados y domingos is stored as the code list sab,dom, and 2.5 per day is stored as
        // mora_valor.
        assertEquals("sab,dom", config().get("dias_no_cobro").asString)
        assertEquals(2.5, config().get("mora_valor").asDouble, 0.0)

        // Al volver a abrirla, lo guardado viene del servidor.
        app.onNodeWithContentDescription("Volver").performClick()
        esperarTexto("Configuración")
        // After going back, the Configuración entry is scrolled into view and opened again, so the
        // values shown must come from the server.
        app.onNodeWithText("Configuración").performScrollTo().performClick()
        esperarTexto("Créditos Sol")
        assertTrue(app.hay("Sábados y domingos") && app.hay("Monto fijo por día") && app.hay("2.5") && app.hay("3"))
        captura("configuracion")
    }

    @Test
    fun unaMoraSinValorSeRechaza() {
        entrarAlAcceso("Configuración")
        esperarTexto("Nombre del negocio")
        elegir("Tipo de mora", "Porcentaje de la cuota")
        // Non-numeric text in the percentage field must be refused the same way as a missing
        // value.
        cambiar("Porcentaje por día", "abc")
        app.onNodeWithText("Guardar configuración").performScrollTo().performClick()
        esperarTexto("El valor de la mora debe ser mayor a cero.")
        // The stored type stays at the seeded ninguna, which shows that nothing was saved.
        assertEquals("ninguna", config().get("mora_tipo").asString)
    }
}
