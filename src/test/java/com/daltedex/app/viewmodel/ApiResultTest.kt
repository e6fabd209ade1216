/*
 * Checks the messages users see: aUiState must turn a Retrofit Response carrying an ApiEnvelope
 * into UiState.Ok or UiState.Error by HTTP status and envelope contents, and mensajeAmigable must
 * word a network IOException.
 */
package com.daltedex.app.viewmodel

import com.daltedex.app.models.ApiEnvelope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response
import java.io.IOException

/** Cómo una respuesta del backend se vuelve UiState y el mensaje que ve el usuario. */
class ApiResultTest {

    /**
     * Builds a non-2xx response with the given status and raw body, so aUiState can be fed error
     * bodies that are JSON, HTML, empty or carry a null message.
     */
    private fun falla(codigo: Int, cuerpo: String): Response<ApiEnvelope<String>> =
        Response.error(codigo, cuerpo.toResponseBody("application/json".toMediaType()))

    @Test
    fun unaRespuestaCorrectaDaSusDatos() {
        assertEquals(UiState.Ok("x"), aUiState(Response.success(ApiEnvelope(true, null, "x"))))
        // A successful envelope without data still becomes an error, with a fixed text.
        assertEquals(UiState.Error("El servidor no devolvió datos."), aUiState(Response.success(ApiEnvelope<String>(true, null, null))))
    }

    @Test
    fun unDosCientosConSuccessFalseEsErrorConSuMensaje() {
        assertEquals(UiState.Error("Caja cerrada"), aUiState(Response.success(ApiEnvelope<String>(false, "Caja cerrada", null))))
        assertEquals(UiState.Error("No se pudo completar la operación."), aUiState(Response.success(ApiEnvelope<String>(false, null, null))))
    }

    @Test
    fun unCuatroCientosUnoPideVolverAEntrarAunqueElServidorDigaOtraCosa() {
        // A 401 ignores the body's own message and always asks the user to sign in again.
        assertEquals(UiState.Error("Tu sesión expiró. Vuelve a iniciar sesión."), aUiState(falla(401, """{"success":false,"message":"Token inválido"}""")))
    }

    @Test
    fun unCuatroCientosTresMuestraElMotivoDelServidorOUnoPropio() {
        // The body's message has spaces around it and the expected text has none, so the server's
        // reason must be trimmed.
        assertEquals(UiState.Error("Solo el administrador"), aUiState(falla(403, """{"success":false,"message":" Solo el administrador "}""")))
        // A body that is not JSON, or a JSON body whose message is null, falls back to the fixed
        // permission text.
        assertEquals(UiState.Error("No tienes permiso para hacer esto."), aUiState(falla(403, "<html>Forbidden</html>")))
        assertEquals(UiState.Error("No tienes permiso para hacer esto."), aUiState(falla(403, """{"success":false,"message":null}""")))
    }

    @Test
    fun otroErrorHttpMuestraElMotivoOElCodigo() {
        assertEquals(UiState.Error("Monto inválido"), aUiState(falla(422, """{"message":"Monto inválido"}""")))
        // With an empty body the message falls back to one that embeds the status code.
        assertEquals(UiState.Error("Error del servidor (500)."), aUiState(falla(500, "")))
    }

    @Test
    fun unErrorDeRedDaSuTextoOElGenerico() {
        assertEquals("timeout", mensajeAmigable(IOException("timeout")))
        // An IOException with no message gets the generic connection text; one with a message
        // shows that message as is.
        assertEquals("Error de conexión. Revisa tu internet.", mensajeAmigable(IOException()))
    }
}
