/*
 * Immutable record of one stored workout session's totals, with the unit of each value given in
 * its field name.
 */
package com.veltador.core.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Fields after prescriptionId default to false or zero, so callers may leave them out; as a data
 * class, equality compares every field.
 */
@Entity(tableName = "workout_sessions", indices = [Index("startTimeUtc"), Index("isSynced")])
data class WorkoutSessionEntity(
    @PrimaryKey val sessionId: String,
    val startTimeUtc: Long,
    val totalDistanceMeters: Double,
    val effectiveFastWalkSeconds: Int,
    val elevationGainMeters: Double,
    val caloriesKcal: Double,
    val prescriptionId: String,
    val isSynced: Boolean = false,
    @ColumnInfo(defaultValue = "0") val totalSteps: Int = 0,
    @ColumnInfo(defaultValue = "0") val activeDurationSec: Int = 0,
    @ColumnInfo(defaultValue = "0.0") val fatGrams: Double = 0.0,
    @ColumnInfo(defaultValue = "0.0") val carbsGrams: Double = 0.0,
    @ColumnInfo(defaultValue = "0.0") val banisterTrimp: Double = 0.0,
    @ColumnInfo(defaultValue = "0") val snapshotVersion: Long = 0
)
