/*
 * Tests the platform panel as the superadmin signed in through the login screen, covering
 * companies, plans, billing, audit, brand, app versions and impersonation. Helpers wrap Compose
 * test actions: ver scrolls lazy lists to a text, pulsar and pulsarEn tap a node once no
 * live-region notice is shown, elegir picks from dropdowns, and esperar polls the test server's
 * state. Assertions read JSON objects taken from servidor, and several read the same object again
 * after UI actions, so they see the server's updates to it. On failure a rule saves a screenshot
 * and prints cached documents, started intents and pending notices.
 */
package com.daltedex.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.daltedex.app.session.SessionManager
import com.daltedex.stub.hoyMas
import com.daltedex.stub.int
import com.daltedex.stub.num
import com.daltedex.stub.str
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf
import java.io.File

/** El panel de la plataforma, entrando como superadmin desde el login. */
class SuperadminTest : PruebaApp() {

    /** Si una prueba falla, deja la pantalla en target/capturas/fallo_<prueba>.png. */
    @get:Rule(order = 1)
    val alFallar = object : TestWatcher() {
        // The screenshot is wrapped in runCatching so a failing capture does not hide the
        // diagnostics below.
        override fun failed(e: Throwable?, d: Description) { runCatching { captura("fallo_" + d.methodName) }
            println("DIAG archivos " + File(contexto.cacheDir, "documentos").listFiles()?.map { it.name + ":" + it.length() })
            // generateSequence keeps pulling started activities until the shadow returns null, so
            // this empties the queue while printing it.
            println("DIAG intents " + generateSequence { shadowOf(contexto).nextStartedActivity }.toList())
            // Nodes with a LiveRegion property are the pending notices; their semantics
            // configuration is printed.
            println("DIAG avisos " + app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion)).fetchSemanticsNodes().map { it.config })
        }
    }

    /** Lleva la lista de la pantalla hasta el texto (lo que no se ve no está compuesto). */
    private fun ver(texto: String, substring: Boolean = false) = app.waitUntil(20_000) {
        // Finds the single node with a scroll-to-index action, a lazy list, and scrolls it to the
        // matching item; failures are swallowed and retried until 20 seconds pass, because unseen
        // items are not composed yet.
        runCatching { app.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(texto, substring)) }.isSuccess
    }

    /**
     * Toca el último nodo con ese texto (el del diálogo, si hay uno abierto), llevándolo a la vista
     * y esperando a que el aviso (snackbar) no lo tape.
     */
    private fun pulsar(texto: String) = pulsar(app.onAllNodesWithText(texto).onLast())

    private fun pulsar(nodo: SemanticsNodeInteraction) {
        // Waits until no live-region node exists, so a notice cannot cover the target when it is
        // tapped.
        app.waitUntil(10_000) { app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion)).fetchSemanticsNodes().isEmpty() }
        // Scrolling fails for nodes outside a scrollable container; that failure is ignored and
        // the click still happens.
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
    }

    /**
     * Toca el botón [texto] de la tarjeta del plan [clave], titulada [titulo] (el primero debajo del
     * título): otras tarjetas tienen uno igual. La lista se lleva hasta la tarjeta, que queda arriba y entera.
     */
    private fun pulsarEn(clave: String, titulo: String, texto: String) {
        // Scrolls the list to the item whose key is clave, retrying up to 20 seconds until the
        // list accepts it.
        app.waitUntil(20_000) { runCatching { app.onNode(hasScrollToKeyAction()).performScrollToKey(clave) }.isSuccess }
        val arriba = app.onNodeWithText(titulo).fetchSemanticsNode().boundsInRoot.top
        // Picks the matching node with the smallest top that is still below the title. Example:
        // title top 100 and buttons at 40, 300 and 900 gives the one at 300.
        val id = app.onAllNodesWithText(texto).fetchSemanticsNodes().filter { it.boundsInRoot.top > arriba }.minBy { it.boundsInRoot.top }.id
        // The chosen node is matched by semantics id, because its text is shared with other cards.
        pulsar(app.onNode(SemanticsMatcher("nodo $id") { it.id == id }))
    }

    private fun tocarIcono(descripcion: String) {
        // Waits for the icon to be composed, then taps the first node with that description.
        app.waitUntil(10_000) { app.onAllNodesWithContentDescription(descripcion).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodesWithContentDescription(descripcion).onFirst().performClick()
    }

    /** Cambia el último interruptor o casilla de la pantalla (el del diálogo, si hay uno). */
    private fun marcar() {
        // The last toggleable node in the tree is the dialog's when one is open; the scroll may
        // fail outside scrollable content and is ignored.
        val nodo = app.onAllNodes(isToggleable()).onLast()
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
    }

    /**
     * Replaces the text of the last node carrying that label, so a dialog's field wins over one
     * behind it.
     */
    private fun reemplazar(etiqueta: String, valor: String) = app.onAllNodesWithText(etiqueta).onLast().performTextReplacement(valor)

    /** Abre el desplegable de la etiqueta y elige la opción que empieza así. */
    private fun elegir(etiqueta: String, opcion: String) {
        // Counts the matches before opening, so the wait below knows when the menu's own entries
        // have appeared.
        val antes = app.onAllNodes(hasText(opcion, substring = true)).fetchSemanticsNodes().size
        pulsar(etiqueta)
        app.waitUntil(10_000) { app.onAllNodes(hasText(opcion, substring = true)).fetchSemanticsNodes().size > antes }
        // The newest match, the menu entry, is tapped.
        app.onAllNodes(hasText(opcion, substring = true)).onLast().performClick()
    }

    /** Espera una condición del servidor o de los archivos, dejando correr a la app mientras tanto. */
    private fun esperar(condicion: () -> Boolean) = app.waitUntil(30_000) { app.waitForIdle(); synchronized(servidor) { condicion() } }

    /**
     * Rows of a server table as JSON objects.
     */
    private fun objetos(nombre: String) = servidor.lista(nombre).map { it.asJsonObject }

    /** Si la app pidió abrir (ACTION_VIEW) o compartir (ACTION_CHOOSER) un archivo. */
    private fun abrioArchivo(accion: String) =
        (generateSequence { shadowOf(contexto).nextStartedActivity } + generateSequence { shadowOf(app.activity).nextStartedActivity })
            .any { it.action == accion }

    /**
     * Signs in as the superadmin and waits for the platform panel.
     */
    private fun alPanel() {
        entrar("super", "super123")
        esperarTexto("Plataforma")
    }

    /**
     * From the panel, scrolls to the company, opens it and waits for its detail card.
     */
    private fun aLaEmpresa(nombre: String) {
        alPanel()
        ver(nombre)
        tocar(nombre)
        esperarTexto("Entrar a la empresa")
    }

    @Test
    fun panelConEmpresasPorSituacionYSalida() {
        alPanel()
        ver("Empresas por situación")
        // Only one company is due soon, and after the filter it must be Créditos Andinos while
        // Inversiones Sol is hidden.
        ver("Por vencer (1)")
        tocar("Por vencer (1)")
        ver("Créditos Andinos")
        assertFalse(app.hay("Inversiones Sol"))
        captura("sa_panel")
        tocarIcono("Cerrar sesión")
        esperarTexto("Ingresar")
        // Signing out leaves an empty stored token.
        assertEquals("", SessionManager(contexto).token)
    }

    @Test
    fun crearEmpresaConPlanYAdministradorAbreSuFicha() {
        alPanel()
        ver("Nueva empresa")
        tocar("Nueva empresa")
        esperarTexto("Nombre de la empresa")
        escribir("Nombre de la empresa", "Préstamos Rápidos")
        elegir("Plan", "Pro ·")
        escribir("Nombre completo", "Mario Díaz")
        escribir("Usuario para entrar", "mario")
        escribir("Contraseña", "mario123")
        pulsar("Crear empresa")
        esperarTexto("Entrar a la empresa")
        ver("Mario Díaz")
        // The new company is appended last; its plan key is pro and it expires 30 days from today.
        val e = objetos("empresas").last()
        assertEquals("Préstamos Rápidos", e.str("nombre"))
        assertEquals("pro", e.str("plan"))
        assertEquals(hoyMas(30), e.str("vence"))
        val admin = objetos("usuarios").first { it.str("usuario") == "mario" }
        // The administrator created with it belongs to the new company and has the admin role.
        assertEquals(e.int("id"), admin.int("empresa_id"))
        assertEquals("admin", admin.str("rol"))
    }

    @Test
    fun fichaEditarRenovarSuspenderClaveYRespaldo() {
        aLaEmpresa("Créditos Andinos")
        // Company id 2 is read once; the assertions below read it again after each action, so they
        // depend on the server updating this object in place.
        val empresa = servidor.porId("empresas", 2)!!
        // Editar nombre, plan y vencimiento
        pulsar("Editar")
        reemplazar("Nombre de la empresa", "Créditos Andinos del Sur")
        elegir("Plan", "Pro ·")
        reemplazar("Vence (aaaa-mm-dd)", hoyMas(60))
        pulsar("Guardar")
        esperarTexto("Empresa actualizada.")
        assertEquals(hoyMas(60), empresa.str("vence"))
        assertEquals("Créditos Andinos del Sur", empresa.str("nombre"))
        assertEquals("pro", empresa.str("plan"))
        esperarTexto("Créditos Andinos del Sur")
        // Renovar cobrando: el monto es el precio del plan y se abre el comprobante
        val pagos = servidor.lista("pagos_suscripcion").size()
        pulsar("Renovar")
        // The renewal dialog proposes 79.00, the Pro plan price.
        esperarTexto("79.00")
        pulsar("Guardar")
        // Worked example: the due date was set to today plus 60, and a renewal adds 30 days,
        // giving today plus 90.
        esperarTexto("Suscripción renovada hasta ${hoyMas(90)}.")
        val pago = objetos("pagos_suscripcion").last()
        assertEquals(pagos + 1, servidor.lista("pagos_suscripcion").size())
        assertEquals(79.0, pago.num("monto"), 0.001)
        assertEquals(2, pago.int("empresa_id"))
        // The receipt counts as opened once a VIEW intent was started.
        esperar { abrioArchivo(Intent.ACTION_VIEW) }
        // Renovar sin cobro
        pulsar("Renovar")
        esperarTexto("Sin cobro (cortesía)")
        marcar()
        pulsar("Guardar")
        // A courtesy renewal adds another 30 days to reach today plus 120 but records no payment,
        // so the payment count stays at pagos + 1.
        esperarTexto("Suscripción renovada hasta ${hoyMas(120)}.")
        assertEquals(pagos + 1, servidor.lista("pagos_suscripcion").size())
        // Suspender y reactivar
        pulsar("Suspender")
        // The first tap hits the card button, the second the confirm button in the dialog, which
        // is the last node with that text.
        pulsar("Suspender")
        esperarTexto("Empresa suspendida.")
        assertEquals("suspendida", empresa.str("estado"))
        ver("Reactivar")
        pulsar("Reactivar")
        pulsar("Reactivar")
        esperarTexto("Empresa reactivada.")
        assertEquals("activa", empresa.str("estado"))
        // Restablecer la clave de un usuario
        ver("luz · cobrador")
        // Takes the second node labelled Clave; the password checked afterwards belongs to user id
        // 41.
        app.onAllNodesWithText("Clave")[1].performClick()
        escribir("Nueva contraseña", "luz4567")
        pulsar("Restablecer")
        esperarTexto("Clave de luz restablecida.")
        assertEquals("luz4567", servidor.porId("usuarios", 41)!!.str("clave"))
        // Respaldo en Excel
        ver("Respaldo Excel")
        pulsar("Respaldo Excel")
        // The backup is written to the documents cache as respaldo-empresa-<id>-<today>.xlsx.
        val respaldo = File(contexto.cacheDir, "documentos/respaldo-empresa-2-${hoyMas(0)}.xlsx")
        esperar { respaldo.exists() && abrioArchivo(Intent.ACTION_VIEW) }
        assertTrue(respaldo.length() > 0)
        captura("sa_empresa")
    }

    @Test
    fun empresaSuspendidaNoDejaEntrarASuAdministrador() {
        aLaEmpresa("Créditos Andinos")
        pulsar("Suspender")
        pulsar("Suspender")
        // The state is polled because the request completes asynchronously.
        esperar { servidor.porId("empresas", 2)!!.str("estado") == "suspendida" }
        tocarIcono("Volver")
        esperarTexto("Plataforma")
        tocarIcono("Cerrar sesión")
        entrar("andinos", "andinos123")
        esperarTexto("La empresa Créditos Andinos está suspendida. Comunícate con soporte.")
        // A suspended company's admin is refused at login and no token is stored.
        assertEquals("", SessionManager(contexto).token)
    }

    @Test
    fun entrarAUnaEmpresaComoSuAdministradorYVolver() {
        alPanel()
        val sesion = SessionManager(contexto)
        // Entra a Inversiones Sol; al volver, la entrada queda terminada en el servidor (volver.php).
        fun entrarASol() {
            ver("Inversiones Sol")
            tocar("Inversiones Sol")
            esperarTexto("Entrar a la empresa")
            pulsar("Entrar a la empresa")
            // Entering needs the detail button, then the confirm button in the dialog.
            pulsar("Entrar")
            esperarTexto("Estás dentro de Inversiones Sol como Ana Quispe")
            esperarTexto("Hola, Ana Quispe")
            assertEquals("admin", sesion.rol)
            assertEquals(1, sesion.empresaId)
        }
        fun enElPanel() {
            esperarTexto("Plataforma")
            assertFalse(app.hay("Estás dentro de Inversiones Sol como Ana Quispe"))
            assertEquals("superadmin", sesion.rol)
            // Back in the panel, no impersonation record may remain active on the server.
            esperar { objetos("suplantaciones").none { it.get("activa").asBoolean } }
        }
        entrarASol()
        captura("sa_dentro")
        // Ending impersonation from the banner returns to the panel.
        tocar("Terminar")
        enElPanel()
        // Cerrar sesión dentro de la empresa también vuelve al panel
        entrarASol()
        tocarIcono("Cerrar sesión")
        pulsar("Salir")
        enElPanel()
        // Una entrada vencida vuelve sola al panel
        synchronized(servidor) { servidor.estado.getAsJsonObject("plataforma").addProperty("minutos_suplantacion", 1) }
        entrarASol()
        // One minute is 60,000 ms, so moving the clock 61,000 ms lets the entry expire and the app
        // return to the panel by itself.
        app.mainClock.advanceTimeBy(61_000)
        enElPanel()
    }

    @Test
    fun facturacionRegistrarAnularComprobanteYFiltros() {
        alPanel()
        ver("Facturación")
        tocar("Facturación")
        tocarIcono("Registrar pago")
        esperarTexto("Empresa")
        elegir("Empresa", "Inversiones Sol")
        // With Sin extender the payment records 0 days and the company's due date stays as read
        // before saving.
        elegir("Días", "Sin extender")
        escribir("N.° de operación", "OP7788")
        val vence = servidor.porId("empresas", 1)!!.str("vence")
        pulsar("Guardar")
        // The receipt number is the next one in the server's billing sequence.
        esperarTexto("Pago B001-000009 registrado.")
        val pago = objetos("pagos_suscripcion").last()
        assertEquals("OP7788", pago.str("referencia"))
        assertEquals(79.0, pago.num("monto"), 0.001)
        assertEquals(0, pago.int("dias"))
        assertEquals(vence, servidor.porId("empresas", 1)!!.str("vence"))
        esperar { abrioArchivo(Intent.ACTION_VIEW) }
        // Compartir su comprobante y anularlo
        ver("Op. OP7788", substring = true)
        // Downloading a receipt shares it through a chooser intent, not a VIEW intent.
        app.onAllNodesWithContentDescription("Descargar comprobante").onFirst().performClick()
        esperar { abrioArchivo(Intent.ACTION_CHOOSER) }
        app.onAllNodesWithContentDescription("Anular").onFirst().performClick()
        escribir("Motivo de la anulación", "Monto equivocado")
        pulsar("Anular")
        esperarTexto("Pago B001-000009 anulado.")
        // The payment object read above is checked again after the void, so it must be marked
        // voided with the typed reason.
        assertTrue(pago.get("anulado").asBoolean)
        assertEquals("Monto equivocado", pago.str("anulado_motivo"))
        // Filtrar por empresa, con los anulados
        tocarIcono("Filtrar")
        elegir("Empresa", "Créditos Andinos")
        // The checkbox makes the filter include voided payments.
        marcar()
        pulsar("Filtrar")
        ver("3 pagos · S/ 147.00")
        ver("Quitar filtros")
        pulsar("Quitar filtros")
        // Without filters the list again shows every payment.
        ver("8 pagos", substring = true)
    }

    @Test
    fun auditoriaConBusquedaFiltrosYPaginas() {
        alPanel()
        ver("Auditoría")
        tocar("Auditoría")
        // The audit screen opens with the first page of 12 records, none of them from today.
        esperarTexto("12 registros · 0 hoy")
        ver("Ver más")
        pulsar("Ver más")
        ver("pago: B001-000005 S/ 99.00")
        ver("Texto a buscar")
        escribir("Texto a buscar", "Condori")
        pulsar("Buscar")
        // Searching by name narrows the log to two records.
        esperarTexto("2 registros · 0 hoy")
        pulsar("Quitar filtros")
        tocarIcono("Filtrar")
        elegir("Acción", "registrar pago")
        pulsar("Filtrar")
        esperarTexto("4 registros · 0 hoy")
        // The action filter leaves 4 records, and no further page is offered.
        assertFalse(app.hay("Ver más"))
    }

    @Test
    fun planesCrearEditarQuitarPromocionYEliminar() {
        alPanel()
        ver("Planes")
        tocar("Planes")
        tocarIcono("Nuevo plan")
        escribir("Clave (sin espacios)", "plus")
        escribir("Nombre", "Plus")
        escribir("Precio al mes (S/)", "149")
        escribir("Precio de promoción (S/)", "129")
        escribir("Texto de la promoción", "Oferta de verano")
        escribir("Máximo de cobradores", "10")
        reemplazar("Orden", "9")
        pulsar("Guardar")
        esperarTexto("Plan Plus guardado.")
        // The new plan stores the promo price and the collector limit as typed.
        val plan = objetos("planes").first { it.str("clave") == "plus" }
        assertEquals(129.0, plan.num("precio_promo"), 0.001)
        assertEquals(10, plan.int("max_cobradores"))
        // pulsarEn is needed because every plan card has its own Editar, Quitar promoción and
        // Eliminar buttons.
        pulsarEn("plus", "Plus", "Editar")
        reemplazar("Precio al mes (S/)", "159")
        pulsar("Guardar")
        // The server object is polled until the new monthly price arrives.
        esperar { plan.num("precio") == 159.0 }
        esperarTexto("Plan Plus guardado.")
        pulsarEn("plus", "Plus", "Quitar promoción")
        esperarTexto("Promoción quitada.")
        // Removing the promotion clears precio_promo on the server.
        assertNull(plan.str("precio_promo"))
        pulsarEn("plus", "Plus", "Eliminar")
        pulsar("Eliminar")
        esperarTexto("Plan Plus eliminado.")
        assertTrue(objetos("planes").none { it.str("clave") == "plus" })
        // Un plan que usan empresas no se elimina
        pulsarEn("basico", "Básico", "Eliminar")
        pulsar("Eliminar")
        // A plan still used by a company is kept, and the server's message names how many use it.
        esperarTexto("No se puede eliminar: 1 empresa(s) usan el plan Básico.")
    }

    @Test
    fun marcaConTextosYLogos() {
        alPanel()
        ver("Marca")
        tocar("Marca")
        esperarTexto("Nombre de la marca")
        reemplazar("Nombre de la marca", "CrediRed")
        reemplazar("Lema", "Cobra sin papeles")
        tocar("Cambiar logo")
        // The file picker answers with these bytes as logo.png.
        responderSelector("logo.png", byteArrayOf(1, 2, 3, 4))
        pulsar("Guardar marca")
        val marca: JsonObject = servidor.estado.getAsJsonObject("marca")
        esperarTexto("Marca guardada.")
        // The server stores the logo under its own path prefix and keeps the typed name and
        // slogan.
        assertTrue(marca.str("marca_logo")!!.startsWith("archivos/marca/logo-"))
        assertEquals("CrediRed", marca.str("marca_nombre"))
        assertEquals("Cobra sin papeles", marca.str("marca_lema"))
        assertEquals("", marca.str("marca_logo_claro"))
        // Al volver a abrirla, la marca muestra lo guardado
        tocarIcono("Volver")
        ver("Marca")
        tocar("Marca")
        esperarTexto("CrediRed")
        esperarTexto("Cobra sin papeles")
        // Reopening shows the saved texts and a node described as Logo.
        assertTrue(app.onAllNodesWithContentDescription("Logo").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun publicarVersionConApkYEditarla() {
        alPanel()
        ver("Versiones")
        tocar("Versiones")
        esperarTexto("Elegir APK")
        tocar("Elegir APK")
        // A 200,000-byte payload, so the stored size can be compared with it.
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        responderSelector("daltedex.apk", apk)
        esperarTexto("app.apk", substring = true)
        escribir("Novedades (una por línea)", "Recibos más claros\nArreglo del mapa")
        // The toggle marks the version as mandatory.
        marcar()
        pulsar("Publicar")
        esperarTexto("publicada.", substring = true)
        val v = objetos("app_versiones").maxBy { it.int("version_code") }
        assertEquals(apk.size, v.int("tamano"))
        assertTrue(v.get("obligatoria").asBoolean)
        // Each line of the notes becomes one entry in the version's notes array.
        assertEquals(listOf("Recibos más claros", "Arreglo del mapa"), v.getAsJsonArray("notas").map { it.asString })
        // Editar la versión publicada
        ver("Editar notas u obligatoriedad")
        pulsar("Editar notas u obligatoriedad")
        reemplazar("Novedades (una por línea)", "Recibos más claros")
        // Toggling again clears the mandatory flag, and one line leaves a single note.
        marcar()
        pulsar("Guardar")
        esperarTexto("Versión ${v.str("version_name")} actualizada.")
        assertFalse(v.get("obligatoria").asBoolean)
        assertEquals(1, v.getAsJsonArray("notas").size())
    }

    @Test
    fun cambiarMiClave() {
        alPanel()
        tocarIcono("Cambiar mi contraseña")
        escribir("Contraseña actual", "otra")
        escribir("Nueva contraseña", "nueva456")
        escribir("Repite la nueva contraseña", "nueva456")
        pulsar("Cambiar")
        // A wrong current password is rejected and the dialog stays open for a new try.
        esperarTexto("Tu contraseña actual no es correcta.")
        reemplazar("Contraseña actual", "super123")
        pulsar("Cambiar")
        esperarTexto("Tu contraseña quedó cambiada.")
        assertEquals("nueva456", servidor.porId("usuarios", 1)!!.str("clave"))
        tocarIcono("Cerrar sesión")
        entrar("super", "nueva456")
        esperarTexto("Plataforma")
        // After the change no user keeps the old password, and the new one signs in.
        assertNull(objetos("usuarios").firstOrNull { it.str("clave") == "super123" })
    }
}
