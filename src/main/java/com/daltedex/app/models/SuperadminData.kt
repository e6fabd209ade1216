package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Todo el panel resumido. */
data class SuperadminData(
    @SerializedName("activas") val activas: Int = 0,
    @SerializedName("por_vencer") val porVencer: Int = 0,
    @SerializedName("vencidas") val vencidas: Int = 0,
    @SerializedName("suspendidas") val suspendidas: Int = 0,
    @SerializedName("mrr") val mrr: Double = 0.0,
    @SerializedName("cobrado_mes") val cobradoMes: Double = 0.0,
    @SerializedName("total_empresas") val totalEmpresas: Int = 0,
    @SerializedName("total_usuarios") val totalUsuarios: Int = 0,
    @SerializedName("total_clientes") val totalClientes: Int = 0,
    @SerializedName("total_prestamos") val totalPrestamos: Int = 0,
    @SerializedName("empresas") val empresas: List<EmpresaSaaS> = emptyList(),
    @SerializedName("situacion") val situacion: SituacionEmpresas = SituacionEmpresas(),
    @SerializedName("ingresos_meses") val ingresosMeses: List<PuntoMes> = emptyList()
)
