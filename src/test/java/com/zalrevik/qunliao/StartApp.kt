/*
 * Opens MainActivity under Robolectric as a manual launcher and prints the loaded address and the
 * description of the page in use.
 */
package com.zalrevik.qunliao

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// 启动 App（README 的启动命令）：在 Robolectric 里打开 MainActivity，打印它加载的地址和所用的页面
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        // The qunliao.url system property, if set, overrides the address before the activity
        // starts.
        System.getProperty("qunliao.url")?.let { Prefs.setUrl(RuntimeEnvironment.getApplication(), it) }
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("已加载：" + shadowOf(webViewOf(act)).lastLoadedUrl)
        Thread.sleep(3000)  // 等后台那次页面同步
        println("页面：" + OfflinePage.describe(act))
    }
}
