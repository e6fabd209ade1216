/*
 * Checks the bottom navigation for each role. For the office: its tabs, the Nuevo menu, each tab
 * keeping its state, and a reload when the app returns to the foreground. A collector's tabs must
 * be trimmed by permissions, and the superadmin gets no bar. Tabs are found by the Tab role, with
 * the label either on the node itself or on a descendant. texts() gathers the text of every root,
 * so a count can be parsed from the whole screen.
 */
package com.daltedex.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.daltedex.stub.generarCuotas
import com.google.gson.JsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavegacionTest : PruebaApp() {

    /**
     * Matches nodes whose Role semantics is Tab.
     */
    private val esPestana = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    /**
     * Infix calls group left to right, so this matches a Tab with the text below it, or a Tab that
     * carries the text itself.
     */
    private fun pestana(texto: String) = app.onNode(esPestana and hasAnyDescendant(hasText(texto)) or (esPestana and hasText(texto))).performClick()

    @Test
    fun laOficinaVeSuBarraYSuMenuNuevo() {
        entrar("admin", "admin123")
        esperarTexto("Mi dinero", substring = true)
        assertTrue(app.hay("Panel") && app.hay("Préstamos") && app.hay("Caja"))
        pestana("Nuevo")
        esperarTexto("Nuevo cliente")
        tocar("Nuevo cliente")
        esperarTexto("Guardar", substring = true)
    }

    @Test
    fun cadaPestanaGuardaSuEstadoYSuRaizVuelveAlInicio() {
        entrar("admin", "admin123")
        esperarTexto("Mi dinero", substring = true)
        pestana("Préstamos")
        esperarTexto("7 préstamos")
        // Pagados leaves no loans listed, a state the tab must keep after it is left.
        app.onNodeWithText("Pagados").performScrollTo().performClick()
        esperarTexto("No hay préstamos que mostrar.")
        pestana("Clientes")
        esperarTexto("Rosa Huamán")
        pestana("Préstamos")
        // La pestaña vuelve con su filtro tal como quedó.
        esperarTexto("No hay préstamos que mostrar.")
        pestana("Panel")
        esperarTexto("Mi dinero", substring = true)
    }

    @Test
    fun alVolverAPrimerPlanoSeRecargaLaPantalla() {
        entrar("admin", "admin123")
        esperarTexto("Mi dinero", substring = true)
        // Un préstamo nuevo con cuotas ya vencidas: el panel lo cuenta al recargarse.
        val atrasados = Regex("Atrasados \\((\\d+)\\)").find(textos())!!.groupValues[1].toInt()
        servidor.lista("prestamos").add(JsonObject().apply {
            addProperty("id", 99); addProperty("empresa_id", 1); addProperty("cliente_id", 6); addProperty("cobrador_id", 3)
            addProperty("capital", 200); addProperty("tasa", 20); addProperty("modalidad", "diario"); addProperty("num_cuotas", 10)
            // The loan started five days ago with daily installments, so some of them are already
            // due when it is added.
            addProperty("fecha_inicio", java.time.LocalDate.now().minusDays(5).toString()); addProperty("estado", "activo")
        })
        // Holds the server's lock while installments are generated, so code synchronizing on the
        // same object cannot run in between.
        synchronized(servidor) { servidor.generarCuotas(servidor.porId("prestamos", 99)!!) }
        // Dropping to CREATED and returning to RESUMED is the lifecycle of leaving the app and
        // coming back to it.
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // After the reload, the panel must count exactly one more overdue loan.
        esperarTexto("Atrasados (${atrasados + 1})", substring = true)
    }

    @Test
    fun elCobradorVeSoloLasPestanasQueSusPermisosDejan() {
        // Sin "solicitudes.crear", la pestaña de créditos no aparece.
        servidor.porId("usuarios", 3)!!.getAsJsonArray("permisos").remove(com.google.gson.JsonPrimitive("solicitudes.crear"))
        entrar("cobrador", "cobra123")
        // Waits until exactly four tabs are shown.
        app.waitUntil(15_000) { app.onAllNodes(esPestana).fetchSemanticsNodes().size == 4 }
        assertTrue(app.hay("Ruta") && app.hay("Más"))
        assertFalse(app.hay("Créditos"))
        pestana("Más")
        esperarTexto("Cerrar sesión", substring = true)
    }

    @Test
    fun elSuperadminNoTieneBarra() {
        entrar("super", "super123")
        esperarTexto("Empresas", substring = true)
        // The superadmin's screen must have no Tab nodes at all.
        assertTrue(app.onAllNodes(esPestana).fetchSemanticsNodes().isEmpty())
    }

    /**
     * Joins the texts found under every root, one per line.
     */
    private fun textos(): String = app.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes()
        .joinToString("\n") { raiz -> texto(raiz) }

    /**
     * Works depth-first: a node's Text values joined by spaces, then the texts of its children.
     */
    private fun texto(n: androidx.compose.ui.semantics.SemanticsNode): String =
        (n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.joinToString(" ") { it.text } ?: "") +
            "\n" + n.children.joinToString("\n") { texto(it) }
}
