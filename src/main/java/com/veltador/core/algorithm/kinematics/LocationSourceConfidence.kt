package com.veltador.core.algorithm.kinematics

import kotlinx.serialization.Serializable

/**
 * A coarse-grained provenance signal describing which kind of source a location is
 * currently based on.
 */
@Serializable
public enum class LocationSourceConfidence {

    /** GPS fix under open sky. */
    HIGH_GPS_OPEN_SKY,

    /** GPS degraded, e.g. in an urban canyon. */
    DEGRADED_URBAN_CANYON,

    /** No usable GPS; position comes from pedestrian dead reckoning only. */
    BLIND_TUNNEL_PDR_ONLY,
}
