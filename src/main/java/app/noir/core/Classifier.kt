/*
 * Works out, from an app's package name and its endpoint URLs, which vendor the app belongs to and
 * which Category it falls in. vendor first tries the package-prefix table in list order, then
 * scores endpoint hosts against vendor domain lists and takes the highest count. category first
 * checks an exact table of package names, then runs an ordered chain of keyword tests in which the
 * first match wins. The object holds only read-only lookup tables and keeps no state between
 * calls, so vendor and category can be called in any order.
 */
package app.noir.core

/**
 * Classifies who a capability belongs to (vendor) and what it does (category).
 *
 * Vendor: matched by package prefix first, then by which vendor the endpoint hosts point at most often.
 * Category: a curated list of known packages first, then keyword heuristics on the package name and
 * endpoints, falling back to SYSTEM or OTHER.
 */
object Classifier {

    // ---- package prefix → vendor ----
    private val PACKAGE_RULES: List<Pair<String, List<String>>> = listOf(
        "OPPO" to listOf("com.heytap.", "com.oplus.", "com.coloros.", "com.oppo.", "com.nearme."),
        "vivo" to listOf("com.vivo.", "com.bbk."),
        "Huawei" to listOf("com.huawei.", "com.hihonor."),
        "Samsung" to listOf("com.samsung.", "com.sec.android."),
        "Tencent" to listOf("com.tencent."),
        "ByteDance" to listOf("com.ss.android.", "com.bytedance."),
        "Alibaba" to listOf("com.taobao.", "com.tmall.", "com.alibaba.", "com.alipay.", "com.eg.android.alipaygphone", "com.ant."),
        "Baidu" to listOf("com.baidu."),
        "Xiaomi" to listOf("com.xiaomi.", "com.miui.", "com.mi.", "miui."),
        "Google" to listOf("com.google.", "com.android.vending", "com.android.chrome", "com.android.gms", "com.android.gsf"),
        "Meituan" to listOf("com.sankuai.", "com.meituan.", "com.dianping."),
        "Pinduoduo" to listOf("com.xunmeng.pinduoduo", "com.xunmeng."),
        "JD" to listOf("com.jingdong."),
        "Bilibili" to listOf("tv.danmaku.bili", "com.bilibili."),
        "Kuaishou" to listOf("com.smile.gifmaker", "com.kuaishou."),
        "Weibo" to listOf("com.sina.weibo"),
        "Sogou" to listOf("com.sohu.inputmethod.sogou", "com.sogou."),
        "iFlytek" to listOf("com.iflytek."),
        "NetEase" to listOf("com.netease.", "com.online.163."),
        "Mihoyo" to listOf("com.mihoyo."),
        "UnionPay" to listOf("com.unionpay."),
        "Umeng" to listOf("com.umeng."),
    )

    // ---- endpoint host → vendor ----
    private val VENDOR_DOMAINS: List<Pair<String, List<String>>> = listOf(
        "Xiaomi" to listOf("xiaomi.com", "miui.com", "mi.com", "xiaomi.net"),
        "OPPO" to listOf("heytap.com", "heytapmobi.com", "oppomobile.com", "coloros.com", "oplus.com", "nearme.com", "wanyol.com"),
        "vivo" to listOf("vivo.com.cn", "vivo.com", "iqoo.com"),
        "Huawei" to listOf("huawei.com", "hicloud.com", "hihonor.com"),
        "Samsung" to listOf("samsung.com", "samsungapps.com"),
        "Tencent" to listOf("qq.com", "tencent.com", "tencent-cloud.net", "weixin.qq.com"),
        "Alibaba" to listOf("alibaba.com", "aliyun.com", "taobao.com", "tmall.com", "amap.com", "ucweb.com", "uc.cn", "alipay.com"),
        "Baidu" to listOf("baidu.com", "bdstatic.com", "bcebos.com"),
        "ByteDance" to listOf("bytedance.com", "bytcdn.com", "zijieapi.com", "snssdk.com", "toutiao.com", "tiktokv.com", "pangle.io", "oceanengine.com"),
        "Google" to listOf("google.com", "googleapis.com", "gstatic.com", "youtube.com", "android.com"),
        "Meta" to listOf("facebook.com", "facebook.net", "instagram.com", "fb.com", "whatsapp.com"),
        "Meituan" to listOf("meituan.com", "dianping.com", "sankuai.com"),
        "Pinduoduo" to listOf("pinduoduo.com", "yangkeduo.com"),
        "JD" to listOf("jd.com", "360buy.com"),
        "Bilibili" to listOf("bilibili.com", "hdslb.com"),
        "Kuaishou" to listOf("kuaishou.com", "gifshow.com"),
        "Weibo" to listOf("weibo.com", "weibo.cn", "sina.com.cn"),
        "Sogou" to listOf("sogou.com", "sogoucdn.com"),
        "iFlytek" to listOf("iflytek.com", "voicecloud.cn"),
        "NetEase" to listOf("netease.com", "163.com", "126.net"),
        "Mihoyo" to listOf("mihoyo.com"),
        "UnionPay" to listOf("unionpay.com", "95516.com"),
        "Umeng" to listOf("umeng.com", "umengcloud.com"),
        "Firebase" to listOf("firebase.com", "firebaseio.com", "crashlytics.com"),
    )

