/*
 * Fixed composable blocks for a profile tab: one empty block and one section label for lazy-list
 * items.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private object ProfileTabLambdas {
    val emptyContent: @Composable () -> Unit = {}
    val watchTogetherLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("BİRLİKTE İZLE")
    }
}
