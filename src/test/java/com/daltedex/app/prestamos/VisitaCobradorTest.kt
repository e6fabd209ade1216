/*
 * Runs as the collector from the route screen. It opens a client's loan file, saves the device
 * location on the client, sends a notice to the office and logs a visit, checking the record each
 * action leaves on the server. The location comes from the shadowed location service: before login
 * the test grants the fine location permission, enables the GPS provider and sets a last known
 * fix.
 */
package com.daltedex.app.prestamos

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.daltedex.app.PruebaApp
import com.daltedex.stub.int
import com.daltedex.stub.num
import com.daltedex.stub.str
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** El cobrador, desde el expediente que abre en su ruta: anota una visita, avisa a la oficina y guarda la ubicación. */
class VisitaCobradorTest : PruebaApp() {

    @Test
    fun anotaVisitaAvisaALaOficinaYGuardaLaUbicacion() {
        // The permission is granted on the shadowed application before any screen asks for it.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gestor = contexto.getSystemService(LocationManager::class.java)
        shadowOf(gestor).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(gestor).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            // Both the wall-clock and elapsed times are set to now, so the fix carries a current
            // time.
            latitude = -12.05; longitude = -77.04; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        entrar("cobrador", "cobra123")
        esperarTexto("Hoy te toca cobrar")
        irATexto("Pedro Torres")
        tocar("Pedro Torres")
        esperarTexto("Préstamo N.°", substring = true)

        app.onNodeWithText("Guardar ubicación").performScrollTo().performClick()
        esperarTexto("Ubicacion guardada.")
        // The coordinates are stored on client 2, within a millionth of a degree.
        assertEquals(-12.05, servidor.porId("clientes", 2)!!.num("latitud"), 1e-6)
        assertEquals(-77.04, servidor.porId("clientes", 2)!!.num("longitud"), 1e-6)
        irATexto("Avisar a la oficina")
        tocar("Avisar a la oficina")
        // The reason is chosen in the sheet; it is stored as the type checked below.
        tocarEnHoja("El teléfono no contesta")
        escribirEn("Cuéntale que pasó", "No contesta hace 3 días")
        tocar("Enviar aviso")
        verAviso("Aviso enviado")
        val incidencia = servidor.lista("incidencias").last().asJsonObject
        // The chosen reason is stored as type telefono and the typed text as the description.
        assertEquals("telefono" to "No contesta hace 3 días", incidencia.str("tipo") to incidencia.str("descripcion"))

        irATexto("Anotar visita")
        tocar("Anotar visita")
        tocar("Resultado")
        tocar("Casa cerrada")
        escribir("Nota", "Volver el lunes")
        tocar("Guardar")
        verAviso("Anotado: Casa cerrada.")
        val visita = servidor.lista("visitas").last().asJsonObject
        // The visit is tied to loan 2 and to the logged-in collector, user 3.
        assertEquals(listOf(2, 3), listOf(visita.int("prestamo_id"), visita.int("usuario_id")))
        // The result Casa cerrada is stored as cerrado, and the note as typed.
        assertEquals("cerrado" to "Volver el lunes", visita.str("resultado") to visita.str("nota"))

    }
}
