package com.selbevex.bavoice.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.selbevex.bavoice.R

/**
 * Each banner lambda is held as a fixed value, so it is built once and reused.
 */
object ComposableSingletonsHomeComponentsKt {
  // Loading slot of the banner image: shows the placeholder over the whole area.
  internal val `lambda-1480876168`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
    { _ ->
      BannerLoadingPlaceholder(Modifier.fillMaxSize())
    }

  // Default banner card content: gradient background, bottom scrim and title texts.
  internal val `lambda-2023552747`: @Composable ColumnScope.() -> Unit = {
    Box(
      modifier = Modifier
          .fillMaxWidth()
          .height(HomeUiTokens.bannerHeight)
          .clip(RoundedCornerShape(HomeUiTokens.cardRadius))
    ) {
      // This is the base layer. The three-stop gradient runs from the top-left to the bottom-right
      // of the clipped card.
      Box(
        modifier = Modifier.fillMaxSize().background(Brush.linearGradient(listOf<Color>(Color(0xFF4A90D9),
                Color(0xFF6BA3E0),
                Color(0xFF8EB8E5))))
      )
      // The three stops are evenly spaced, so the scrim stays transparent down to the middle and
      // darkens over the bottom half.
      Box(
        modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf<Color>(Color.Transparent,
                Color.Transparent,
                Color(0xE6000000))))
      )
      // As the last child, this column draws above both gradient layers. It is anchored
      // bottom-left, where the scrim is darkest, so the white text stays readable.
      Column(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .padding(16.dp)
      ) {
        Text(
          text = stringResource(R.string.home_banner_title),
          color = Color.White,
          fontSize = 20.sp,
          fontWeight = FontWeight.Bold
        )
        Text(
          text = stringResource(R.string.home_banner_subtitle),
          modifier = Modifier.padding(top = 4.dp),
          color = Color.White,
          fontSize = 14.sp
        )
      }
    }
  }
}
