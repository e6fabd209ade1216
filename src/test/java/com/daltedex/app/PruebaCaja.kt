package com.daltedex.app

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.daltedex.app.core.fechaPeru
import com.daltedex.stub.hoy
import com.google.gson.JsonObject
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Base de las pruebas de la caja y la liquidación: llegar a cada pantalla como un usuario y leer el estado. */
abstract class PruebaCaja : PruebaApp() {

    /** La administradora entra y toca la pestaña "Caja" de la barra. */
    fun irACaja() {
        entrar("admin", "admin123")
        app.waitUntil(15_000) { app.onAllNodes(pestana("Caja")).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(pestana("Caja")).performClick()
        esperarTexto("Cajas")
    }

    private fun pestana(texto: String) = hasText(texto) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /** El cobrador entra y abre su liquidación desde su perfil (pestaña "Más"). */
    fun cobradorEnLiquidacion() {
        entrarYTocar("cobrador", "cobra123", "Más", "Mi liquidación")
        esperarTexto("Liquidación")
    }

    /** El mensaje de la barra inferior aparece y se va (mientras está, tapa el pie de la lista). */
    fun aviso(texto: String) {
        esperarTexto(texto)
        app.waitUntil(10_000) { !app.hay(texto) }
    }

    /** Pasa al día anterior y espera a que llegue (el título deja de decir "Hoy"). */
    fun diaAnterior() {
        tocarDescripcion("Día anterior")
        app.waitUntil(10_000) { !app.hay("Hoy, ${fechaPeru(hoy())}") }
    }

    /** Toca un filtro y espera a que su reporte llegue. */
    fun filtrar(texto: String) {
        tocar(texto)
        app.waitUntil(10_000) { app.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    }

    fun tocarDescripcion(descripcion: String) = app.onNodeWithContentDescription(descripcion).performClick()
    fun reemplazar(etiqueta: String, valor: String) = app.onNodeWithText(etiqueta).performTextReplacement(valor)

    /** Desplaza la lista de la pantalla hasta el texto (las filas fuera de vista no están compuestas). */
    fun mostrar(texto: String) {
        app.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(texto))
    }

    /** Toca el botón de la tarjeta que muestra [fila] (p. ej. "Cerrar" en la caja de "Carlos Ramos"). */
    fun tocarEn(fila: String, boton: String) {
        mostrar(fila)
        val arriba = app.onNodeWithText(fila, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top
        val botones = app.onAllNodes(hasText(boton) and hasClickAction())
        val i = botones.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.top >= arriba - 1 }.minBy { it.value.boundsInRoot.top }.index
        botones[i].performClick()
    }

    /** Toca una acción de la fila de acciones, que se desliza de lado. */
    fun accion(texto: String) {
        mostrar("Historial")
        app.onNodeWithText(texto).performScrollTo().performClick()
    }

    fun cajas() = servidor.lista("cajas").map { it.asJsonObject }
    fun movimientos() = servidor.lista("movimientos_caja").map { it.asJsonObject }
    fun JsonObject.s(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
    fun JsonObject.d(k: String): Double = get(k)?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0

    /** Una caja nueva en el estado del servidor de prueba (antes de abrir la app). */
    fun ponerCaja(usuarioId: Int, estado: String = "abierta", base: Double = 100.0) = JsonObject().apply {
        addProperty("id", servidor.nuevoId("cajas")); addProperty("empresa_id", 1); addProperty("usuario_id", usuarioId)
        addProperty("tipo", "cobrador"); addProperty("dia", hoy()); addProperty("estado", estado)
        addProperty("base", base); addProperty("contado", if (estado == "cerrada") base else null)
    }.also { servidor.lista("cajas").add(it) }

    /** El archivo que la app guardó y la vista que pidió abrir con él. */
    fun archivoAbierto(nombre: String, tipo: String): File {
        val sistema = shadowOf(app.activity.application)
        // Espera en tiempo real: escribir el archivo (PDFBox, FastExcel) no avanza con el reloj de la prueba.
        val hasta = System.currentTimeMillis() + 15_000
        while (sistema.peekNextStartedActivity() == null && System.currentTimeMillis() < hasta) { Thread.sleep(100); app.waitForIdle() }
        val vista = sistema.nextStartedActivity
        check(vista.action == Intent.ACTION_VIEW && vista.type == tipo) { "Se abrió $vista" }
        return File(app.activity.cacheDir, "documentos/$nombre")
    }
}
