/*
 * Shows the app title centered on the theme background, then calls onFinished once, after a 600 ms
 * delay.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selbevex.bavoice.R
import kotlinx.coroutines.delay

/** 启动页：短暂显示应用名后回调 onFinished。 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // The effect below is keyed on Unit, so it starts only once; reading the callback through this
    // state means a newer onFinished passed in a later recomposition is the one that gets called.
    val currentOnFinished = rememberUpdatedState(onFinished)
    LaunchedEffect(Unit) {
        // If the screen leaves composition before the delay ends, the effect's coroutine is
        // cancelled and onFinished is never called.
        delay(600)
        currentOnFinished.value()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.splash_title),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
