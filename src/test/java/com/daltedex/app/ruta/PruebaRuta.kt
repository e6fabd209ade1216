package com.daltedex.app.ruta

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.performScrollToNode
import com.daltedex.app.PruebaApp
import com.daltedex.app.ReglaServidor
import com.daltedex.app.core.CobrosSinConexion
import org.junit.After
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Base de las pruebas del cobrador: un celular con internet y la cola de cobros vacía. */
@Config(qualifiers = "w360dp-h780dp")
abstract class PruebaRuta : PruebaApp() {
    private val conectividad get() = contexto.getSystemService(ConnectivityManager::class.java)!!
    private val red get() = shadowOf(conectividad)

    override fun antesDeAbrir(regla: ReglaServidor) {
        // Robolectric conserva los objetos entre pruebas: como en un proceso nuevo, la cola arranca
        // otra vez y registra su aviso de red con este ConnectivityManager.
        CobrosSinConexion::class.java.getDeclaredField("iniciado").apply { isAccessible = true }.setBoolean(null, false)
        conInternet(true)
    }

    /** La cola es de todo el proceso: no se deja nada para otras pruebas. */
    @After
    fun vaciarCola() = CobrosSinConexion.todos.value.forEach { CobrosSinConexion.descartar(contexto, it.uid) }

    /** Con o sin salida a internet: la red activa y el servidor alcanzable, o ninguno de los dos. */
    fun conInternet(si: Boolean) {
        System.setProperty("daltedex.url_local", if (si) servidor.url else "http://127.0.0.1:1/PRESTAMOS/")
        red.setDefaultNetworkActive(si)
        val capacidades = ShadowNetworkCapabilities.newInstance()
        shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        red.setNetworkCapabilities(conectividad.activeNetwork ?: return, capacidades)
    }

    /** Vuelve la señal: Android avisa a quien registró su NetworkCallback. */
    fun vuelveLaSenal() {
        conInternet(true)
        red.networkCallbacks.forEach { it.onAvailable(conectividad.activeNetwork!!) }
    }

    /** Jala la lista hacia abajo desde arriba, para actualizarla. */
    fun jalarParaActualizar() {
        app.onNode(hasScrollToNodeAction()).performScrollToIndex(0).performTouchInput { swipeDown() }
    }

    fun verEnLista(texto: String) = app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texto))

    fun pagosDe(prestamoId: Int) = servidor.lista("pagos").map { it.asJsonObject }
        .filter { it.get("prestamo_id").asInt == prestamoId }
}
