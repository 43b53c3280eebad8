/*
 * Abstracts a suspending lookup of recent resting heart rate, where null means none is available.
 */
package com.veltador.module.health

interface SystemRestingHeartRateProvider {
    suspend fun queryRecentRestingHeartRateBpm(): Int?
}
