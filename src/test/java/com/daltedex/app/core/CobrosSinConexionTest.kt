package com.daltedex.app.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.daltedex.app.ReglaServidor
import com.daltedex.app.models.LoginRequest
import com.daltedex.app.models.Usuario
import com.daltedex.app.network.RetrofitClient
import com.daltedex.app.session.SessionManager
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import com.daltedex.stub.pagosDe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** La cola de cobros sin conexión: qué se envía, qué queda en cola, qué se rechaza, y de quién. */
@RunWith(RobolectricTestRunner::class)
class CobrosSinConexionTest {
    /**
     * Supplies the server whose lists (prestamos, cuotas, pagos) the tests fill and inspect
     * directly; its url is also the address sincronizar is pointed back to in the network test.
     */
    @get:Rule val regla = ReglaServidor()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, not a stored value: each read takes the queue's current contents, so assertions
     * see what guardar, descartar and sincronizar left.
     */
    private val cola get() = CobrosSinConexion.todos.value
    /**
     * Id of the loan created in preparar; cuota and cobro both read it, so preparar must run
     * before either of them.
     */
    private var prestamo = 0
    private lateinit var cobrador: Usuario

    /** Entra como el cobrador (id 3, empresa 1) y le da un préstamo de dos cuotas de 100. */
    @Before
    fun preparar() {
        vaciar()
        // Real login through the API client; the !! calls make setup fail at once if the server
        // refuses the credentials or returns no data.
        val d = runBlocking { RetrofitClient.getApi(ctx).login(LoginRequest("cobrador", "cobra123")) }.body()!!.data!!
        cobrador = d.usuario
        // Saving the token makes later API calls such as sincronizar run as this collector, and
        // delUsuario reads this session's user and company.
        SessionManager(ctx).saveSession(d.token, cobrador)
        val s = regla.servidor
        prestamo = s.nuevoId("prestamos")
        // The loan belongs to company 1 and collector 3, the same as the logged-in user, so
        // payments on it are accepted.
        s.lista("prestamos").add(JsonObject().apply { addProperty("id", prestamo); addProperty("empresa_id", 1); addProperty("cobrador_id", 3) })
        // Two installments of 100 give a balance of 200. In the sync test a (50) fits, leaving
        // 150, so b (999) is rejected and c (30) still fits.
        for (n in 1..2) s.lista("cuotas").add(cuota(n, 100.0))
    }

    /** La cola es de todo el proceso: no se deja nada para otras pruebas. */
    @After
    fun vaciar() = cola.forEach { CobrosSinConexion.descartar(ctx, it.uid) }

    /**
     * Builds a pending installment numbered n with nothing paid, attached to the current loan and
     * given a fresh id from the server.
     */
    private fun cuota(n: Int, monto: Double) = JsonObject().apply {
        addProperty("id", regla.servidor.nuevoId("cuotas")); addProperty("prestamo_id", prestamo); addProperty("numero", n)
        addProperty("fecha_vencimiento", "2024-03-0$n"); addProperty("monto", monto); addProperty("monto_pagado", 0.0); addProperty("estado", "pendiente")
    }

    /**
     * The defaults give a record of the logged-in collector (user 3, company 1) with no error;
     * passing an error text makes it an already rejected record.
     */
    private fun cobro(uid: String, monto: Double, usuario: Int = 3, empresa: Int = 1, error: String? = null) =
        CobroPendiente(uid, usuario, empresa, prestamo, "Rosa Pérez", monto, "efectivo", null, "2024-03-01 09:15", error)

    @Test
    fun soloCuentanLosCobrosDelUsuarioYLosRechazadosNoSumanPendiente() {
        val propios = listOf(cobro("a", 50.0), cobro("b", 20.0, error = "Caja cerrada"))
        val lista = propios + cobro("c", 30.0, usuario = 4) + cobro("d", 40.0, empresa = 2)
        // delUsuario keeps only records whose user and company both match the session, so c (user
        // 4) and d (company 2) drop out.
        assertEquals(propios, CobrosSinConexion.delUsuario(lista, ctx))
        // montoPendiente does not filter by user: a, c and d count, 50 + 30 + 40 = 120, while b's
        // 20 is left out because it carries an error.
        assertEquals(120.0, CobrosSinConexion.montoPendiente(lista, prestamo), 0.0)
        // Records are summed per loan id, so a loan with no records gives 0.
        assertEquals(0.0, CobrosSinConexion.montoPendiente(lista, prestamo + 1), 0.0)
    }

