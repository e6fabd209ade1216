package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Solicitud de aprobación de préstamo.
 */
data class Solicitud(
    @SerializedName("id")           val id: Int = 0,
    @SerializedName("cliente_id")   val clienteId: Int = 0,
    @SerializedName("cliente")      val cliente: String = "",
    @SerializedName("dni")          val dni: String? = null,

    // Detalles de la solicitud
    @SerializedName("pidio")        val pidio: String? = null,
    @SerializedName("monto_solicitado") val montoSolicitado: Double = 0.0,
    @SerializedName("modalidad")    val modalidad: String = "diario",
    @SerializedName("num_cuotas")   val numCuotas: Int = 0,
    @SerializedName("tasa")         val tasa: Double? = null,
    @SerializedName("motivo")       val motivo: String? = null,

    // Score semáforo
    @SerializedName("puntaje")      val puntaje: Int? = null,
    @SerializedName("semaforo")     val semaforo: String = "nuevo",
    @SerializedName("monto_sugerido") val montoSugerido: Double? = null,

    // Estado de resolución
    @SerializedName("estado")       val estado: String = "pendiente",
    @SerializedName("monto_aprobado") val montoAprobado: Double? = null,
    @SerializedName("modalidad_aprobada") val modalidadAprobada: String? = null,
    @SerializedName("cuotas_aprobadas")   val cuotasAprobadas: Int? = null,
    @SerializedName("tasa_aprobada")      val tasaAprobada: Double? = null,
    @SerializedName("comentario")         val comentario: String? = null,
    @SerializedName("resolvio")           val resolvio: String? = null,
    @SerializedName("resuelto_en")        val resueltoEn: String? = null,

    // Si se aprobó → ID del préstamo creado
    @SerializedName("prestamo_id")  val prestamoId: Int? = null,

    @SerializedName("creado_en")    val creadoEn: String = "",
)
