/*
 * A nested scroll connection that lets pre-scroll and fling events through untouched but claims
 * all scroll left over after the child has scrolled.
 */
package com.synedor.common.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Because onPostScroll returns the whole available offset, any scroll the child leaves unused is
 * reported as consumed here. Pre-scroll and both fling callbacks consume nothing. The object holds
 * no state, so a single instance can be shared.
 */
object NoOpNestedScrollConnection : NestedScrollConnection {
            // 预滚动：子组件滚动之前调用
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // 不消费任何滚动量，不阻止事件
                return Offset.Zero
            }

            // 后滚动：子组件滚动之后调用
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // 消费全部剩余滚动量
                return available
            }

            // 预惯性滚动：子组件惯性滚动之前调用
            override suspend fun onPreFling(available: Velocity): Velocity {
                // 使用默认实现，不消费惯性速度
                return super.onPreFling(available)
            }

            // 后惯性滚动：子组件惯性滚动之后调用
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                // 使用默认实现，不消费惯性速度
                return super.onPostFling(consumed, available)
            }
        }
