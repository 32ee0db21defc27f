/*
 * Renders one audit log row in a lazy list. AuditLogItemContent looks up the entry at the given
 * index and builds a string key from it. It uses that key to read the row's expansion flag from a
 * caller-owned SnapshotStateMap. It then hands the flag and a toggle callback to
 * AuditLogEntryCard. The card shows the heading, a success or failure badge, the time and the
 * formatted detail, and tapping it writes the flipped flag back to the shared map.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbevex.bavoice.ui.home.HomeUiTokens
import com.selbevex.bavoice.util.AuditLogger

private class AuditLogItemContent(
    private val items: List<AuditLogger.AuditLogEntry>,
    private val expandedMap: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    private val palette: com.selbevex.bavoice.ui.theme.HomePalette
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val entry = items[index]

        // Key of this entry in the expansion state map
        val key = "${entry.ts}-${entry.action}-${entry.detail}"

        // A key missing from the map reads as null, which is not true, so every entry starts
        // collapsed.
        val isExpanded = expandedMap[key] == true

        // Keying remember on isExpanded rebuilds the lambda after each toggle. A lambda kept from
        // an earlier composition would capture an old isExpanded and keep writing the same value,
        // so the card would never collapse again.
        val toggleExpanded = remember(key, isExpanded) {
            {
                // Writes the inverse of the value read in this composition. Writing to the
                // snapshot map recomposes whatever reads this key.
                expandedMap[key] = !isExpanded
            }
        }
        // The palette is passed through under the parameter name home.
        AuditLogEntryCard(entry, isExpanded, toggleExpanded, palette)
    }
}

/** One audit entry: category and action, a status badge, the time and the detail (collapsed to 6 lines). */
@Composable
internal fun AuditLogEntryCard(
    entry: AuditLogger.AuditLogEntry,
    isExpanded: Boolean,
    onToggleExpand: () -> Unit,
    home: com.selbevex.bavoice.ui.theme.HomePalette,
) {
        // The same shape is used for clip and for the Card, so the click ripple stays inside the
        // rounded corners.
        val cardShape = RoundedCornerShape(HomeUiTokens.cardRadius)
        // formatAuditDetail runs again only when entry.detail changes, not on each expand or
        // collapse.
        val detailText = remember(entry.detail) { formatAuditDetail(entry.detail) }
        // The whole card is the tap target. Zero elevation leaves it flat, set apart only by
        // collegeCardTint.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clip(cardShape)
                .clickable { onToggleExpand() },
            shape = cardShape,
            colors = CardDefaults.cardColors(
                containerColor = home.collegeCardTint
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The heading joins category and action with a middle dot and is cut with an
                // ellipsis after two lines.
                Text(
                    text = "${entry.category} · ${entry.action}",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The text, text colour and fill all follow entry.success: dark green on pale
                    // green for success, dark red on pale red for failure. The background is drawn
                    // before the padding, so the pill fill covers the padding.
                    Text(
                        text = if (entry.success) "成功" else "失败",
                        color = if (entry.success) Color(0xFF2E7D32) else Color(0xFFC62828),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier
                            .background(
                                if (entry.success) Color(0xFFE8F5E9) else Color(0xFFFFEBEE),
                                CircleShape
                            )
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                    Text(
                        text = entry.time,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
                // If the formatted detail is blank, both the detail and the expand hint are
                // hidden, so nothing on the card shows whether it is expanded.
                if (detailText.isNotBlank()) {
                    // Collapsed, the detail is clipped to six lines with an ellipsis. Expanded,
                    // Int.MAX_VALUE removes the limit.
                    Text(
                        text = detailText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.padding(top = 6.dp),
                        maxLines = if (isExpanded) Int.MAX_VALUE else 6,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The hint tells the user whether a tap will collapse or expand the request
                    // result. It shows whenever the detail is not blank, even if the text already
                    // fits in six lines.
                    Text(
                        text = if (isExpanded) "点击收起请求结果" else "点击展开请求结果",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
            }
        }
}
