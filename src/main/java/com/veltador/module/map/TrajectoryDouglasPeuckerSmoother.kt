/*
 * Turns a raw track into a lighter, smoother polyline in three passes run by smoothTrajectory.
 * First it drops points too close to the last kept one, then Douglas-Peucker keeps only points
 * that bend the path by more than epsilon metres, and finally Catmull-Rom fills each remaining
 * segment with evenly spaced samples. Each stage returns early at two or fewer points, since there
 * is nothing left to thin or curve. The class holds no mutable state beyond its two defaults.
 */
package com.veltador.module.map

import com.veltador.core.algorithm.coordinate.GeoPoint
import com.veltador.core.algorithm.kinematics.SensorFusionPdrEngine

/**
 * 轨迹平滑器
 * 
 * 1. 过滤间距过小的抖动点。
 * 2. Douglas-Peucker 简化：按垂直距离阈值 (epsilon) 剔除冗余点。
 * 3. Catmull-Rom 样条插值：在关键点之间生成平滑曲线。
 */
class TrajectoryDouglasPeuckerSmoother(
    private val defaultEpsilonMeters: Double = 2.2,
    private val splineSubdivisionsPerSegment: Int = 5
) {

    /**
     * 平滑流水线（先微噪声过滤、再简化、最后样条平滑）
     */
    fun smoothTrajectory(
        rawPoints: List<GeoPoint>,
        epsilonMeters: Double = defaultEpsilonMeters,
        subdivisions: Int = splineSubdivisionsPerSegment
    ): List<GeoPoint> {
        if (rawPoints.size <= 2) return rawPoints

        // 1. 第一步：过滤相距不足 0.5 米的抖动点
        val noiseFiltered = filterMicroJitterPoints(rawPoints, minDistanceMeters = 0.5)
        if (noiseFiltered.size <= 2) return noiseFiltered

        // 2. 第二步：提取关键点（Douglas-Peucker）
        val simplified = douglasPeuckerSimplify(noiseFiltered, epsilonMeters)
        if (simplified.size <= 2 || subdivisions <= 1) return simplified

        // 3. 第三步：样条插值补点（Catmull-Rom）
        return interpolateCatmullRomSpline(simplified, subdivisions)
    }

    /**
     * Douglas-Peucker 递归简化算法
     */
    fun douglasPeuckerSimplify(points: List<GeoPoint>, epsilonMeters: Double): List<GeoPoint> {
        if (points.size < 3) return points

        var maxDistance = 0.0
        // If every interior point lies exactly on the line, pivotIndex stays 0 and only the
        // endpoints survive.
        var pivotIndex = 0
        val start = points.first()
        val end = points.last()

        // 寻找离由首尾构成的直线距离最大的拐点
        for (i in 1 until points.lastIndex) {
            val dist = perpendicularDistanceMeters(points[i], start, end)
            if (dist > maxDistance) {
                maxDistance = dist
                pivotIndex = i
            }
        }

        // 如果拐点误差超出容忍阈值，进行分段递归切割
        return if (maxDistance > epsilonMeters && pivotIndex > 0) {
            // Both halves include the pivot. For example, with A, B, C where B is 3 m off A–C and
            // epsilon is 2, the halves give [A, B] and [B, C], which join as A, B, C.
            val preceding = douglasPeuckerSimplify(points.subList(0, pivotIndex + 1), epsilonMeters)
            val following = douglasPeuckerSimplify(points.subList(pivotIndex, points.size), epsilonMeters)
            // 右子区间首元素已在左区间尾部包含，剔除重复锚点后拼接
            preceding.dropLast(1) + following
        } else {
            listOf(start, end) // 丢弃中间所有点
        }
    }

    /**
     * Catmull-Rom 样条插值
     */
    fun interpolateCatmullRomSpline(controlPoints: List<GeoPoint>, subdivisions: Int): List<GeoPoint> {
        if (controlPoints.size < 3 || subdivisions <= 1) return controlPoints

        // The capacity is exact: with 3 control points and 5 subdivisions, 2 × 5 + 1 gives 11
        // points.
        val result = ArrayList<GeoPoint>((controlPoints.size - 1) * subdivisions + 1)

        // 首尾段缺少的控制点用端点补足
        val totalSize = controlPoints.size
        for (i in 0 until totalSize - 1) {
            // Repeating an endpoint as the missing outer control point keeps the first and last
            // segments defined.
            val p0 = if (i == 0) controlPoints[0] else controlPoints[i - 1]
            val p1 = controlPoints[i]
            val p2 = controlPoints[i + 1]
            val p3 = if (i + 2 < totalSize) controlPoints[i + 2] else controlPoints[totalSize - 1]

            for (step in 0 until subdivisions) {
                // With 5 subdivisions, t runs 0, 0.2 … 0.8. t = 1 is skipped because it equals the
                // next segment's t = 0.
                val t = step.toDouble() / subdivisions
                result.add(catmullRomPoint(p0, p1, p2, p3, t))
            }
        }
        result.add(controlPoints.last()) // 补上终点
        return result
    }

    // Catmull-Rom 基函数坐标合成
    private fun catmullRomPoint(
        p0: GeoPoint,
        p1: GeoPoint,
        p2: GeoPoint,
        p3: GeoPoint,
        t: Double
    ): GeoPoint {
        // At t = 0 this reduces to p1 and at t = 1 to p2, so the curve passes through every
        // control point. Latitude and longitude are blended as plain numbers.
        val t2 = t * t
        val t3 = t2 * t

        // 纬度、经度分别插值
        val latInterpolated = 0.5 * (
            (2.0 * p1.latitude) +
            (-p0.latitude + p2.latitude) * t +
            (2.0 * p0.latitude - 5.0 * p1.latitude + 4.0 * p2.latitude - p3.latitude) * t2 +
            (-p0.latitude + 3.0 * p1.latitude - 3.0 * p2.latitude + p3.latitude) * t3
        )

        val lonInterpolated = 0.5 * (
            (2.0 * p1.longitude) +
            (-p0.longitude + p2.longitude) * t +
            (2.0 * p0.longitude - 5.0 * p1.longitude + 4.0 * p2.longitude - p3.longitude) * t2 +
            (-p0.longitude + 3.0 * p1.longitude - 3.0 * p2.longitude + p3.longitude) * t3
        )

        return GeoPoint(latitude = latInterpolated, longitude = lonInterpolated)
    }

    private fun filterMicroJitterPoints(points: List<GeoPoint>, minDistanceMeters: Double): List<GeoPoint> {
        if (points.isEmpty()) return emptyList()
        val filtered = ArrayList<GeoPoint>(points.size)
        // Distance is measured from the last kept point, so slow drift still gets kept: with 0.3 m
        // spacing, the 0.3 m point is dropped and the 0.6 m one kept.
        var lastAccepted = points.first()
        filtered.add(lastAccepted)

        // The last index is excluded so the endpoint is added exactly once below, however close it
        // is.
        for (i in 1 until points.lastIndex) {
            val current = points[i]
            val dist = SensorFusionPdrEngine.haversineMeters(lastAccepted.latitude, lastAccepted.longitude, current.latitude, current.longitude)
            if (dist >= minDistanceMeters) {
                lastAccepted = current
                filtered.add(current)
            }
        }
        if (points.size > 1) {
            filtered.add(points.last())
        }
        return filtered
    }

    // 基于局部平面投影计算点到线段的距离
    private fun perpendicularDistanceMeters(point: GeoPoint, lineStart: GeoPoint, lineEnd: GeoPoint): Double {
        val latFactor = 111320.0 // 纬度 1度 约为 111.32 公里
        // Uses a flat projection around lineStart. Clamping the cosine keeps lonFactor at least
        // 11132 m per degree near the poles, and at 60° latitude one degree of longitude is 55660
        // m.
        val lonFactor = latFactor * Math.cos(lineStart.latitude * Math.PI / 180.0).coerceAtLeast(0.1)

        val xP = (point.longitude - lineStart.longitude) * lonFactor
        val yP = (point.latitude - lineStart.latitude) * latFactor
        val xV = (lineEnd.longitude - lineStart.longitude) * lonFactor
        val yV = (lineEnd.latitude - lineStart.latitude) * latFactor

        val segmentLengthSq = xV * xV + yV * yV
        // If start and end are under about 1 mm apart, as when a loop closes, the distance falls
        // back to distance from the start.
        if (segmentLengthSq < 1e-6) {
            val dx = xP
            val dy = yP
            return Math.sqrt(dx * dx + dy * dy)
        }

        val t = (xP * xV + yP * yV) / segmentLengthSq
        // Clamping measures to the nearest endpoint when the foot falls outside the segment, so
        // this is distance to the segment, not to the infinite line.
        val clampedT = t.coerceIn(0.0, 1.0)
        val dx = xP - clampedT * xV
        val dy = yP - clampedT * yV
        return Math.sqrt(dx * dx + dy * dy)
    }
}
