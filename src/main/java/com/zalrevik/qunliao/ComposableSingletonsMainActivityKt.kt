/*
 * Holds fixed composable lambdas that each render one Chinese string with Text, so every caller
 * shares one lambda instance per label; the RowScope receiver on most of them matches button
 * content slots.
 */
package com.zalrevik.qunliao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas for TextButton labels and dialog texts
object ComposableSingletonsMainActivityKt {
  internal val clearAndReload: @Composable RowScope.() -> Unit = { Text("清空并重载") }
  
  internal val cancelClear: @Composable RowScope.() -> Unit = { Text("取消") }
  
  internal val retry: @Composable RowScope.() -> Unit = { Text("重试") }
  
  internal val changeAddress: @Composable RowScope.() -> Unit = { Text("换个地址") }
  
  internal val cancelAddress: @Composable RowScope.() -> Unit = { Text("取消") }
  
  internal val saveAndOpen: @Composable RowScope.() -> Unit = { Text("保存并打开") }
  
  /**
   * These two have no RowScope receiver, so they fit plain title and text slots rather than button
   * content.
   */
  internal val clearCacheTitle: @Composable () -> Unit = { Text("清空缓存后重载？") }
  
  internal val clearCacheText: @Composable () -> Unit = { Text("会清掉网页缓存并重新加载。登录态存在本机、不会丢，但正在浏览的位置会回到首页。") }
}
