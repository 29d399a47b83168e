package app.noir.core.apk

import app.noir.core.Exposure
import java.io.File

/**
 * Best-effort data-harvesting SDK detection, either from the endpoints an app
 * contacted or from package directories in its decompiled sources.
 */
object Trackers {

    // endpoint host token -> canonical SDK name
    private val DOMAINS = listOf(
        "umeng.com" to "Umeng",
        "appsflyer.com" to "AppsFlyer",
        "adjust.com" to "Adjust",
        "facebook.com" to "Meta",
        "facebook.net" to "Meta",
        "firebase" to "Firebase",
        "crashlytics" to "Firebase",
        "bytedance" to "ByteDance",
        "zijieapi" to "ByteDance",
        "pangle" to "ByteDance",
        "qq.com" to "Tencent",
        "tencent" to "Tencent",
        "amap.com" to "Alibaba",
        "aliyun" to "Alibaba",
        "alibaba" to "Alibaba",
        "baidu.com" to "Baidu",
        "sogou.com" to "Sogou",
        "iflytek" to "iFlytek",
        "voicecloud" to "iFlytek",
        "sentry.io" to "Sentry",
        "mixpanel" to "Mixpanel",
        "amplitude.com" to "Amplitude",
        "onesignal.com" to "OneSignal",
        "bugly.qq.com" to "Bugly",
        "growingio.com" to "GrowingIO",
        "sensorsdata" to "Sensors",
        "getui" to "Getui",
        "jpush" to "JPush",
        "xmpush" to "MiPush",
        "umengcloud" to "Umeng"
    )

    // decompiled package path -> canonical SDK name (only when the sdk dir exists)
    private val PACKAGES = listOf(
        "com/umeng" to "Umeng",
        "com/appsflyer" to "AppsFlyer",
        "com/adjust" to "Adjust",
        "com/facebook" to "Meta",
        "com/google/firebase" to "Firebase",
        "com/bytedance" to "ByteDance",
        "com/tencent" to "Tencent",
        "com/alibaba" to "Alibaba",
        "com/baidu" to "Baidu",
        "com/sogou" to "Sogou",
        "com/iflytek" to "iFlytek",
        "io/sentry" to "Sentry",
        "com/mixpanel" to "Mixpanel",
        "com/amplitude" to "Amplitude",
        "com/onesignal" to "OneSignal",
        "com/tencent/bugly" to "Bugly",
        "com/growingio" to "GrowingIO",
        "com/sensorsdata" to "Sensors",
        "com/igexin" to "Getui",
        "cn/jpush" to "JPush",
        "com/xiaomi/push" to "MiPush"
    )

    fun fromEndpoints(urls: List<String>): Set<String> {
        // URLs for which Exposure.hostOf yields null are dropped rather than failing the scan.
        val hosts = urls.mapNotNull { Exposure.hostOf(it) }
        // A token hits when a host equals it, ends with "."+token, or has a dot-separated label
        // equal to it or starting with token+"-"; e.g. firebase-settings.crashlytics.com matches
        // two tokens but yields Firebase once, and bugly.qq.com yields both Tencent and Bugly.
        return DOMAINS.filter { (token, _) ->
            hosts.any { h -> h == token || h.endsWith(".$token") || h.split('.').any { it == token || it.startsWith("$token-") || it.startsWith("$token.") } }
        }.map { it.second }.toSortedSet()
    }

    fun fromSources(dir: File): Set<String> {
        // Looks in a sources subdirectory when one exists, otherwise in dir itself.
        val sources = File(dir, "sources").let { if (it.isDirectory) it else dir }
        if (!sources.isDirectory) return emptySet()
        // Nested paths both count: a com/tencent/bugly tree also implies com/tencent, so Tencent
        // and Bugly are both reported.
        return PACKAGES.filter { File(sources, it.first).exists() }.map { it.second }.toSortedSet()
    }
}
