/*
 * STAND-IN for Google's sign-in service (beside the backend stand-in, see ServidorPrueba.kt). On
 * API 34+ androidx.credentials' CredentialManager hands the request to the framework
 * android.credentials.CredentialManager (Context.CREDENTIAL_SERVICE); this Robolectric shadow of it
 * answers with a Google ID-token credential for the seed account (cuentas_google) whose e-mail the
 * test names in the system property "google.cuenta", or with "no credential" when none is named.
 * The ID token is JWT-shaped; its payload carries the account and aud = the client id the app asked
 * for. Tests apply it with @Config(shadows = [GoogleDePrueba::class]).
 */
package com.daltedex.stub

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.gson.JsonParser
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.Base64
import java.util.concurrent.Executor

@Implements(CredentialManager::class, minSdk = 34)
class GoogleDePrueba {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancelar: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val cuenta = JsonParser.parseString(File(ServidorPrueba.SEMILLA).readText()).asJsonObject
            .getAsJsonArray("cuentas_google").map { it.asJsonObject }
            .firstOrNull { it.get("email").asString == System.getProperty(CUENTA) }
        val opcion = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        if (cuenta == null || opcion == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL)) }
            return
        }
        val datos = cuenta.deepCopy().apply {
            addProperty("aud", GetSignInWithGoogleOption.createFrom(opcion.credentialRetrievalData).serverClientId)
        }
        val token = listOf("""{"alg":"RS256","typ":"JWT"}""", datos.toString(), "firma")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        val credencial = GoogleIdTokenCredential.Builder()
            .setId(datos.get("email").asString).setIdToken(token)
            .setGivenName(datos.get("given_name").asString).setFamilyName(datos.get("family_name").asString)
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(credencial.type, credencial.data))) }
    }

    companion object {
        const val CUENTA = "google.cuenta"
    }
}
