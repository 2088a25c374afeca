// Stand-in for an obfuscated image-loading library (com.a.a) whose real package no registry here serves.
// It hands the work on to Coil 3: loads coverModel(), shows it with imageOptions.contentScale,
// and shows overlayContent when loading fails.
package com.a.a

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

class n(val contentScale: ContentScale = ContentScale.Fit)

object a {
    @Composable
    fun a(
        coverModel: () -> Any?,
        modifier: Modifier = Modifier,
        imageOptions: n = n(),
        overlayContent: (@Composable (Throwable) -> Unit)? = null,
    ) {
        val model = remember(coverModel) { coverModel() }
        var failure by remember(model) { mutableStateOf<Throwable?>(null) }
        val failed = failure
        if (failed != null && overlayContent != null) {
            overlayContent(failed)
            return
        }
        AsyncImage(
            model = model,
            contentDescription = null,
            modifier = modifier,
            contentScale = imageOptions.contentScale,
            onError = { failure = it.result.throwable },
        )
    }
}