    @Test
    fun guardarElMismoUidLoReemplazaAlFinal() {
        CobrosSinConexion.guardar(ctx, cobro("a", 50.0))
        CobrosSinConexion.guardar(ctx, cobro("b", 20.0))
        // Saving an existing uid drops the old record and appends the new one, so a moves behind b
        // and keeps only the newer 60.
        CobrosSinConexion.guardar(ctx, cobro("a", 60.0))
        assertEquals(listOf("b" to 20.0, "a" to 60.0), cola.map { it.uid to it.monto })
        // descartar removes by uid and leaves the rest in their order.
        CobrosSinConexion.descartar(ctx, "b")
        assertEquals(listOf("a"), cola.map { it.uid })
    }

    @Test
    fun alSincronizarSeAplicanLosPropiosYElRechazadoQuedaMarcadoSinReintentarse() {
        // d belongs to user 4, so the sync is expected to leave it in the queue untouched.
        listOf(cobro("a", 50.0), cobro("b", 999.0), cobro("c", 30.0), cobro("d", 10.0, usuario = 4))
            .forEach { CobrosSinConexion.guardar(ctx, it) }
        // The result is the number sent: a and c. After a only 150 remains, so the server rejects
        // b's 999.
        assertEquals(2, runBlocking { CobrosSinConexion.sincronizar(ctx) })
        // Sent records leave the queue; the rejected one stays with the server's message in error,
        // and the other user's record stays unmarked.
        assertEquals(listOf("b" to "El monto supera el saldo del préstamo.", "d" to null), cola.map { it.uid to it.error })
        val pagos = regla.servidor.pagosDe(prestamo)
        // Each server payment keeps the queued uid in cobro_uid, in queue order.
        assertEquals(listOf("a", "c"), pagos.map { it.get("cobro_uid").asString })
        // The payment date keeps only the date part of the queued date-time.
        assertEquals("2024-03-01", pagos[0].get("fecha").asString)
        // Aunque ahora alcanzaría el saldo, el rechazado solo se reintenta cuando se pide.
        regla.servidor.lista("cuotas").add(cuota(3, 1000.0))
        // A plain sync skips records already marked with an error, so nothing is sent.
        assertEquals(0, runBlocking { CobrosSinConexion.sincronizar(ctx) })
        // incluirRechazados retries b, which now fits, and leaves only the other user's d.
        assertEquals(1, runBlocking { CobrosSinConexion.sincronizar(ctx, incluirRechazados = true) })
        assertEquals(listOf("d"), cola.map { it.uid })
    }

    @Test
    fun sinRedOConSesionVencidaTodoQuedaEnColaSinMarcar() {
        // Both records start unmarked; the two failures below must not mark them.
        listOf(cobro("a", 50.0), cobro("b", 30.0)).forEach { CobrosSinConexion.guardar(ctx, it) }
        // Points the API at an address where the request cannot succeed; the expected result is 0
        // sent and no error stored.
        System.setProperty("daltedex.url_local", "http://127.0.0.1:1/PRESTAMOS/")
        assertEquals(0, runBlocking { CobrosSinConexion.sincronizar(ctx) })
        // Restores the server address before the second case, so that failure comes only from the
        // token.
        System.setProperty("daltedex.url_local", regla.servidor.url)
        // An unknown token is expected to leave the records unmarked too, unlike a rejection of
        // the payment itself.
        SessionManager(ctx).saveSession("tk-vencido", cobrador)
        assertEquals(0, runBlocking { CobrosSinConexion.sincronizar(ctx) })
        assertEquals(listOf("a" to null, "b" to null), cola.map { it.uid to it.error })
        // Neither attempt reached the server's payments list.
        assertEquals(0, regla.servidor.pagosDe(prestamo).size)
    }
}
