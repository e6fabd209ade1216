package com.daltedex.app

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.daltedex.app.prestamos.entrarAlAcceso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** El reporte de préstamos: atajos, rango, base, tipo y cobrador, grupos, abrir un préstamo y exportar. */
@Config(qualifiers = "w411dp-h891dp")
class ReportePrestamosTest : PruebaApp() {

    private val hoy = LocalDate.now()
    private fun dma(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    private fun abierto(): Intent {
        app.waitUntil(30_000) { app.waitForIdle(); shadowOf(contexto).peekNextStartedActivity() != null }
        return shadowOf(contexto).nextStartedActivity
    }

    private fun verEnLista(texto: String) =
        app.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(texto, substring = true))

    /** Toca un filtro de las filas de chips, que se desplazan de lado. */
    private fun filtro(texto: String) {
        val filas = app.onAllNodes(hasScrollAction())
        (1 until filas.fetchSemanticsNodes().size).firstOrNull { runCatching { filas[it].performScrollToNode(hasText(texto)) }.isSuccess }
        app.onAllNodesWithText(texto)[0].performClick()
    }

    /** Elige un día en el calendario del diálogo de rango (pasando de mes si hace falta). */
    private fun elegirDia(d: LocalDate) {
        val texto = d.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US))
        if (!app.hay(texto, substring = true)) app.onAllNodesWithContentDescription("Change to previous month").onFirst().performClick()
        app.onNode(hasText(texto, substring = true)).performClick()
    }

    @Test
    fun filtraAgrupaAbreYExporta() {
        entrarAlAcceso("Reporte de préstamos")
        // Hoy se hizo el préstamo de Luis (aún sin desembolsar); ayer, el de María (su primer préstamo).
        esperarTexto("Luis Paredes")
        filtro("Ayer")
        esperarTexto("María Condori")
        assertTrue(app.hay("Nuevo"))

        // Rango por el diálogo: del préstamo de Pedro (hace 12 días) a ayer: 1, 2, 3 y 5.
        filtro("Rango")
        elegirDia(hoy.minusDays(12))
        tocar("Siguiente")
        elegirDia(hoy.minusDays(1))
        tocar("Ver reporte")
        esperarTexto("Del ${dma(hoy.minusDays(12))} al ${dma(hoy.minusDays(1))}")
        assertTrue(app.hay("4"))
        filtro("Por fecha en que se hizo")
        esperarTexto("· por fecha de inicio", substring = true)

        // Todos los clientes del seed tienen un solo préstamo: ninguno es recurrente.
        filtro("Solo recurrentes")
        esperarTexto("Sin préstamos")
        filtro("Todos")
        app.waitUntil(10_000) { runCatching { verEnLista("María Condori") }.isSuccess }
        filtro("Ana Quispe")
        esperarTexto("Sin préstamos")
        filtro("Carlos Ramos")
        esperarTexto("Por día")

        // Tocar el grupo de un día deja el rango en ese día: el préstamo de Lucía.
        verEnLista(dma(hoy.minusDays(5)))
        tocar(dma(hoy.minusDays(5)))
        esperarTexto("Del ${dma(hoy.minusDays(5))} · por fecha de inicio")
        // El título cambia al tocar; la lista, cuando llega el reporte de ese día.
        app.waitUntil(10_000) { runCatching { verEnLista("Detalle (1)") }.isSuccess }
        verEnLista("Lucía Flores")
        captura("reporte_prestamos")
        assertEquals(3, servidor.lista("prestamos").first { it.asJsonObject.get("cliente_id").asInt == 3 }.asJsonObject.get("id").asInt)
        tocar("Lucía Flores")
        esperarTexto("Préstamo N.° P-0003", substring = true)
    }

    @Test
    fun exportaAPdfYExcel() {
        entrarAlAcceso("Reporte de préstamos")
        esperarTexto("Luis Paredes")
        filtro("Ayer")
        esperarTexto("María Condori")
        tocar("PDF")
        assertEquals("application/pdf", abierto().type)
        tocar("Excel")
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", abierto().type)
    }
}
