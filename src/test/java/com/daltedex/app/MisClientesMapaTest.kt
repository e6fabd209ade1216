/*
 * Covers the client list and the client map reached from the office panel: ordering and search,
 * saving the phone's location to a client, the schedule PDF, and map filters and contact actions.
 * Location and permission answers are faked through Robolectric shadows, which also report the
 * intents the activity starts. Counts are checked both in on-screen texts and in the Marker
 * overlays of the osmdroid MapView found in the view tree.
 */
package com.daltedex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.daltedex.stub.generarCuotas
import com.daltedex.stub.hoy
import com.daltedex.stub.num
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Mis clientes y el mapa de clientes, desde el panel de la oficina. */
class MisClientesMapaTest : PruebaApp() {

    /**
     * Fails with !! if no client has that id.
     */
    private fun cliente(id: Int) = servidor.porId("clientes", id)!!
    /**
     * Signs in as the office user, opens an entry from the sheet and waits for the screen's title.
     */
    private fun abrir(acceso: String, titulo: String) {
        entrar("admin", "admin123")
        esperarTexto("Mi dinero", substring = true)
        tocarEnHoja(acceso)
        esperarTexto(titulo)
    }

    private fun pinesDelMapa(): Int {
        // Searches the view tree depth-first for the first MapView. The !! below fails when no map
        // is shown.
        fun buscar(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { buscar(g.getChildAt(it)) } }
        // Markers with id yo are left out, so only client pins are counted.
        return buscar(app.activity.window.decorView)!!.overlays.count { it is Marker && it.id != "yo" }
    }

