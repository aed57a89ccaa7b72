/*
 * Stand-in for eu.bambooapps:compose-material3-pullrefresh (not on the registry): the members the
 * photo grid calls, over the same pull-to-refresh of androidx.compose.material.
 */
@file:OptIn(ExperimentalMaterialApi::class)

package eu.bambooapps.material3.pullrefresh

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.material.pullrefresh.PullRefreshIndicator as MaterialPullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState as MaterialPullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh as materialPullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState as materialRememberPullRefreshState

class PullRefreshState internal constructor(internal val state: MaterialPullRefreshState)

@Composable
fun rememberPullRefreshState(refreshing: Boolean, onRefresh: () -> Unit): PullRefreshState =
    materialRememberPullRefreshState(refreshing, onRefresh).let { state -> remember(state) { PullRefreshState(state) } }

fun Modifier.pullRefresh(state: PullRefreshState): Modifier = materialPullRefresh(state.state)

@Composable
fun PullRefreshIndicator(refreshing: Boolean, state: PullRefreshState, modifier: Modifier = Modifier) =
    MaterialPullRefreshIndicator(refreshing, state.state, modifier)
