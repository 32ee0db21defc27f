/*
 * Shows a resource-preparation screen driven by the state flow of a ResourceLoadingViewModel.
 * Loading starts once when the screen enters composition. Each state is drawn as a spinner with a
 * hint, or as an error message with a retry button and an optional offline button. When the state
 * becomes Success, the effect calls onFinished.
 */
package com.selbevex.bavoice.ui.screens

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selbevex.bavoice.R
import com.selbevex.bavoice.ui.resource.ResourceLoadingUiState
import com.selbevex.bavoice.ui.resource.ResourceLoadingViewModel

/**
 * 资源准备页；加载成功后回调 onFinished。
 */
@Composable
fun ResourceLoadingScreen(
    onFinished: () -> Unit,
) {
    val context = LocalContext.current
    // AndroidViewModelFactory needs an Application, so the application context is cast instead of
    // the possibly Activity-based local context.
    val application = context.applicationContext as Application
    // The view model is scoped to the nearest ViewModelStoreOwner, so recompositions reuse the
    // same instance and its state.
    val vm: ResourceLoadingViewModel = viewModel(
        factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application),
    )
    // Collection pauses while the lifecycle is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on Unit, this runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        vm.runLoad()
    }

    // Keyed on state, this restarts whenever a new state value arrives, so onFinished fires once
    // each time a Success value is emitted.
    LaunchedEffect(state) {
        if (state is ResourceLoadingUiState.Success) {
            onFinished()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Binding s allows a smart cast to read message and canContinueOffline.
        when (val s = state) {
            is ResourceLoadingUiState.Loading -> {
                CircularProgressIndicator()
                Text(
                    text = stringResource(R.string.resource_loading_hint),
                    modifier = Modifier.padding(top = 16.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            is ResourceLoadingUiState.Error -> {
                Text(
                    text = s.message,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.error,
                )
                // Retry reuses the same runLoad path as the initial load.
                Button(
                    onClick = { vm.runLoad() },
                    modifier = Modifier.padding(top = 20.dp),
                ) {
                    Text(stringResource(R.string.resource_loading_retry))
                }
                // The offline option appears only when the error state allows it.
                if (s.canContinueOffline) {
                    OutlinedButton(
                        onClick = { vm.continueOffline() },
                        modifier = Modifier.padding(top = 12.dp),
                    ) {
                        Text(stringResource(R.string.resource_loading_offline_continue))
                    }
                }
            }
            is ResourceLoadingUiState.Success -> {
                // A spinner stays visible until the caller acts on onFinished.
                CircularProgressIndicator()
            }
        }
    }
}
