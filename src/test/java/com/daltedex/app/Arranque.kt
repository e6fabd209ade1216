/*
 * Runs the app once to look at rather than to assert anything. The rule chain brings the server up
 * before MainActivity launches. arrancar waits for the login, signs in if asked, dumps every
 * semantics text and draws the window into a PNG.
 */
package com.daltedex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.daltedex.stub.ServidorPrueba
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start (the README's start command, not part of the test suite): starts the backend
 * stand-in, then MainActivity under Robolectric; with -Darranque.usuario and -Darranque.clave it
 * signs in through the login screen. Prints the texts of the screen it reaches and writes
 * target/arranque.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    private lateinit var servidor: ServidorPrueba
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val cadena: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Without -Darranque.puerto the port is 8080, and a non-numeric value makes toInt
            // throw before the server starts.
            servidor = ServidorPrueba(System.getProperty("arranque.puerto", "8080").toInt()).iniciar()
            System.setProperty("daltedex.servidor", "local")
            System.setProperty("daltedex.url_local", servidor.url)
            println("Servidor de prueba en ${servidor.url}")
        }
        override fun after() = servidor.detener()
    }).around(app)

    @Test
    fun arrancar() {
        app.waitUntil(10_000) { app.onAllNodesWithText("Ingresar").fetchSemanticsNodes().isNotEmpty() }
        val usuario = System.getProperty("arranque.usuario")
        if (usuario != null) {
            app.onNodeWithText("Usuario").performTextInput(usuario)
            app.onNodeWithText("Contraseña").performTextInput(System.getProperty("arranque.clave", ""))
            app.onNodeWithText("Ingresar").performClick()
            // Sign-in counts as done when no node reads Ingresar, so a failed login that keeps the
            // screen fails this wait after 15 seconds.
            app.waitUntil(15_000) { app.onAllNodesWithText("Ingresar").fetchSemanticsNodes().isEmpty() }
        }
        Thread.sleep(1_500)
        app.waitForIdle()
        println("---- Textos en pantalla ----")
        // Every root is walked because dialogs and popups sit in their own semantics roots.
        // Editable fields print in brackets, and only when not empty.
        app.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { raiz ->
            fun recorrer(n: androidx.compose.ui.semantics.SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) println("[${it.text}]") }
                n.children.forEach { recorrer(it) }
            }
            recorrer(raiz)
        }
        val decor = app.activity.window.decorView
        // createBitmap throws if the decor view has zero width or height.
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { decor.draw(Canvas(bmp)) }
        // The path is relative to the working directory, and the target folder must already exist
        // for outputStream to open.
        File("target/arranque.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: target/arranque.png")
    }
}
