/*
 * Defines a Compose Shape that draws a rounded body with a semicircular notch on each side edge,
 * at a vertical offset given in pixels.
 */
package com.daltedex.app.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Recorte de "ticket": cuerpo redondeado con dos muescas (medios círculos)
 * en [corteY] sobre los bordes izquierdo y derecho.
 */
internal class FormaTicket(private val corteY: Float) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Both sizes are in dp and are converted with the current density, so the curves keep
        // their look across screens.
        val radio = with(density) { 16.dp.toPx() }
        val muesca = with(density) { 8.dp.toPx() }
        val base = Path().apply {
            addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(radio)))
        }
        // A cut at or beyond the top or bottom edge returns the plain rounded body with no
        // notches.
        if (corteY <= 0f || corteY >= size.height) return Outline.Generic(base)
        val quitar = Path().apply {
            // Each circle is centred exactly on a side edge, so only half of it overlaps the body
            // and Difference removes a semicircle.
            addOval(Rect(Offset(0f, corteY), muesca))
            addOval(Rect(Offset(size.width, corteY), muesca))
        }
        return Outline.Generic(Path.combine(PathOperation.Difference, base, quitar))
    }
}
