/*
 * Tests the audit screen. antesDeAbrir seeds 25 earlier entries, and the test creates a branch to
 * add one more. It then checks the count, the text search, the action filter, both filters
 * together and the second page.
 */
package com.daltedex.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.daltedex.app.prestamos.entrarAlAcceso
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** La auditoría: lo hecho aparece; buscar, filtrar por acción y pasar de página. */
@Config(qualifiers = "w411dp-h891dp")
class AuditoriaTest : PruebaApp() {

    /** 25 cobros anteriores del cobrador en el registro, para que haya más de una página. */
    override fun antesDeAbrir(regla: ReglaServidor) {
        // Each entry i gets id i + 1 and minute i in creado_en, so i = 0 is id 1 at minute 00 and
        // i = 24 is id 25 at minute 24.
        repeat(25) { i ->
            regla.servidor.lista("auditoria").add(JsonObject().apply {
                addProperty("id", i + 1); addProperty("empresa_id", 1); addProperty("usuario_id", 3)
                addProperty("accion", "pagos/adelanto.php"); addProperty("creado_en", "2026-01-01 10:%02d:00".format(i))
                addProperty("detalle", """{"prestamo_id":1,"monto":25}""")
            })
        }
    }

    @Test
    fun loHechoApareceYSeBuscaFiltraYPagina() {
        entrarAlAcceso("Sucursales")
        esperarTexto("Sede Central · Principal")
        app.onNodeWithContentDescription("Nueva sucursal").performClick()
        escribir("Nombre *", "Sede Sur")
        tocar("Guardar")
        esperarTexto("Sucursal creada.")
        app.onNodeWithContentDescription("Volver").performClick()
        esperarTexto("Auditoría")
        // The item is scrolled to first, since it may sit below the visible part of this
        // 891dp-tall screen.
        app.onNodeWithText("Auditoría").performScrollTo().performClick()

        // The 25 seeded entries plus the one for saving Sede Sur give 26.
        esperarTexto("26 registro(s)")
        assertTrue(app.hay("Ana Quispe · sucursales/guardar.php"))
        assertTrue(app.hay("Sede Sur", substring = true))

        escribir("Usuario o IP", "Sede Sur")
        tocar("Filtrar")
        esperarTexto("1 registro(s)")

        // Sin texto, y luego solo la acción de guardar sucursales.
        app.onNode(hasSetTextAction() and hasText("Sede Sur")).performTextReplacement("")
        tocar("Filtrar")
        esperarTexto("26 registro(s)")
        // Tapping the action filters to its single entry, and tapping it again further down clears
        // the filter back to 26.
        tocar("sucursales/guardar.php")
        esperarTexto("1 registro(s)")
        // Con la acción elegida, el texto se busca solo entre sus registros.
        escribir("Usuario o IP", "Carlos")
        tocar("Filtrar")
        // With the action still chosen, the text is searched only inside its one entry, which does
        // not match, so the count is 0.
        esperarTexto("0 registro(s)")
        app.onNode(hasSetTextAction() and hasText("Carlos")).performTextReplacement("")
        tocar("sucursales/guardar.php")
        esperarTexto("26 registro(s)")

        // Takes the last node with a scroll action and scrolls it until Siguiente › is in view, so
        // the tap can reach it.
        app.onAllNodes(hasScrollAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollToNode(hasText("Siguiente ›"))
        tocar("Siguiente ›")
        // The 26 entries end on the second of two pages.
        esperarTexto("Página 2 de 2")
        captura("auditoria")
    }
}