    // ---- known packages ----
    private val KNOWN: Map<String, Category> = mapOf(
        "com.miui.analytics" to Category.TELEMETRY,
        "com.miui.misightservice" to Category.TELEMETRY,
        "com.xiaomi.security.onetrack" to Category.TELEMETRY,
        "com.miui.powerinsight" to Category.TELEMETRY,
        "com.miui.securitycenter" to Category.SECURITY,
        "com.miui.securitycore" to Category.SECURITY,
        "com.miui.securityadd" to Category.SECURITY,
        "com.miui.securitymanager" to Category.SECURITY,
        "com.miui.guardprovider" to Category.SECURITY,
        "com.bsp.catchlog" to Category.SECURITY,
        "com.miui.cleanmaster" to Category.SECURITY,
        "com.miui.systemadsolution" to Category.ADS,
        "com.xiaomi.market" to Category.APP_STORE,
        "com.android.vending" to Category.APP_STORE,
        "com.mobiletools.systemhelper" to Category.CARRIER,
        "com.xiaomi.xmsf" to Category.PUSH,
        "com.xiaomi.digitalkey" to Category.SYSTEM,
        "com.miui.screenrecorder" to Category.SYSTEM,
        "com.android.systemui" to Category.SYSTEM,
        "com.tencent.mm" to Category.SOCIAL,
        "com.tencent.mobileqq" to Category.SOCIAL,
        "com.eg.android.alipaygphone" to Category.FINANCE,
        "com.taobao.taobao" to Category.SHOPPING,
        "com.jingdong.app.mall" to Category.SHOPPING,
        "com.xunmeng.pinduoduo" to Category.SHOPPING,
        "tv.danmaku.bili" to Category.MEDIA,
        "com.google.android.youtube" to Category.MEDIA,
    )

    /** Vendor by package prefix, else the vendor whose domains the endpoint hosts match most often; null if none. */
    fun vendor(pkg: String, endpoints: List<String>): String? {
        // 1. package namespace
        val p = pkg.lowercase()
        // The package is lowercased before it is compared, so prefixes only match if they are
        // written in lowercase. Vendors are tried in list order and the first vendor with any
        // matching prefix wins. For example, "com.heytap.market" returns "OPPO" before the
        // endpoints are looked at.
        PACKAGE_RULES.firstOrNull { (_, prefixes) -> prefixes.any { p.startsWith(it) } }?.let { return it.first }

        // 2. who its endpoints point at — highest match count wins
        val hosts = endpoints.mapNotNull { Exposure.hostOf(it) }.filterNot(Domains::isIgnored)
        // Returns null without scoring when no host is left. This happens when endpoints is empty,
        // when Exposure.hostOf gave null for every entry, or when Domains.isIgnored removed every
        // host.
        if (hosts.isEmpty()) return null
        // Holds one count per vendor; a vendor only gets an entry once at least one of its hosts
        // has matched.
        val scores = HashMap<String, Int>()
        // Every host is checked against every vendor, so a single host can add to the scores of
        // several vendors. Repeated hosts are counted each time they appear.
        for ((vendor, domains) in VENDOR_DOMAINS) for (h in hosts) {
            // A host matches when it equals a listed domain or ends in "." followed by that
            // domain. So "weixin.qq.com" matches "qq.com", but "notqq.com" does not. Because of
            // any, a host adds at most one to each vendor. Hosts are compared exactly as
            // Exposure.hostOf returned them, without lowercasing.
            if (domains.any { h == it || h.endsWith(".$it") }) scores[vendor] = (scores[vendor] ?: 0) + 1
        }
        // Example: the hosts api.xiaomi.com, a.mi.com and graph.facebook.com give Xiaomi 2 and
        // Meta 1, so the result is "Xiaomi". When no host matched, scores is empty and the result
        // is null. On a tie, the winner depends on HashMap iteration order, not on the order of
        // VENDOR_DOMAINS.
        return scores.maxByOrNull { it.value }?.key
    }

