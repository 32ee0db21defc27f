package com.selbevex.bavoice.ui.components.bottombar

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.ui.graphics.vector.ImageVector
import com.selbevex.bavoice.R

/** The main pager's pages, in pager order. */
enum class MainTabDestination(
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    @StringRes val labelRes: Int,
) {
    Academy(Icons.Filled.School, Icons.Outlined.School, R.string.tab_academy),
    Store(Icons.Filled.Storefront, Icons.Outlined.Storefront, R.string.tab_store),
    Links(Icons.Filled.Link, Icons.Outlined.Link, R.string.tab_settings),
    Profile(Icons.Filled.Person, Icons.Outlined.Person, R.string.tab_profile),
}
