package com.daltedex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import com.daltedex.stub.ServidorPrueba
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Arranca el servidor de prueba (estado fresco) antes de abrir MainActivity, y lo apaga después. */
class ReglaServidor(private val antesDeAbrir: ReglaServidor.() -> Unit = {}) : ExternalResource() {
    lateinit var servidor: ServidorPrueba
    override fun before() {
        // La fábrica de AndroidViewModel guarda la Application de la primera prueba: cada prueba usa la suya.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        servidor = ServidorPrueba().iniciar()
        System.setProperty("daltedex.servidor", "local")
        System.setProperty("daltedex.url_local", servidor.url)
        // FileProvider guarda sus carpetas en un static, y cada prueba tiene otra carpeta de datos.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        IdlingRegistry.getInstance().register(MedirDialogos)
        antesDeAbrir()
    }
    override fun after() {
        IdlingRegistry.getInstance().unregister(MedirDialogos)
        servidor.detener()
    }
}

/** Base de las pruebas de la app: el servidor de prueba y MainActivity, como la abre un usuario. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PruebaApp(efectos: CoroutineContext = EmptyCoroutineContext) {
    open fun antesDeAbrir(regla: ReglaServidor) {}
    val regla = ReglaServidor { antesDeAbrir(this) }
    @OptIn(ExperimentalTestApi::class)
    val app = createAndroidComposeRule<MainActivity>(efectos)

    @get:Rule
    val cadena: RuleChain = RuleChain.outerRule(regla).around(app)

    val servidor get() = regla.servidor
    val contexto get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    fun esperarTexto(texto: String, substring: Boolean = false, ms: Long = 10_000) =
        app.waitUntil(ms) { app.onAllNodesWithText(texto, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    fun tocar(texto: String) = app.onNodeWithText(texto).performClick()

    fun escribir(etiqueta: String, valor: String) = app.onNodeWithText(etiqueta).performTextInput(valor)

    /** Dónde empieza en la pantalla el primer nodo con ese texto (muy abajo si aún no está compuesto). */
    fun arriba(texto: String) = app.onAllNodesWithText(texto).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top ?: Float.MAX_VALUE

    /** Toca un texto de una hoja, diálogo o pantalla que se desplaza, llevándolo antes a la vista. */
    fun tocarEnHoja(texto: String) = app.onNodeWithText(texto).performScrollTo().performClick()

    /** Escribe en un campo de un formulario que se desplaza, llevándolo antes a la vista. */
    fun escribirEn(etiqueta: String, valor: String) = app.onNodeWithText(etiqueta).performScrollTo().performTextInput(valor)

    /** Entra con usuario y clave desde el login, como lo hace una persona. */
    fun entrar(usuario: String, clave: String) {
        esperarTexto("Ingresar")
        escribir("Usuario", usuario)
        escribir("Contraseña", clave)
        tocar("Ingresar")
    }

    /**
     * Avanza cuadro a cuadro hasta ver [texto] en la bienvenida, deja pasar su transición de entrada
     * (700 ms) y para el reloj antes de que sus 1200 ms lleven al inicio del rol.
     */
    fun enLaBienvenida(texto: String) {
        app.mainClock.autoAdvance = false
        app.waitUntil(15_000) { app.mainClock.advanceTimeByFrame(); app.hay(texto) }
        app.mainClock.advanceTimeBy(800)
    }

    /** El siguiente intent que la app mandó a iniciar (abrir, compartir un archivo...). */
    fun siguienteIntent(): Intent {
        var intent: Intent? = null
        app.waitUntil(10_000) { app.waitForIdle(); intent = shadowOf(app.activity.application).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Responde al selector de archivos (GetContent) con el contenido dado. */
    fun responderSelector(nombre: String, bytes: ByteArray) {
        val uri = Uri.parse("content://prueba/$nombre")
        shadowOf(contexto.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        app.waitForIdle()
        val actividad = shadowOf(app.activity)
        actividad.receiveResult(actividad.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Dibuja la ventana en un PNG bajo target/capturas/. */
    fun captura(nombre: String) {
        val decor = app.activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { decor.draw(Canvas(bmp)) }
        File("target/capturas").mkdirs()
        File("target/capturas/$nombre.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

fun SemanticsNodeInteractionsProvider.hay(texto: String, substring: Boolean = false) =
    onAllNodes(hasText(texto, substring = substring)).fetchSemanticsNodes().isNotEmpty()
