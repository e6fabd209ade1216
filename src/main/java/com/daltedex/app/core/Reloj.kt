/*
 * Holds the app's idea of today as a "yyyy-MM-dd" string in a StateFlow, so anything observing hoy
 * sees each change. The value starts from the device clock and is replaced by anotar. Every other
 * function reads that latest value and parses it with the shared US-locale format. From it they
 * derive the first day of the month, a day difference, or the date spelled out in Spanish.
 */
package com.daltedex.app.core

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Reloj único de la app: guarda la fecha de HOY ("yyyy-MM-dd").
 * Arranca con la fecha del aparato y se actualiza con [anotar].
 */
object Reloj {
    private val _hoy = MutableStateFlow(delAparato())
    val hoy: StateFlow<String> = _hoy
    private val FORMATO = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /** Actualiza el reloj con la fecha recibida. Ignora vacíos. */
    fun anotar(fecha: String?) {
        // Null or blank input keeps the previous date, so the clock never becomes empty.
        if (!fecha.isNullOrBlank()) _hoy.value = fecha
    }

    /** fecha "YYYY-MM-DD" de hoy (la última anotada). */
    fun hoyISO(): String = _hoy.value

    /**
     * Primer día del mes de la última fecha anotada, "YYYY-MM-01".
     */
    fun inicioDeMes(): String {
        val c = Calendar.getInstance()
        // If the stored value can't be parsed, the device's current date is used instead.
        c.time = fecha(_hoy.value) ?: Date()
        c.set(Calendar.DAY_OF_MONTH, 1)
        return FORMATO.format(c.time)
    }

    /**
     * ¿Cuántos días pasaron desde [iso] hasta la última fecha anotada?
     * 0 = es de hoy, 1 = de ayer, negativo = futura.
     * null si alguna fecha no se pudo leer.
     */
    fun diasDesde(iso: String): Int? {
        val cuando = fecha(iso) ?: return null
        val hoy = fecha(_hoy.value) ?: return null
        val dia = aMedianoche(cuando)
        val ahora = aMedianoche(hoy)
        // Both dates are cut to local midnight first, so a date two days before today gives 2
        // whatever the time of day.
        return ((ahora - dia) / 86_400_000L).toInt()
    }

    /** Fecha de hoy en palabras, con la primera letra en mayúscula. */
    fun hoyHablado(): String {
        // An unparseable value is returned exactly as stored instead of failing.
        val f = fecha(_hoy.value) ?: return _hoy.value
        val txt = SimpleDateFormat("EEEE d 'de' MMMM 'de' yyyy", Locale("es", "PE")).format(f)
        return txt.replaceFirstChar { it.uppercase() }
    }

    private fun fecha(iso: String): Date? = try {
        FORMATO.parse(iso)
    } catch (_: Exception) {
        null
    }

    private fun aMedianoche(d: Date): Long = Calendar.getInstance().run {
        time = d
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        timeInMillis
    }

    private fun delAparato(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
