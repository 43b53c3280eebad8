/*
 * A plain latitude/longitude pair in degrees, serializable with kotlinx.serialization. Which datum
 * it is in (WGS-84, GCJ-02 or BD-09) is told by the name of the field or function that holds it.
 */
package com.veltador.core.algorithm.coordinate

import kotlinx.serialization.Serializable

/**
 * One map position in decimal degrees.
 *
 * @property latitude degrees north, negative for south.
 * @property longitude degrees east, negative for west.
 */
@Serializable
data class GeoPoint(
    val latitude: Double,
    val longitude: Double
)
