package com.daltedex.app

import android.view.View
import android.view.ViewGroup
import androidx.navigation.NavHostController

/**
 * Último recurso mientras las pantallas de inicio de cada rol (el panel de la oficina, la ruta del
 * cobrador) no estén en el grafo: entra como un usuario y, en la bienvenida, lleva el
 * NavHostController de la app a [ruta], como lo harían sus botones.
 */
fun PruebaApp.entrarA(usuario: String, clave: String, ruta: String) {
    entrar(usuario, clave)
    app.mainClock.autoAdvance = false
    app.waitUntil(15_000) { app.mainClock.advanceTimeByFrame(); app.hay("Preparando", substring = true) }
    app.runOnUiThread { navegador().navigate(ruta) { popUpTo("bienvenida") { inclusive = true } } }
    app.mainClock.autoAdvance = true
}

/** El NavHostController que NavGraph() recuerda, leído de la tabla de la composición. */
fun PruebaApp.navegador(): NavHostController {
    fun campo(o: Any, nombre: String): Any? {
        var c: Class<*>? = o.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == nombre }?.let { it.isAccessible = true; return it.get(o) }
            c = c.superclass
        }
        return null
    }
    fun vistas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())
    val composicion = vistas(app.activity.window.decorView)
        .firstNotNullOf { it.getTag(androidx.compose.ui.R.id.wrapped_composition_tag) }
    val slots = campo(campo(campo(composicion, "original")!!, "slotTable")!!, "slots") as Array<*>
    for (s in slots.filterNotNull().filter { it.javaClass.name.startsWith("androidx.") }) {
        if (s is NavHostController) return s
        s.javaClass.declaredFields.forEach { f -> f.isAccessible = true; (f.get(s) as? NavHostController)?.let { return it } }
    }
    error("No se halló el NavHostController")
}
