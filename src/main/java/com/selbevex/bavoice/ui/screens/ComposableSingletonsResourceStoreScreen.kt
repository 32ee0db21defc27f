package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selbevex.bavoice.R

/**
 * Every entry captures nothing and is built once, so the same instance is passed on each
 * recomposition. Each receiver type limits where an entry fits: RowScope ones go into row-shaped
 * slots, and LazyItemScope ones go in as lazy list items.
 */
internal object ComposableSingletonsResourceStoreScreenKt {
    // <editor-fold desc="Singletons">
    val lambda_1315680946: @Composable () -> Unit = @Composable {
        // The text is looked up through stringResource at composition time, not when the instance
        // is created. A shared instance therefore still follows the current locale and
        // configuration.
        Text(stringResource(R.string.resource_store_comment_delete_confirm_title))
    }
    val lambda_minus835802189: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_comment_delete_confirm_body))
    }
    val lambda_1630992171: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_comment_delete_confirm_ok))
    }
    val lambda_1622993197: @Composable RowScope.() -> Unit = @Composable {
        // This reuses the profile_cancel string, so changing that string's wording also changes
        // this button.
        Text(stringResource(R.string.profile_cancel))
    }
    val lambda_minus47366410: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_retry))
    }
    val lambda_1899391626: @Composable LazyItemScope.() -> Unit = @Composable {
        // Taken with the 28dp spinner, the 16dp top and bottom padding makes this row 60dp tall
        // (28 + 2 × 16).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp))
        }
    }
    val lambda_minus996986815: @Composable LazyItemScope.() -> Unit = @Composable {
        // The 20dp vertical padding on each side sets this end marker apart from the last list
        // entry.
        Text(
            stringResource(R.string.resource_store_list_end_reached),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 20.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
    val lambda_minus803495131: @Composable LazyItemScope.() -> Unit = @Composable {
        // The handle is a list item here, so it scrolls along with the sheet's contents.
        ModalSheetDragHandle()
    }
    val lambda_minus604728236: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_comment_input_hint))
    }
    val lambda_minus1211821125: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_comment_delete))
    }
    val lambda_185421716: @Composable RowScope.() -> Unit = @Composable {
        // No size is given, so the icon keeps Icon's default 24dp. The wider 8dp gap below matches
        // that larger size.
        Icon(
            imageVector = Icons.Outlined.Download,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.resource_store_download))
    }
    val lambda_minus1703624451: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_download_remove))
    }
    val lambda_801340650: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_download_again))
    }
    val lambda_minus1645642178: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_download_remove))
    }
    val lambda_859322923: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_retry))
    }
    val lambda_minus185939258: @Composable RowScope.() -> Unit = @Composable {
        // The 18dp icons in these rows pair with a 4dp gap. Keep the icon size and gap in step if
        // either one changes.
        Icon(
            imageVector = Icons.Outlined.Pause,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(stringResource(R.string.resource_store_download_pause))
    }
    val lambda_346132861: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(stringResource(R.string.resource_store_download_resume))
    }
    val lambda_minus1522749397: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Stop,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(stringResource(R.string.resource_store_download_stop))
    }
    val lambda_minus133189214: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(stringResource(R.string.resource_store_download_remove))
    }
    val lambda_minus1925816180: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_download_stop))
    }
    val lambda_minus1092191421: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_download_remove))
    }
    val lambda_1765607413: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_download_pause))
    }
    val lambda_minus279883540: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_download_stop))
    }
    val lambda_minus508673491: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_download_remove))
    }
    val lambda_minus1672709740: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_download_resume))
    }
    val lambda_576766603: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_download_stop))
    }
    val lambda_347976652: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_download_remove))
    }
    /**
     * Many entries show the same string, and each is a separate instance. Changing the text in one
     * entry leaves the others as they are.
     */
    val lambda_minus816059597: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_download_remove))
    }
    val lambda_40590546: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_retry))
    }
    val lambda_minus2004900407: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.resource_store_download_remove))
    }
    // </editor-fold>
}
