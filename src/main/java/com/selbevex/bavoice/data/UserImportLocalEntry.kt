package com.selbevex.bavoice.data

/** 单条本地导入条码登记（无服务端 ID 时）。 */
data class UserImportLocalEntry(
    val code: String,
    val displayName: String,
    val kind: String,
    val description: String? = null,
    /** 关联的论坛资源包 id，用于按包整体移除 */
    val sourceStorePackId: Int? = null,
    val updatedAt: Long = System.currentTimeMillis(),
)
