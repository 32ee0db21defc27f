/*
 * Lists the two ways paths can be browsed; Plain has ordinal 0.
 */
package com.selbevex.bavoice.qq

/** 路径浏览方式：普通路径或零宽路径。 */
enum class QqPathBrowseMode {
    Plain,
    Zwsp,
}
