package com.selbevex.bavoice.data

/**
 * Two UI styles; each constant's ordinal follows declaration order.
 */
enum class AppUiStyle {
    /** 标准样式 */
    Standard,

    /** Miuix 样式 */
    Miuix,
}
