/*
 * Holds the home screen's colors and dp sizes as fixed values, so changing one here changes it
 * wherever it is referenced.
 */
package com.selbevex.bavoice.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 首页使用的固定颜色与尺寸。 */
object HomeUiTokens {
    val BavoiceText = Color(0xFF000000)
    val TopBarBg = Color(0xFFF3F4F6)
    /**
     * Alpha 0x42 is 66 of 255, so this white is about 26% opaque.
     */
    val AnnouncementFill = Color(0x42FFFFFF)
    /**
     * Alpha 0x80 gives a white at about 50% opacity.
     */
    val CollegeCardTint = Color(0x80FFFFFF)
    val CollegeImageBg = Color(0xFFF6F7F8)
    val CollegeTitle = Color(0xFF000000)
    /** 正文文字色 */
    val BodyText = Color(0xFF000000)
    /** 卡片侧条颜色 */
    val AccentBar = Color(0xFF0053DA)

    val padH = 19.dp
    val padVToolbar = 10.dp
    val cardRadius = 9.dp
    val announcementRadius = 12.dp
    val bannerHeight = 180.dp
    val bannerStroke = 3.dp
    val announcementStroke = 2.dp
    val iconCardSize = 40.dp
    val toolbarIconSize = 26.dp
    val logoBoxSize = 80.dp
}
