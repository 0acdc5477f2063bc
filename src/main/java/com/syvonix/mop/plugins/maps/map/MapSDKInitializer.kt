package com.syvonix.mop.plugins.maps.map

/** The embedding app's map setting: which SDK the map component uses and its coordinate type. */
object MapSDKInitializer {
    enum class UsingMap { AUTO, AMAP, BAIDU, TENCENT, GOOGLE }

    var usingMap = UsingMap.AUTO
    var coordType = "gcj02"
}
