/*
 * Tests the update prompt against ActualizacionViewModel. antesDeAbrir publishes a version row
 * before the app opens, and which row each test gets depends on the TestName rule. Each test then
 * drives the dialog by its visible texts. The download test holds the server so progress stays at
 * zero, grants the install permission through Robolectric shadows and checks the intents the app
 * starts.
 */
package com.daltedex.app

import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.robolectric.Shadows.shadowOf
import java.io.File

/** El aviso de actualización al arrancar: cada prueba publica (o no) una versión antes de abrir la app. */
class ActualizacionTest : PruebaApp() {

    /**
     * Order -2 puts this rule outside rules of higher order, so methodName is already set when
     * antesDeAbrir reads it.
     */
    @get:Rule(order = -2)
    val prueba = TestName()

    override fun antesDeAbrir(regla: ReglaServidor) {
        // With no row published, the ViewModel's init finds no newer version and its state stays
        // Nada.
        if (prueba.methodName == "conLaVersionAlDiaNoHayAviso") return
        regla.servidor.lista("app_versiones").add(JsonObject().apply {
            // An offer needs version_code above the installed BuildConfig.VERSION_CODE, since init
            // compares versionCode > VERSION_CODE.
            addProperty("version_code", 22)
            addProperty("version_name", "2.2")
            addProperty("obligatoria", prueba.methodName == "unaVersionObligatoriaNoSeCierra")
            add("notas", JsonArray().apply { add("Recibos por WhatsApp"); add("Ruta más rápida") })
            addProperty("apk", "api/v1/app/apk.php?v=22")
            // Only this test writes a sha256 field, and it expects the digest check in bajar to
            // reject the download.
            if (prueba.methodName == "unApkQueNoCoincideTerminaEnError") addProperty("sha256", "0".repeat(64))
        })
    }

    private val apk get() = File(contexto.filesDir, "actualizacion.apk")

    @Test
    fun unaVersionNuevaSeOfreceYSePospone() {
        esperarTexto("Versión 2.2 · tienes la 2.1")
        assertTrue(app.hay("Actualización disponible") && app.hay("Recibos por WhatsApp") && app.hay("Ruta más rápida"))
        tocar("Más tarde")
        app.waitForIdle()
        assertFalse(app.hay("Actualización disponible"))
        esperarTexto("Ingresar")
    }

    @Test
    fun unaVersionObligatoriaNoSeCierra() {
        esperarTexto("Esta actualización es necesaria para seguir usando la app.")
        assertFalse(app.hay("Más tarde"))
        Espresso.pressBack()
        app.waitForIdle()
        assertTrue(app.hay("Actualización disponible"))
    }

    @Test
    fun descargaCompruebaEInstalaTrasDarElPermiso() {
        esperarTexto("Descargar actualización")
        // El servidor atiende una petición a la vez: mientras la prueba lo retiene, el diálogo
        // muestra el avance y no se puede cerrar.
        synchronized(servidor) {
            tocar("Descargar actualización")
            // descargar sets Descargando(v, 0f) before bajar starts, and with the server held no
            // bytes arrive, so the text stays at 0 %.
            esperarTexto("Descargando… 0 %")
            assertFalse(app.hay("Más tarde"))
        }
        // Sin permiso para instalar apps desconocidas: se pide el permiso.
        esperarTexto("Falta un permiso")
        // FaltaPermiso is set only after bajar returns without error, so the APK stays on disk at
        // this byte length.
        assertEquals(144_000L, apk.length())
        tocar("Dar permiso")
        val ajustes = shadowOf(contexto).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
        assertEquals("package:com.daltedex.app", ajustes.dataString)

        // Con el permiso dado, al volver a la app la instalación sigue sola.
        shadowOf(contexto.packageManager).setCanRequestPackageInstalls(true)
        // Going to STARTED and back to RESUMED acts out the return from settings, and alVolver
        // installs only when the state is FaltaPermiso and puedeInstalar is now true.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        esperarTexto("Lista para instalar")
        val instalar = shadowOf(contexto).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalar.action)
        assertEquals("application/vnd.android.package-archive", instalar.type)
        assertEquals("content://com.daltedex.app.fileprovider/files/actualizacion.apk", instalar.dataString)
        assertTrue(instalar.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun conLaVersionAlDiaNoHayAviso() {
        esperarTexto("Ingresar")
        // A wait that succeeded within 3 seconds would mean the prompt appeared, so the test
        // requires it to fail.
        assertFalse(runCatching { esperarTexto("Actualización disponible", ms = 3_000) }.isSuccess)
    }

    @Test
    fun unApkQueNoCoincideTerminaEnError() {
        esperarTexto("Descargar actualización")
        tocar("Descargar actualización")
        esperarTexto("No se pudo descargar")
        assertTrue(app.hay("no coincide", substring = true) && app.hay("Reintentar"))
        // descargar deletes archivo in its catch, so a rejected APK does not remain.
        assertFalse(apk.exists())
    }
}