    /** Category from the known list, else keyword heuristics on the package name and endpoints. */
    fun category(pkg: String, endpoints: List<String>, permissions: List<String>, isSystem: Boolean = false): Category {
        // This is an exact lookup on the lowercased package, and every key in KNOWN is lowercase.
        // Because it returns before the keyword chain runs, an entry here overrides the
        // heuristics. For example, "com.tencent.mobileqq" gets SOCIAL here, while the chain would
        // give it OTHER when its endpoints match no keyword and it is not a system app.
        KNOWN[pkg.lowercase()]?.let { return it }

        // heuristic: package name (and endpoints) describe purpose
        val p = pkg.lowercase()
        // Endpoints are lowercased and joined with spaces. Only the second CARRIER test and the
        // TELEMETRY and ADS regexes read this text; every other test looks at the package name
        // alone.
        val e = endpoints.joinToString(" ").lowercase()
        // Joining with a space lets regex tokens sit at the boundary between the package name and
        // an endpoint. The regexes only match whole tokens, so "com.miui.analytics" counts as
        // telemetry but "statusbar" does not match "stat". The plain substring tests in the chain
        // below have no such boundary, and the first branch that is true wins. For example,
        // "com.example.videopay" becomes FINANCE because "pay" is tested before "video", and a
        // package containing "chrome" becomes TOOL before the GAME keywords are reached.
        val code = "$p $e"
        return when {
            ("dm.wo.com.cn" in p || ".simactivate" in p || "carrier" in p) -> Category.CARRIER
            ("dm.wo.com.cn" in e) -> Category.CARRIER
            ("inputmethod" in p || ".ime" in p || "sogou" in p || "iflytek" in p) -> Category.INPUT_METHOD
            ("market" in p || "vending" in p || "appstore" in p) -> Category.APP_STORE
            ("pay" in p || "wallet" in p || "unionpay" in p || "mipay" in p || ".bank" in p) -> Category.FINANCE
            ("taobao" in p || "tmall" in p || "jingdong" in p || "pinduoduo" in p || "idlefish" in p ||
                "meituan" in p || "dianping" in p || ".shop" in p) -> Category.SHOPPING
            ("bili" in p || "youtube" in p || "netflix" in p || "spotify" in p || "music" in p ||
                "video" in p || "douyin" in p || "kuaishou" in p || "iqiyi" in p || "youku" in p) -> Category.MEDIA
            ("browser" in p || "chrome" in p || "fileexplorer" in p || "translator" in p || "wps" in p || "notes" in p ||
                "calculator" in p || "recorder" in p || "camera" in p) -> Category.TOOL
            ("migame" in p || "gamecenter" in p || "minigame" in p ||
                "roblox" in p || "mihoyo" in p || "tmgp" in p || "game" in p) -> Category.GAME
            ("tencent.mm" in p || "whatsapp" in p || "instagram" in p || "telegram" in p || "twitter" in p || "facebook" in p) -> Category.SOCIAL
            (TELEMETRY.containsMatchIn(code)) -> Category.TELEMETRY
            (ADS.containsMatchIn(code)) -> Category.ADS
            ("security" in p || "guard" in p || "antivirus" in p || "virus" in p || "clean" in p ||
                "catchlog" in p) -> Category.SECURITY
            ("voice" in p || "asr" in p || "speech" in p || "xiaoai" in p ||
                "xiaomixiaoai" in p || "ai.engine" in p || "aiasst" in p) -> Category.AI_VOICE
            ("location" in p || "lbs" in p || "gps" in p || "map" in p ||
                "amap" in p || "metoknlp" in p) -> Category.LOCATION
            ("push" in p || "xmsf" in p || "firebase" in p || "umeng" in p || "getui" in p || "jpush" in p) -> Category.PUSH
            ("systemui" in p || ".settings" in p || ".home" in p || "launcher" in p) -> Category.SYSTEM
            else -> if (isSystem) Category.SYSTEM else Category.OTHER
        }
    }

    // Telemetry keywords, matched only as whole tokens bounded by . / _ - a space or the string ends.
    private val TELEMETRY = Regex("(^|[./_ -])(analytics|track|tracker|tracking|stat|stats|beacon|telemetry|misight|onetrack|logging)([./_ -]|$)")
    // Ad keywords, matched only as whole tokens bounded by . / _ - a space or the string ends.
    private val ADS = Regex("(^|[./_ -])(ads?|advert|advertising|doubleclick|pangle|sigmob)([./_ -]|$)")
}
