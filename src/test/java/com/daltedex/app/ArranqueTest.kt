/*
 * Checks two start-up facts. With no session, the splash hands over to the login. Generated R ids
 * also resolve to resources of the expected type and name.
 */
package com.daltedex.app

import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

class ArranqueTest : PruebaApp() {

    @Test
    fun abreElSplashYSinSesionLlegaAlLogin() {
        // Stopping the Compose clock holds the splash still, so the check sees it before any timed
        // step runs.
        app.mainClock.autoAdvance = false
        app.waitForIdle()
        // El splash solo pinta el fondo mientras decide: el login aún no está.
        assertFalse(app.hay("Ingresar"))
        // Restarting the clock lets the splash decide and move on to the login.
        app.mainClock.autoAdvance = true
        esperarTexto("Ingresar")
        captura("login")
    }

    @Test
    fun losIdsDeRJavaSonRecursosDeSuTipo() {
        val res = app.activity.resources
        assertEquals("DalteDex", res.getString(R.string.app_name))
        // Each id is mapped back to its type and entry name, so an id pointing at the wrong
        // resource shows as a different pair.
        assertEquals("drawable/logo_daltedex", res.getResourceTypeName(R.drawable.logo_daltedex) + "/" + res.getResourceEntryName(R.drawable.logo_daltedex))
        assertEquals("mipmap/ic_launcher", res.getResourceTypeName(R.mipmap.ic_launcher) + "/" + res.getResourceEntryName(R.mipmap.ic_launcher))
        assertEquals("font/nunito_sans_700", res.getResourceTypeName(R.font.nunito_sans_700) + "/" + res.getResourceEntryName(R.font.nunito_sans_700))
        // A non-null result shows the rubik font actually loads, not just that its id exists.
        assertNotNull(ResourcesCompat.getFont(app.activity, R.font.rubik))
        assertEquals("style/Theme.DalteDex", res.getResourceTypeName(R.style.Theme_DalteDex) + "/" + res.getResourceEntryName(R.style.Theme_DalteDex))
        assertEquals("xml/file_paths", res.getResourceTypeName(R.xml.file_paths) + "/" + res.getResourceEntryName(R.xml.file_paths))
        assertEquals("color/ic_launcher_background", res.getResourceTypeName(R.color.ic_launcher_background) + "/" + res.getResourceEntryName(R.color.ic_launcher_background))
    }
}
