package com.daltedex.app

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.daltedex.app.prestamos.entrarAlAcceso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate

/** Reportes de la oficina: el rango, las cifras y los cobradores, el PDF y los Excel. */
@Config(qualifiers = "w411dp-h891dp")
class ReportesTest : PruebaApp() {

    /** El archivo que la app mandó abrir (ACTION_VIEW), con su tipo. */
    private fun abierto(): Intent {
        app.waitUntil(30_000) { app.waitForIdle(); shadowOf(contexto).peekNextStartedActivity() != null }
        return shadowOf(contexto).nextStartedActivity
    }

    @Test
    fun cambiaElRangoVeLasCifrasYAbreElPdf() {
        entrarAlAcceso("Reportes")
        esperarTexto("Actualizar")
        val desde = LocalDate.now().minusDays(7).toString()
        app.onNodeWithText(LocalDate.now().withDayOfMonth(1).toString()).performTextClearance()
        app.onNodeWithText("Desde").performTextInput(desde)
        tocar("Actualizar")
        // Del seed, en los últimos 7 días: 7 pagos de 25, 1 de 40 y 4 de 18.
        esperarTexto("Del $desde al ${LocalDate.now()}")
        assertTrue(app.hay("S/ 287.00"))
        assertTrue(app.hay("12"))
        tocar(" PDF")
        assertEquals("application/pdf", abierto().type)
        assertTrue(File(contexto.cacheDir, "documentos/reporte-$desde-a-${LocalDate.now()}.pdf").readBytes().decodeToString().startsWith("%PDF"))
        app.onNode(hasScrollAction()).performScrollToNode(hasText("Carlos Ramos"))
        // Carlos cobró los 12 pagos del rango; la cobranza de Ana (préstamo 6) fue hace 10 días.
        assertTrue(app.hay("S/ 287"))
        captura("reportes")
    }

    @Test
    fun exportaCadaTipoAExcel() {
        entrarAlAcceso("Reportes")
        esperarTexto("Exportar a Excel", substring = true)
        for ((tipo, boton) in listOf("pagos" to "Cobranzas", "prestamos" to "Préstamos", "cuotas" to "Cuotas",
            "morosos" to "Clientes morosos", "clientes" to "Clientes")) {
            // "Préstamos" también titula las cifras de cada cobrador: el botón es el primero.
            app.onAllNodesWithText(boton)[0].performClick()
            val archivo = File(contexto.cacheDir, "documentos/reporte-$tipo.xlsx")
            assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", abierto().type)
            assertTrue(archivo.readBytes().decodeToString(0, 2) == "PK")
            esperarTexto(boton)
        }
    }
}
