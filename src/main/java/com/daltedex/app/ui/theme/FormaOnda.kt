/*
 * Builds a Compose Shape with a straight top edge and a wavy bottom edge. createOutline converts
 * the wave height from dp to pixels using the current density. It then traces a closed Path
 * clockwise from the top-left corner, using two cubic curves along the bottom, and returns it as a
 * generic outline.
 */
package com.daltedex.app.ui.theme

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Silueta con onda en el borde inferior.
 *
 * La línea superior es recta; la inferior forma una onda de [alturaOnda] dp
 * (46 por defecto) que sale por el borde izquierdo.
 *
 * Solo define la RUTA: no hay degradado ni color aquí. El aspecto lo pone el
 * contenedor que la usa.
 */
class FormaOnda(private val alturaOnda: Float = 46f) : Shape {

    /**
     * Control points are fractions of the width and multiples of onda, so the wave stretches with
     * the size. With the default 46 at density 2, onda is 92 px and the right side stops 92 px
     * above the bottom.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val onda = alturaOnda * density.density // altura de la caída, en píxeles
        val camino = Path().apply {
            moveTo(0f, 0f)                                              // esquina superior izquierda
            lineTo(size.width, 0f)                                      // borde superior: recto
            lineTo(size.width, size.height - onda)                      // baja por el lado derecho
            // Onda del borde inferior, de derecha a izquierda.
            cubicTo(
                size.width * 0.72f, size.height - onda * 2.1f,
                size.width * 0.55f, size.height + onda * 0.55f,
                size.width * 0.34f, size.height - onda * 0.35f,
            )
            // Continues from the point at 34% of the width and ends on the left edge 0.55·onda
            // above the bottom, about 50.6 px when onda is 92 px.
            cubicTo(
                size.width * 0.2f, size.height - onda * 1.05f,
                size.width * 0.1f, size.height - onda * 1.15f,
                0f, size.height - onda * 0.55f,                         // sale por la izquierda
            )
            // The closing segment runs straight up from that left point to (0, 0), so the left
            // side is a plain vertical line.
            close()                                                     // cierra por la izquierda
        }
    return Outline.Generic(camino)
    }
}
