package com.daltedex.app.prestamos

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.daltedex.app.PruebaApp
import com.daltedex.app.hay

/*
 * Último recurso mientras el panel ("dashboard", issue 12) no está en esta rama: tras entrar, la
 * bienvenida lleva a él y no hay otra pantalla desde la que llegar a un préstamo o a las
 * solicitudes. Se toma el NavHostController de la app de su composición y, cuando la app llega a
 * la bienvenida, se va a [rutas] (una sobre otra) en su lugar.
 */
fun PruebaApp.entrarEn(usuario: String, clave: String, vararg rutas: String) {
    esperarTexto("Ingresar")
    val nav = navegador()
    app.runOnUiThread {
        nav.addOnDestinationChangedListener(object : NavController.OnDestinationChangedListener {
            override fun onDestinationChanged(c: NavController, d: androidx.navigation.NavDestination, a: android.os.Bundle?) {
                if (d.route != "bienvenida") return
                c.removeOnDestinationChangedListener(this)
                c.navigate(rutas.first()) { popUpTo("bienvenida") { inclusive = true } }
                rutas.drop(1).forEach { c.navigate(it) }
            }
        })
    }
    entrar(usuario, clave)
}

fun PruebaApp.navegador(): NavHostController {
    fun vista(v: View): AbstractComposeView? =
        v as? AbstractComposeView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { vista(g.getChildAt(it)) } }
    val compose = vista(app.activity.window.decorView)!!
    fun campo(o: Any, nombre: String): Any {
        var k: Class<*>? = o.javaClass
        while (k != null) {
            k.declaredFields.firstOrNull { it.name == nombre }?.let { it.isAccessible = true; return it.get(o) }
            k = k.superclass
        }
        error("sin $nombre en ${o.javaClass}")
    }
    val tabla = campo(campo(campo(compose, "composition"), "original"), "slotTable") as CompositionData
    fun buscar(g: Iterable<CompositionGroup>): NavHostController? = g.firstNotNullOfOrNull { grupo ->
        grupo.data.firstNotNullOfOrNull { it as? NavHostController } ?: buscar(grupo.compositionGroups)
    }
    return buscar(tabla.compositionGroups)!!
}

/** La oficina entra al panel y toca uno de sus accesos (p. ej. "Morosos", "Solicitudes"). */
fun PruebaApp.entrarAlAcceso(acceso: String) {
    entrar("admin", "admin123")
    esperarTexto("Mi dinero", substring = true)
    app.onNodeWithText(acceso).performScrollTo().performClick()
}

/** La oficina abre el expediente del préstamo de [cliente] desde la pestaña Préstamos del panel. */
fun PruebaApp.abrirPrestamoDe(cliente: String) {
    entrar("admin", "admin123")
    esperarTexto("Mi dinero", substring = true)
    app.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasText("Préstamos")).performClick()
    esperarTexto("préstamos", substring = true)
    irATexto(cliente)
    tocar(cliente)
    esperarTexto("Préstamo N.°", substring = true)
}

/** Desplaza la lista de la pantalla (la primera que se desplaza) hasta el texto. */
fun PruebaApp.irATexto(texto: String, substring: Boolean = false) {
    app.waitUntil(10_000) { app.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
    app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(texto, substring = substring))
}

/** Toca el primero de los nodos con ese texto (p. ej. un botón que se repite por fila). */
fun PruebaApp.tocarPrimero(texto: String) = app.onAllNodesWithText(texto)[0].performClick()

/** Toca un botón de una hoja o diálogo que se desplaza, llevándolo antes a la vista. */
fun PruebaApp.tocarEnHoja(texto: String) = app.onNodeWithText(texto).performScrollTo().performClick()

/** Espera el aviso (snackbar) y a que se vaya, para que no tape los botones de abajo. */
fun PruebaApp.verAviso(texto: String) {
    esperarTexto(texto, substring = true)
    app.waitUntil(15_000) { !app.hay(texto, substring = true) }
}
