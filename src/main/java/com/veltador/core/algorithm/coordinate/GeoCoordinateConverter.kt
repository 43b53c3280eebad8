/*
 * Converts WGS-84 positions (what GPS reports) to the datums that maps in mainland China use:
 * GCJ-02 (the national survey datum, used by AMap, Tencent and Google China) and BD-09 (Baidu's
 * datum, which adds a further shift on top of GCJ-02). It uses the widely published conversion
 * formula on the Krasovsky 1940 ellipsoid; outside mainland China GCJ-02 applies no offset.
 */
package com.veltador.core.algorithm.coordinate

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Stateless WGS-84 → GCJ-02 / BD-09 conversion.
 */
object GeoCoordinateConverter {
    /** Semi-major axis of the Krasovsky 1940 ellipsoid, in metres. */
    private const val KRASOVSKY_A = 6378245.0

    /** First eccentricity squared of the Krasovsky 1940 ellipsoid. */
    private const val KRASOVSKY_EE = 0.00669342162296594323

    /** Angle factor of Baidu's BD-09 shift. */
    private const val BD_X_PI = PI * 3000.0 / 180.0

    /**
     * Converts a WGS-84 position to GCJ-02. A position outside mainland China's bounding box is
     * returned unchanged, since GCJ-02 applies no offset there.
     */
    fun wgs84ToGcj02(lat: Double, lon: Double): GeoPoint {
        if (isOutOfChina(lat, lon)) return GeoPoint(lat, lon)
        var dLat = transformLat(lon - 105.0, lat - 35.0)
        var dLon = transformLon(lon - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - KRASOVSKY_EE * magic * magic
        val sqrtMagic = sqrt(magic)
        dLat = (dLat * 180.0) / ((KRASOVSKY_A * (1 - KRASOVSKY_EE)) / (magic * sqrtMagic) * PI)
        dLon = (dLon * 180.0) / (KRASOVSKY_A / sqrtMagic * cos(radLat) * PI)
        return GeoPoint(lat + dLat, lon + dLon)
    }

    /**
     * Converts a WGS-84 position to Baidu's BD-09: first to GCJ-02, then Baidu's own shift.
     */
    fun wgs84ToBd09(lat: Double, lon: Double): GeoPoint {
        val gcj = wgs84ToGcj02(lat, lon)
        val x = gcj.longitude
        val y = gcj.latitude
        val z = sqrt(x * x + y * y) + 0.00002 * sin(y * BD_X_PI)
        val theta = atan2(y, x) + 0.000003 * cos(x * BD_X_PI)
        return GeoPoint(latitude = z * sin(theta) + 0.006, longitude = z * cos(theta) + 0.0065)
    }

    /** The rough mainland-China bounding box used by the published formula. */
    private fun isOutOfChina(lat: Double, lon: Double): Boolean =
        lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271

    /** Latitude offset polynomial, with x = lon − 105 and y = lat − 35. */
    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    /** Longitude offset polynomial, with x = lon − 105 and y = lat − 35. */
    private fun transformLon(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }
}
