/*
 * Walks the payroll screens as the administrator. It moves between months, sets Carlos Ramos's
 * salary and commission, and records and then deletes an advance paid from the office cash box. It
 * then computes the payroll and pays his line. After each step the test reads the server's lists
 * planilla_trabajadores, movimientos_caja and planilla_lineas, and at the end it checks the Caja
 * tab. The steps share server state and must run in this order.
 */
package com.daltedex.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.prestamos.entrarAlAcceso
import com.daltedex.stub.cajaJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** Planilla: el mes y el anterior, sueldo y comisión, un adelanto y su borrado, calcular y pagar desde la caja abierta. */
@Config(qualifiers = "w411dp-h891dp")
class PlanillaTest : PruebaApp() {

    /**
     * Builds the month title the screen shows: the full Spanish month name with its first letter
     * upper-cased, a space and the year, so a March day gives "Marzo " plus its year.
     */
    private fun mes(d: LocalDate) = d.month.getDisplayName(TextStyle.FULL, Locale.forLanguageTag("es")).replaceFirstChar { it.uppercase() } + " ${d.year}"
    private fun movimientosCaja() = servidor.lista("movimientos_caja").map { it.asJsonObject }
    /**
     * Matches a clickable node with neither text nor content description, used to reach the add
     * button on the Movimientos tab, which has no label to match.
     */
    private val botonFlotante = SemanticsMatcher("botón sin texto") {
        it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text) &&
            !it.config.contains(SemanticsProperties.ContentDescription)
    }

    @Test
    fun configuraAdelantaCalculaYPaga() {
        val hoy = LocalDate.now()
        entrarAlAcceso("Planilla")
        esperarTexto(mes(hoy))
        esperarTexto("Aún no se calcula la planilla de este mes.")
        app.onNodeWithContentDescription("Mes anterior").performClick()
        esperarTexto(mes(hoy.minusMonths(1)))
        app.onNodeWithContentDescription("Mes siguiente").performClick()
        esperarTexto(mes(hoy))

        // Sueldo y comisión de Carlos.
        tocar("Trabajadores")
        esperarTexto("Carlos Ramos")
        tocar("Carlos Ramos")
        esperarTexto("En planilla", substring = true)
        // Each field is found first by its current value and, once cleared, by its label;
        // hasSetTextAction keeps a non-editable node with the same text from matching.
        app.onNode(hasSetTextAction() and hasText("1200.0")).performTextClearance()
        app.onNode(hasSetTextAction() and hasText("Sueldo fijo (S/)")).performTextInput("1500")
        app.onNode(hasSetTextAction() and hasText("5.0")).performTextClearance()
        app.onNode(hasSetTextAction() and hasText("Comisión (% de lo cobrado)")).performTextInput("10")
        tocar("Guardar")
        esperarTexto("Sueldo y comisión guardados.")
        val ajuste = servidor.lista("planilla_trabajadores").map { it.asJsonObject }.first { it.get("usuario_id").asInt == 3 }
        assertEquals(1500.0, ajuste.get("sueldo").asDouble, 0.0)
        assertEquals(10.0, ajuste.get("pct").asDouble, 0.0)

        // Un adelanto desde la caja de la oficina, y su borrado.
        tocar("Movimientos")
        esperarTexto("Sin movimientos este mes.")
        app.onNode(botonFlotante).performClick()
        esperarTexto("Movimiento de planilla")
        // The first editable field takes the amount and the second the concept, so this depends on
        // the form's field order.
        app.onAllNodes(hasSetTextAction())[0].performTextInput("100")
        app.onAllNodes(hasSetTextAction())[1].performTextInput("Pasajes")
        tocar("Carlos Ramos (cobrador)")
        tocar("Caja de la oficina")
        tocar("Guardar")
        esperarTexto("Adelanto de S/ 100.00 registrado para Carlos Ramos.")
        assertTrue(movimientosCaja().any { it.get("tipo").asString == "gasto" && it.get("monto").asDouble == 100.0 })
        esperarTexto("Pasajes", substring = true)
        app.onNodeWithContentDescription("Borrar").performClick()
        esperarTexto("Movimiento borrado.")
        esperarTexto("Sin movimientos este mes.")
        // Deleting does not remove the cash movement: the last one must remain, marked anulado.
        assertTrue(movimientosCaja().last().get("anulado").asBoolean)

        // Calcular y pagar la línea de Carlos desde la caja abierta.
        tocar("Sueldos")
        tocar("Calcular la planilla")
        esperarTexto("Planilla calculada: 2 trabajador(es).")
        esperarTexto("Carlos Ramos")
        // The second "Pagar" node opens Carlos's line, as the dialog title awaited next confirms;
        // the last "Pagar" below is the dialog's confirm button.
        app.onAllNodesWithText("Pagar")[1].performClick()
        esperarTexto("Pagar a Carlos Ramos")
        assertTrue(app.hay("Caja de la oficina"))
        val antes = servidor.cajaJson(servidor.porId("cajas", 1)!!)
        app.onAllNodesWithText("Pagar").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        esperarTexto("Pago registrado.")
        esperarTexto("Pagado el ${hoy.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"))} por Ana Quispe")
        val linea = servidor.lista("planilla_lineas").map { it.asJsonObject }.first { it.get("usuario_id").asInt == 3 }
        val egreso = movimientosCaja().last()
        assertEquals(1, egreso.get("caja_id").asInt)
        assertEquals(linea.get("neto").asDouble, egreso.get("monto").asDouble, 0.001)
        // The net must be at least the 1500 fixed salary saved above.
        assertTrue(linea.get("neto").asDouble >= 1500.0)
        captura("planilla")

        // En la caja de la oficina el pago es un gasto: suben sus gastos y baja lo que tiene en mano.
        Espresso.pressBack()
        // Matching on Role.Tab picks the tab named "Caja" and not another node with the same text.
        app.onNode(hasText("Caja") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        val neto = linea.get("neto").asDouble
        // Expected figures come from the snapshot taken before paying: with 2000 in hand and a net
        // of 1650, the screen must show the dineroExacto form of 350, while gastos grow by the
        // same net.
        esperarTexto("En mano ${dineroExacto(antes.get("esperado_en_mano").asDouble - neto)}")
        assertTrue(app.hay("Gastos ${dineroExacto(antes.get("gastos").asDouble + neto)}", substring = true))
    }
}
