/*
 * Renders the main tab navigation in three forms, all reading one pager state from
 * localMainPagerState and looping over MainTabDestination.entries in declaration order, so a tab's
 * list index is also the page index it selects. MainBottomBar chooses between a floating glass bar
 * built on LiquidBottomTabs and a docked Material NavigationBar, and MainNavigationRail gives a
 * side rail. Every form uses the destination's label resource as both the visible text and the
 * icon's content description, and swaps between selected and unselected icons. Every tap is routed
 * to animateToPage with the tapped index.
 */
package com.selbevex.bavoice.ui.components.bottombar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.ui.components.liquid.LiquidBottomTab
import com.selbevex.bavoice.ui.components.liquid.LiquidBottomTabs
import com.selbevex.bavoice.ui.components.liquid.localLiquidBottomBarVisualTabIndex
import com.selbevex.bavoice.ui.theme.isUiInDarkTheme
import com.selbevex.bavoice.ui.theme.miuixBinaryIconTint
import com.kyant.backdrop.Backdrop

/**
 * Docked bar used when the floating bar is off. The Miuix style gets a fixed container grey and
 * its own item colours, while any other style takes the Material defaults.
 */
@Composable
private fun MainDockedNavigationBar(
    uiStyle: AppUiStyle,
    modifier: Modifier = Modifier
) {
    val mainPagerState = localMainPagerState.current
    val colorScheme = MaterialTheme.colorScheme
    val isDark = isUiInDarkTheme(colorScheme)
    val containerColor = when (uiStyle) {
        // Fully opaque greys picked by the dark-theme check: 0x141414 in dark theme and 0xCFCFCF
        // otherwise.
        AppUiStyle.Miuix -> Color(if (isDark) 0xFF141414 else 0xFFCFCFCF)
        else -> NavigationBarDefaults.containerColor
    }
    val itemColors = when (uiStyle) {
        AppUiStyle.Miuix -> {
            // One tint covers unselected icons and text, and at 38% alpha the disabled ones.
            // Selected items use the primary colour, with an indicator of primary at 22% alpha.
            val miuiIconColor = miuixBinaryIconTint(isDark)
            NavigationBarItemDefaults.colors(
                selectedIconColor = colorScheme.primary,
                selectedTextColor = colorScheme.primary,
                indicatorColor = colorScheme.primary.copy(alpha = 0.22f),
                unselectedIconColor = miuiIconColor,
                unselectedTextColor = miuiIconColor,
                disabledIconColor = miuiIconColor.copy(alpha = 0.38f),
                disabledTextColor = miuiIconColor.copy(alpha = 0.38f)
            )
        }
        else -> NavigationBarItemDefaults.colors()
    }
    NavigationBar(
        modifier = modifier,
        containerColor = containerColor
    ) {
        MainTabDestination.entries.forEachIndexed { index, destination ->
            val selected = mainPagerState.selectedPage == index
            // selected is a remember key so the lambda is rebuilt when the selection changes.
            // Without it, the cached lambda would keep an old selected value and could ignore taps
            // on a tab that has just lost selection.
            val onClick = remember(selected, mainPagerState, index) {
                {
                    // A tap on the tab that is already selected does nothing; for example, with
                    // selectedPage 1, tapping index 1 skips animateToPage.
                    if (!selected) {
                        mainPagerState.animateToPage(index)
                    }
                }
            }
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = {
                    Icon(
                        imageVector = if (selected) destination.selectedIcon else destination.unselectedIcon,
                        contentDescription = stringResource(destination.labelRes)
                    )
                },
                label = {
                    Text(
                        text = stringResource(destination.labelRes),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                colors = itemColors
            )
        }
    }
}

/**
 * useFloatingBottomBar decides the form. uiStyle reaches only the docked branch, while backdrop
 * and floatingBottomBarBlurEnabled are used only by the floating branch.
 */
@Composable
fun MainBottomBar(
    uiStyle: AppUiStyle,
    useFloatingBottomBar: Boolean,
    floatingBottomBarBlurEnabled: Boolean,
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
) {
    val mainPagerState = localMainPagerState.current
    if (useFloatingBottomBar) {
        val colorScheme = MaterialTheme.colorScheme
        val isDark = isUiInDarkTheme(colorScheme)
        // The inactive tint and the primary accent are computed once here and applied to every
        // tab's icon and label below.
        val inactiveTint = miuixBinaryIconTint(isDark)
        val accent = colorScheme.primary
        Box(
            modifier = modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Modifier order sets the size. Insets padding comes first, which keeps the bar above
            // the system navigation bar. The 14 dp and 10 dp padding then surround the fixed 340
            // by 68 dp bar, so this box takes 368 by 88 dp plus the inset height.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .width(340.dp)
                    .height(68.dp)
            ) {
                // selectedTabIndex is passed as a lambda, so selectedPage is read when
                // LiquidBottomTabs calls it rather than during this composition. Both lambdas are
                // remembered per pager state, so they keep one instance across recompositions.
                // tabsCount equals the number of entries looped below.
                LiquidBottomTabs(
                    selectedTabIndex = remember(mainPagerState) { { mainPagerState.selectedPage } },
                    onTabSelected = remember(mainPagerState) { { index: Int -> mainPagerState.animateToPage(index) } },
                    backdrop = backdrop,
                    tabsCount = MainTabDestination.entries.size,
                    glassBlurEnabled = floatingBottomBarBlurEnabled,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The highlight follows this composition-local index, not selectedPage, so
                    // LiquidBottomTabs decides which tab is drawn as selected.
                    val visualTabIndex = localLiquidBottomBarVisualTabIndex.current
                    MainTabDestination.entries.forEachIndexed { index, destination ->
                        val selected = visualTabIndex == index
                        // Unlike the docked bar and the rail, this click has no selected check, so
                        // it calls animateToPage even for the current tab.
                        LiquidBottomTab(
                            onClick = remember(mainPagerState, index) { { mainPagerState.animateToPage(index) } }
                        ) {
                            Icon(
                                imageVector = if (selected) destination.selectedIcon else destination.unselectedIcon,
                                contentDescription = stringResource(destination.labelRes),
                                modifier = Modifier.size(24.dp),
                                tint = if (selected) accent else inactiveTint
                            )
                            // The selected label is SemiBold in the accent colour; all others are
                            // Normal weight in the inactive tint.
                            Text(
                                text = stringResource(destination.labelRes),
                                color = if (selected) accent else inactiveTint,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }
    } else {
        // The caller's modifier passes straight to the NavigationBar here, whereas in the floating
        // branch it goes to the full-width wrapper box.
        MainDockedNavigationBar(
            uiStyle = uiStyle,
            modifier = modifier
        )
    }
}

/**
 * Side rail with no style parameter, so its items keep the NavigationRailItem default colours. Its
 * selection and click rules match the docked bar.
 */
@Composable
fun MainNavigationRail(modifier: Modifier = Modifier) {
    val mainPagerState = localMainPagerState.current
    NavigationRail(
        modifier = modifier
    ) {
        MainTabDestination.entries.forEachIndexed { index, destination ->
            val selected = mainPagerState.selectedPage == index
            val onClick = remember(selected, mainPagerState, index) {
                {
                    // Same guard as the docked bar: only a tap on an unselected index triggers
                    // animateToPage.
                    if (!selected) {
                        mainPagerState.animateToPage(index)
                    }
                }
            }
            NavigationRailItem(
                selected = selected,
                onClick = onClick,
                icon = {
                    Icon(
                        imageVector = if (selected) destination.selectedIcon else destination.unselectedIcon,
                        contentDescription = stringResource(destination.labelRes)
                    )
                },
                label = {
                    Text(
                        text = stringResource(destination.labelRes),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            )
        }
    }
}
