/*
 * Room database over the workout-session and trajectory-chunk tables, shared
 * as one lazily built process-wide instance from getInstance. The schema is at version 2: upgrades
 * from 1 run MIGRATION_1_2, and any other missing path drops and rebuilds the data.
 */
package com.veltador.core.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        WorkoutSessionEntity::class,
        TrajectoryChunkEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class VeltaDorDatabase : RoomDatabase() {

    abstract fun workoutDao(): WorkoutDao

    companion object {
        /**
         * Volatile makes a fully built instance visible to other threads for the unlocked first
         * check in getInstance.
         */
        @Volatile
        private var INSTANCE: VeltaDorDatabase? = null

        /**
         * Changing this name opens a different file and leaves existing data behind.
         */
        private const val DATABASE_NAME = "veltador_iwt_offline_first.db"

        val MIGRATION_1_2 = object : Migration(1, 2) {
            // Each added column is NOT NULL with a default, so rows already stored at version 1
            // get zero values instead of breaking the constraint.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 为 workout_sessions 表追加新增的营养素与结算快照字段
                db.execSQL("ALTER TABLE workout_sessions ADD COLUMN totalSteps INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE workout_sessions ADD COLUMN activeDurationSec INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE workout_sessions ADD COLUMN fatGrams REAL NOT NULL DEFAULT 0.0")
                db.execSQL("ALTER TABLE workout_sessions ADD COLUMN carbsGrams REAL NOT NULL DEFAULT 0.0")
                db.execSQL("ALTER TABLE workout_sessions ADD COLUMN banisterTrimp REAL NOT NULL DEFAULT 0.0")
                db.execSQL("ALTER TABLE workout_sessions ADD COLUMN snapshotVersion INTEGER NOT NULL DEFAULT 0")
            }
        }

        fun getInstance(context: Context): VeltaDorDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both missed the
                // first check from building two databases.
                INSTANCE ?: run {
                    // applicationContext keeps the singleton from holding an Activity; the
                    // destructive fallback wipes all tables whenever no migration covers the
                    // installed version.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        VeltaDorDatabase::class.java,
                        DATABASE_NAME
                    )
                    .addMigrations(MIGRATION_1_2)
                    // 兜底：缺少迁移路径时重建数据库 (destructive fallback)
                    .fallbackToDestructiveMigration()
                    .build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
