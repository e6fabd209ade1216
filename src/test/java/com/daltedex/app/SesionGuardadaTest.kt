package com.daltedex.app

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.daltedex.app.models.Usuario
import com.daltedex.app.session.SessionManager
import com.daltedex.app.viewmodel.SplashViewModel
import com.daltedex.stub.usuarioJson
import com.google.gson.Gson
import com.google.gson.JsonArray
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * La app se abre con la sesión de admin guardada; en el servidor sus permisos ya cambiaron. Los
 * efectos van en un StandardTestDispatcher: el splash navega tras llamar a yo.php dentro de su
 * LaunchedEffect, y con el Unconfined por defecto eso seguiría en el hilo de OkHttp, no en el principal.
 */
class SesionGuardadaTest : PruebaApp(StandardTestDispatcher()) {

    override fun antesDeAbrir(regla: ReglaServidor) {
        val ana = regla.servidor.porId("usuarios", 2)!!
        val usuario = Gson().fromJson(regla.servidor.usuarioJson(ana), Usuario::class.java)
        SessionManager(contexto).saveSession(regla.servidor.nuevoToken(2), usuario)
        ana.add("permisos", JsonArray().apply { add("clientes.ver"); add("caja.ver") })
    }

    @Test
    fun alAbrirRefrescaLosPermisosYDaLaBienvenida() {
        enLaBienvenida("Ana Quispe")
        assertEquals(listOf("clientes.ver", "caja.ver"), SessionManager(contexto).getPermisos())
    }

    @Test
    fun alSalirSeBorraLaSesionYLaAppVuelveAPedirEntrar() {
        enLaBienvenida("Ana Quispe")
        ViewModelProvider(app.activity)[SplashViewModel::class.java].logout()
        assertFalse(SessionManager(contexto).isLogged())
        app.activityRule.scenario.close()
        app.mainClock.autoAdvance = true
        ActivityScenario.launch(MainActivity::class.java).use { esperarTexto("Ingresar") }
    }
}

/** La sesión guardada de la administradora; antes de abrir la app, el superadmin suspende su empresa. */
class SesionSuspendidaTest : PruebaApp(StandardTestDispatcher()) {

    override fun antesDeAbrir(regla: ReglaServidor) {
        val ana = regla.servidor.porId("usuarios", 2)!!
        SessionManager(contexto).saveSession(regla.servidor.nuevoToken(2), Gson().fromJson(regla.servidor.usuarioJson(ana), Usuario::class.java))
        val pedido = Request.Builder().url(regla.servidor.url + "api/v1/superadmin/empresa_estado.php")
            .header("Authorization", "Bearer ${regla.servidor.nuevoToken(1)}")
            .post("""{"id": 1, "estado": "suspendida"}""".toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(pedido).execute().use { assertTrue(it.body!!.string().contains("Empresa suspendida.")) }
    }

    @Test
    fun alAbrirMuestraLaSuspensionEnLugarDeSusDatos() {
        enLaBienvenida("Ana Quispe")
        app.mainClock.autoAdvance = true
        esperarTexto("La empresa Inversiones Sol está suspendida. Comunícate con soporte.", ms = 20_000)
        assertFalse(app.hay("Mi dinero", substring = true))
    }
}
