/*
 * Checks the display helpers for amounts in soles and for day/month/year dates, and the app clock
 * Reloj. One test sets the clock to a fixed day, and devolverElReloj then puts back the device's
 * date so later tests see the real day.
 */
package com.daltedex.app.core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Los montos en soles y las fechas como se muestran, y el reloj de la app. */
class FormatosTest {
    /**
     * Read when the class is built, before any test moves the clock, so the After step can restore
     * it.
     */
    private val hoyDelAparato = Reloj.hoyISO()

    @After
    fun devolverElReloj() = Reloj.anotar(hoyDelAparato)

    @Test
    fun losMontosSeMuestranEnSolesConMiles() {
        assertEquals("S/ 134,446.00", dineroExacto(134446.0))
        // Rounded to cents: 0.499 shows as 0.50.
        assertEquals("S/ 0.50", dineroExacto(0.499))
        assertEquals("S/ 45,230", dineroCorto(45230.4))
        // dineroCorto rounds to whole units, so 999.5 carries into the thousands and shows as
        // 1,000.
        assertEquals("S/ 1,000", dineroCorto(999.5))
    }

    @Test
    fun lasFechasIsoSeMuestranDiaMesAnio() {
        assertEquals("05/03/2024", fechaPeru("2024-03-05"))
        assertEquals("05/03/2024", fechaPeru("2024-03-05 14:30:00"))
        // Null gives an empty string, and text that is not a full date is returned unchanged.
        assertEquals("", fechaPeru(null))
        assertEquals("2024-03", fechaPeru("2024-03"))
    }

    @Test
    fun elRelojCuentaDesdeLaUltimaFechaAnotada() {
        Reloj.anotar("2024-03-05")
        // Null and blank values are ignored, so the last real date stays in force.
        Reloj.anotar(null)
        Reloj.anotar(" ")
        assertEquals("2024-03-05", Reloj.hoyISO())
        assertEquals("2024-03-01", Reloj.inicioDeMes())
        assertEquals("Martes 5 de marzo de 2024", Reloj.hoyHablado())
        assertEquals(0, Reloj.diasDesde("2024-03-05"))
        // Counts whole days across the leap day: the given day is 5 days before the clock's day.
        assertEquals(5, Reloj.diasDesde("2024-02-29"))
        // A later day gives a negative count, and text that is not a date gives null.
        assertEquals(-1, Reloj.diasDesde("2024-03-06"))
        assertEquals(null, Reloj.diasDesde("ayer"))
    }
}
