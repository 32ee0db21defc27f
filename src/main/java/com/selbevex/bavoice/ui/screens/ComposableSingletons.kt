package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.selbevex.bavoice.R

/**
 * Cached composable lambdas used by the user profile screen.
 */
object ComposableSingletons {
    /**
     * Each val is built once and reused, so a slot argument keeps the same identity across
     * recompositions and Compose can skip the composable that receives it. stringResource still
     * resolves on every composition, so cached text follows a configuration change.
     */
    object UserProfileScreenKt {
        /**
         * Renders nothing, for a slot that must be filled but should stay empty.
         */
        internal val `lambda$1628552184`: @Composable () -> Unit = {}
        /**
         * The RowScope receiver matches the content slot of Material3 buttons. The receiver-less
         * vals below fit title, text and label slots instead.
         */
        internal val `lambda$-1725435504`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_message_dialog_ok)) }
        internal val `lambda$-717972841`: @Composable () -> Unit = { Text(stringResource(R.string.profile_username)) }
        /**
         * Loading slot of a SubcomposeAsyncImage: a 40dp spinner shows until the painter leaves
         * the Loading state.
         */
        internal val `lambda$-1706463452`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = { CircularProgressIndicator(Modifier.size(40.dp)) }
        internal val `lambda$-811736989`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_update_avatar)) }
        internal val `lambda$-960901968`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_cancel)) }
        /**
         * Same text as the val above but a separate instance, so call sites do not share an
         * object.
         */
        internal val `lambda$2043659218`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_cancel)) }
        internal val `lambda$820461951`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_save)) }
        /**
         * Primary actions use 16sp SemiBold. Secondary links keep the default text style.
         */
        internal val `lambda$1971297164`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_reset_password), fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        internal val `lambda$1158122107`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_go_login)) }
        internal val `lambda$2126608162`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_login_btn), fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        internal val `lambda$-474647763`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_go_register)) }
        internal val `lambda$-761902255`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_forgot_password)) }
        internal val `lambda$621711755`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_register_btn), fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        internal val `lambda$-661745156`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_go_login)) }
        internal val `lambda$-9627837`: @Composable () -> Unit = { Text(stringResource(R.string.user_packs_delete_confirm_title)) }
        internal val `lambda$-761176990`: @Composable () -> Unit = { Text(stringResource(R.string.user_packs_delete_confirm_body)) }
        internal val `lambda$556437482`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.user_packs_delete_confirm)) }
        internal val `lambda$-946660824`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_cancel)) }
        internal val `lambda$704021374`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.user_packs_upload_entry)) }
        internal val `lambda$-1013560693`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.user_packs_refresh)) }
        internal val `lambda$-1369265400`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.resource_store_retry)) }
        internal val `lambda$-1091690067`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.user_packs_download)) }
        internal val `lambda$1261867912`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.user_packs_edit)) }
        internal val `lambda$-44006785`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.user_packs_submit_review)) }
        internal val `lambda$-1500419840`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.user_packs_delist)) }
        internal val `lambda$1634540388`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.user_packs_delete)) }
        /**
         * Fills the full image bounds while loading, so the cell keeps its size before the image
         * arrives.
         */
        internal val `lambda$1083361681`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = { Box(Modifier.fillMaxSize().background(Color(0xFFE8E8E8))) }
        /**
         * A darker fill than the loading one, so a failed image looks different from one still
         * loading.
         */
        internal val `lambda$-13185209`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = { Box(Modifier.fillMaxSize().background(Color(0xFFBDBDBD))) }
        internal val `lambda$-1136077305`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.profile_logout), style = MaterialTheme.typography.labelLarge.copy(color = Color.White, shadow = ProfileBannerTextShadow)) }
        /**
         * White spinner with a translucent track.
         */
        internal val `lambda$1832131359`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = { CircularProgressIndicator(Modifier.size(36.dp), color = Color.White.copy(alpha = 0.9f), trackColor = Color.White.copy(alpha = 0.25f)) }
        internal val `lambda$178568858`: @Composable () -> Unit = { Text(stringResource(R.string.profile_realname_name_label)) }
        internal val `lambda$1516691203`: @Composable () -> Unit = { Text(stringResource(R.string.profile_realname_idno_label)) }
    }
}
