/*
 * Draws a small round floating action button with a back arrow, using theme colours by default and
 * passing each tap straight to the caller's onClick handler.
 */
package com.synedor.common.widget

import androidx.compose.foundation.layout.size
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.synedor.common.theme.ThemeColors

@Composable
fun BackButton(
    modifier: Modifier = Modifier,
    containerColor: Color = ThemeColors.hint,
    contentColor: Color = ThemeColors.onPrimaryDisabled,
    onClick: () -> Unit,
) {
    FloatingActionButton(
        onClick = { onClick() },
        modifier = modifier
            .size(40.dp),
        backgroundColor = containerColor,
        contentColor = contentColor,
    ) {
        // With a null content description, the arrow is treated as decorative and gets no spoken
        // label.
        Icon(Icons.Default.ArrowBack, contentDescription = null)
    }
}