    private fun ubicarTelefono(lat: Double, lng: Double) {
        val gestor = contexto.getSystemService(LocationManager::class.java)
        shadowOf(gestor).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Sets a last known GPS fix with the current wall-clock time and elapsed-realtime stamps.
        shadowOf(gestor).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test
    fun misClientesSeListanBuscanOrdenanYAbrenSuPrestamo() {
        // Un segundo préstamo, con id distinto al del cliente, para ver que se abre el préstamo.
        servidor.lista("prestamos").add(JsonObject().apply {
            // Loan 9 belongs to client 7 on user 3. generarCuotas builds its installments before
            // the list opens.
            addProperty("id", 9); addProperty("empresa_id", 1); addProperty("cliente_id", 7); addProperty("cobrador_id", 3)
            addProperty("capital", 200); addProperty("tasa", 20); addProperty("modalidad", "diario"); addProperty("num_cuotas", 10)
            addProperty("fecha_inicio", hoy()); addProperty("estado", "activo"); addProperty("creado", hoy())
        }.also { servidor.generarCuotas(it) })
        abrir("Cartera de clientes", "Mis clientes")
        esperarTexto("8 clientes")
        assertTrue(arriba("Elena Rojas") < arriba("Jorge Salazar"))
        // Choosing Más atraso must change the relative order of the two compared rows.
        tocarEnHoja("Más atraso")
        // Waits for the list to settle before the positions are compared.
        app.waitForIdle()
        assertTrue(arriba("Pedro Torres") < arriba("Jorge Salazar"))
        escribir("Buscar por nombre o DNI", "elena")
        esperarTexto("1 cliente")
        tocar("Elena Rojas")
        // Tapping the client opens loan 9, shown as P-0009, and not a loan whose id matches the
        // client's.
        esperarTexto("Préstamo N.° P-0009", substring = true)
    }

    @Test
    fun guardarLaUbicacionDesdeDondeEstoyYVerloEnElMapa() {
        // The permission is granted up front, so the app does not need to ask for it.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ubicarTelefono(-12.0601, -77.0377)
        abrir("Cartera de clientes", "Mis clientes")
        escribir("Buscar por nombre o DNI", "jorge")
        esperarTexto("1 cliente")
        tocar("Guardar ubicación")
        esperarTexto("Ubicación guardada.")
        // Client 4 must store the faked fix to within 1e-6.
        assertEquals(-12.0601, cliente(4).num("latitud"), 1e-6)
        assertEquals(-77.0377, cliente(4).num("longitud"), 1e-6)
        app.onNodeWithContentDescription("Ver mapa").performClick()
        esperarTexto("7 ubicados")
        // Client 4 is the one without coordinates in the map test below, so six located clients
        // become seven here.
        assertEquals(7, pinesDelMapa())
    }

    @Test
    fun sinPermisoDeUbicacionSeAvisaYNoSeGuarda() {
        abrir("Cartera de clientes", "Mis clientes")
        escribir("Buscar por nombre o DNI", "jorge")
        esperarTexto("1 cliente")
        tocar("Guardar ubicación")
        app.waitForIdle()
        // Reads the activity's last permission request and answers it with a denial for each
        // permission asked.
        val pedido = shadowOf(app.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in pedido.requestedPermissions)
        app.runOnUiThread {
            app.activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        esperarTexto("Sin permiso de ubicacion.")
        // Latitude stays at 0.0, which shows nothing was saved.
        assertEquals(0.0, cliente(4).num("latitud"), 0.0)
    }

    @Test
    fun elCronogramaSeEscribeEnPdfYSeAbre() {
        abrir("Cartera de clientes", "Mis clientes")
        escribir("Buscar por nombre o DNI", "pedro")
        esperarTexto("1 cliente")
        tocar("Cronograma")
        var abrirPdf: Intent? = null
        // Polls until the activity starts an intent, letting the UI go idle between checks.
        app.waitUntil(10_000) { app.waitForIdle(); abrirPdf = shadowOf(app.activity).nextStartedActivity; abrirPdf != null }
        // The PDF must be written under documentos in the cache dir, with id 2 in its name.
        val archivo = File(contexto.cacheDir, "documentos/cronograma-2.pdf")
        assertEquals("%PDF", String(archivo.readBytes().copyOf(4)))
        assertEquals(Intent.ACTION_VIEW, abrirPdf!!.action)
        assertEquals("application/pdf", abrirPdf!!.type)
    }

    @Test
    fun elMapaFiltraEligeCobradorYLaFichaLlamaEscribeYGuia() {
        // Loan 6 is reassigned to user 2, so filtering by the collector lowers the count from 6
        // located to 4.
        servidor.porId("prestamos", 6)!!.addProperty("cobrador_id", 2)
        abrir("Mapa", "Mapa de clientes")
        esperarTexto("6 ubicados · 1 sin GPS")
        assertEquals(6, pinesDelMapa())
        tocar("Con atraso")
        esperarTexto("1 ubicados · 1 sin GPS")
        assertEquals(1, pinesDelMapa())
        tocar("Todos")
        esperarTexto("6 ubicados · 1 sin GPS")
        tocar("Todos los cobradores")
        // The name is picked inside the popup menu, not from another node with the same text.
        app.onNode(hasText("Carlos Ramos") and hasAnyAncestor(isPopup())).performClick()
        esperarTexto("4 ubicados · 1 sin GPS")
        assertEquals(4, pinesDelMapa())
        captura("mapa")

        app.onAllNodesWithText("Llamar").onFirst().performClick()
        // Llamar opens the dialer with tel: followed by the number.
        assertEquals("tel:987654321", siguienteIntent().let { assertEquals(Intent.ACTION_DIAL, it.action); it.dataString })
        app.onAllNodesWithText("WhatsApp").onFirst().performClick()
        // WhatsApp uses wa.me with country code 51 placed before the same number.
        assertEquals("https://wa.me/51987654321", siguienteIntent().dataString)
        app.onAllNodesWithText("Cómo llegar").onFirst().performClick()
        // Directions use google.navigation with the client's coordinates written to six decimals.
        assertTrue(siguienteIntent().dataString!!.startsWith("google.navigation:q=-12.046400,-77.042800"))
    }
}
