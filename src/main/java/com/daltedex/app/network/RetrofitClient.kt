/*
 * Builds the Retrofit service the repositories call and turns API file paths into full URLs, both
 * from one base chosen by a setting. Each getApi call builds a new OkHttp client whose
 * interceptors run in order: the token is added first, then logging runs for non-multipart bodies,
 * so the logs show the final headers.
 */
package com.daltedex.app.network

import android.content.Context
import com.daltedex.app.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    // Servidor de producción.
    private const val URL_PRODUCCION = "https://app-prestamos.example/"

    // En true se usa el servidor local en lugar del de producción: lo decide la propiedad del
    // sistema "daltedex.servidor" ("produccion", por defecto, o "local"); las pruebas y el arranque
    // ponen "local" y, en "daltedex.url_local", la dirección del servidor de prueba.
    private val USAR_SERVIDOR_LOCAL get() = System.getProperty("daltedex.servidor", "produccion") == "local"

    // 10.0.2.2 = "mi PC" vista desde el emulador (por defecto; "daltedex.url_local" la cambia).
    private val URL_LOCAL get() = System.getProperty("daltedex.url_local", "http://10.0.2.2:8080/PRESTAMOS/")

    /**
     * With the flag false, urlDeArchivo("/fotos/a.jpg") yields the production base followed by
     * "fotos/a.jpg", and a path starting with "http" is returned untouched.
     */
    private val BASE_URL get() = if (USAR_SERVIDOR_LOCAL) URL_LOCAL else URL_PRODUCCION

    /**
     * Convierte cualquier ruta de la API (absoluta u relativa, con o sin "/")
     * a una URL descargable. Las rutas relativas se unen a la base con una
     * sola barra entre ambas.
     */
    fun urlDeArchivo(ruta: String): String =
        if (ruta.startsWith("http")) ruta else BASE_URL + ruta.trimStart('/')

    /**
     * Every call creates a fresh client, logging interceptor and AuthInterceptor, so callers keep
     * the returned service rather than calling this per request.
     */
    fun getApi(context: Context): ApiService {
        val logging = HttpLoggingInterceptor().apply {
            // Solo en desarrollo vemos el cuerpo de las peticiones en Logcat.
            // En release no registramos tokens, claves ni datos de clientes.
            // El header Authorization se redacta incluso durante el debug.
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY
                    else HttpLoggingInterceptor.Level.NONE
            redactHeader("Authorization")
        }

        // Orden de la cadena:
        // AuthInterceptor — añade el token de la sesión al header Authorization si hace falta
        // logging — registra la petición ya con ese header (redactado)
        //
        // El nivel BODY lee el cuerpo completo en memoria; las peticiones
        // multipart (fotos, firmas) pueden ser muy grandes, así que esas
        // siguen sin pasar por el logging.
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(context))
            .addInterceptor { chain ->
                if (chain.request().body is MultipartBody) {
                    // Multipart: no se registra
                    chain.proceed(chain.request())
                } else {
                    // The logging interceptor receives the same chain and calls proceed itself, so
                    // this branch must not call proceed a second time.
                    logging.intercept(chain)
                }
            }
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // Retrofit requires the base URL to end with a slash. Both constants do, and urlDeArchivo
        // relies on that when it joins relative paths.
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(ApiService::class.java)
    }
}
