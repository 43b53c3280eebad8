/*
 * Names the map vendor behind an IMapService: Baidu Map inside mainland China, Google Maps
 * everywhere else. BuildConfig.MAP_VENDOR holds one of these names as a string.
 */
package com.veltador.core.api

/**
 * 地图服务供应商：决定坐标系（BD-09 / WGS84）与离线区域下载的实现方。
 */
enum class MapVendor {
    /** Baidu Map, mainland China; coordinates are shown in BD-09. */
    BAIDU_MAP_CHINA,

    /** Google Maps, global; coordinates stay in WGS84. */
    GOOGLE_MAPS_GLOBAL
}
