/*
 * Sets up osmdroid before any MapView is created (user agent, preferences and a tile cache in the
 * app's cache dir) and draws the map's icons: a teardrop pin in a client's colour, larger when
 * selected, and a round dot with a halo for the user's own position.
 */
package com.daltedex.app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.osmdroid.config.Configuration
import java.io.File

/**
 * Mapa con osmdroid (OpenStreetMap): configuración inicial y dibujo de los
 * pines de los clientes y del punto propio.
 */
object MapaOsm {

    // Pines ya dibujados, por color y selección: el carrusel los pide en cada página.
    private val pines = HashMap<String, Bitmap>()

    /** Configura osmdroid. Se llama antes de crear el MapView. */
    fun preparar(context: Context) {
        val app = context.applicationContext
        val config = Configuration.getInstance()
        config.load(app, app.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        // Los servidores de OpenStreetMap exigen identificar la app.
        config.userAgentValue = app.packageName
        val base = File(app.cacheDir, "osmdroid").apply { mkdirs() }
        config.osmdroidBasePath = base
        config.osmdroidTileCache = File(base, "tiles").apply { mkdirs() }
    }

    /** Pin de gota con el color del cliente; el elegido sale más grande y con borde grueso. */
    fun pin(context: Context, color: Color, seleccionado: Boolean): Drawable {
        val densidad = context.resources.displayMetrics.density
        val clave = "${color.toArgb()}-$seleccionado-$densidad"
        val bitmap = pines.getOrPut(clave) { dibujarPin(color.toArgb(), seleccionado, densidad) }
        return BitmapDrawable(context.resources, bitmap)
    }

    /** Punto propio: círculo del color dado, borde blanco y un halo suave alrededor. */
    fun puntoPropio(context: Context, color: Color): Drawable {
        val densidad = context.resources.displayMetrics.density
        val lado = (24 * densidad).toInt()
        val bitmap = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888)
        val lienzo = Canvas(bitmap)
        val pintura = Paint(Paint.ANTI_ALIAS_FLAG)
        val centro = lado / 2f
        val argb = color.toArgb()
        // Halo translúcido, borde blanco y el punto de color encima.
        pintura.color = (argb and 0x00FFFFFF) or 0x40000000
        lienzo.drawCircle(centro, centro, centro, pintura)
        pintura.color = android.graphics.Color.WHITE
        lienzo.drawCircle(centro, centro, centro * 0.55f, pintura)
        pintura.color = argb
        lienzo.drawCircle(centro, centro, centro * 0.40f, pintura)
        return BitmapDrawable(context.resources, bitmap)
    }

    // La punta queda abajo al centro: el marcador se ancla en (0.5, 1.0).
    private fun dibujarPin(argb: Int, seleccionado: Boolean, densidad: Float): Bitmap {
        val ancho = (if (seleccionado) 36 else 26) * densidad
        val alto = ancho * 1.4f
        val borde = (if (seleccionado) 3f else 2f) * densidad
        val bitmap = Bitmap.createBitmap(ancho.toInt(), alto.toInt(), Bitmap.Config.ARGB_8888)
        val lienzo = Canvas(bitmap)
        val cx = ancho / 2f
        val radio = ancho / 2f - borde
        val cy = radio + borde
        // Cabeza redonda (270° de arco) y dos lados rectos que bajan a la punta.
        val gota = Path().apply {
            moveTo(cx, alto - borde)
            lineTo(cx - radio * 0.707f, cy + radio * 0.707f)
            arcTo(RectF(cx - radio, cy - radio, cx + radio, cy + radio), 135f, 270f, false)
            close()
        }
        val pintura = Paint(Paint.ANTI_ALIAS_FLAG)
        pintura.style = Paint.Style.FILL
        pintura.color = argb
        lienzo.drawPath(gota, pintura)
        pintura.style = Paint.Style.STROKE
        pintura.strokeWidth = borde
        pintura.strokeJoin = Paint.Join.ROUND
        pintura.color = android.graphics.Color.WHITE
        lienzo.drawPath(gota, pintura)
        // Ojo blanco al centro de la cabeza.
        pintura.style = Paint.Style.FILL
        lienzo.drawCircle(cx, cy, radio * 0.38f, pintura)
        return bitmap
    }
}
