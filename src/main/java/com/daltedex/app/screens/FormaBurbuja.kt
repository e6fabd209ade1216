/*
 * Builds a closed Compose outline, scaled to the given size, with curved top and bottom edges and
 * straight sides.
 */
package com.daltedex.app.screens

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Contorno con los bordes superior e inferior ondulados; [onda] fija la
 *  amplitud de la curva en dp. */
private class FormaBurbuja(private val onda: Float = 22f) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Converts the dp amplitude to pixels. With the default 22 and density 2, p is 44 px, so
        // the left edge starts 83.6 px down.
        val p = onda * density.density
        val path = Path().apply {
            moveTo(0f, 1.9f * p)
            cubicTo(0.3f * size.width, 0f, 0.62f * size.width, 2.5f * p, size.width, 0.5f * p)
            lineTo(size.width, size.height - 1.3f * p)
            // The bottom curve runs right to left and ends 0.7p above the bottom-left corner.
            // close() then draws the straight left side back to the start.
            cubicTo(0.7f * size.width, size.height, 0.34f * size.width, size.height - 2.5f * p, 0f, size.height - 0.7f * p)
            close()
        }
        return Outline.Generic(path)
    }
}
