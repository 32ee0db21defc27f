/*
 * Holds the home screen's eleven color tokens as one immutable value. The fixed Light set is the
 * default that LocalHomePalette hands to readers when no palette is provided.
 */
package com.selbevex.bavoice.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 主页 UI 令牌：浅色默认值，也可由配色方案派生。
 */
data class HomePalette(
    val topBarBg: Color,
    val bavoiceText: Color,
    val announcementFill: Color,
    val collegeCardTint: Color,
    val collegeImageBg: Color,
    val collegeTitle: Color,
    val bodyText: Color,
    val accentBar: Color,
    val toolbarIconCardBg: Color,
    val sheetSurface: Color,
    val bannerBorder: Color,
) {
    companion object {
        /**
         * Fixed light values. collegeCardTint is white at about half opacity (alpha byte 0x80 =
         * 128 of 255). homePaletteFromScheme copies this set for light schemes but overrides all
         * eleven fields.
         */
        val Light = HomePalette(
            topBarBg = Color(0xFFF7F7F7),
            bavoiceText = Color.Black,
            announcementFill = Color.White,
            collegeCardTint = Color(0x80FFFFFF),
            collegeImageBg = Color(0xFFF7F7F7),
            collegeTitle = Color.Black,
            bodyText = Color.Black,
            accentBar = Color(0xFF0053DA),
            toolbarIconCardBg = Color.White,
            sheetSurface = Color.White,
            bannerBorder = Color.Black,
        )
    }
}
