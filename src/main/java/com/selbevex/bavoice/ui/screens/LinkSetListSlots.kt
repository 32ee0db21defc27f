/*
 * Reusable composable slot lambdas for a paged list: a retry button label, a footer spinner and an
 * end-of-list notice. Each is typed with the receiver scope it must be called in, so callers can
 * pass it straight into a matching slot. RowScope is used for button content and LazyItemScope for
 * list items.
 */
@file:Suppress("unused")

package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selbevex.bavoice.R
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * The RowScope receiver makes this fit a Button content slot. The label is resolved from resources
 * at composition, so it follows the current locale.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.resource_store_retry))
}

// Footer item shown while the next page is loading
internal val loadingMoreItem: @Composable LazyItemScope.() -> Unit = @Composable {
    // fillMaxWidth with Center alignment keeps the 28dp spinner centred across the list. The
    // vertical padding adds height around the indicator.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp)
            ,
        contentAlignment = Alignment.Center,
    ) {
        // No progress value is passed, so the indicator spins indefinitely.
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
        )
    }
}

/**
 * The full width and centred text keep the message centred. The onSurfaceVariant colour and
 * bodySmall style set it apart from the list rows.
 */
internal val listEndReachedItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
        text = stringResource(id = R.string.resource_store_list_end_reached),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 20.dp)
                ,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}
