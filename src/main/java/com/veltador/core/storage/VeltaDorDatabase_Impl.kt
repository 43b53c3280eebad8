/*
 * Builds the SQLite schema for the workout store and connects it to the database base class. An
 * open delegate creates, drops and checks two tables, workout_sessions and trajectory_chunks. Each
 * chunk row belongs to one session through sessionId and is deleted along with it. On open,
 * foreign keys are switched on before change tracking starts, so the cascade holds on every
 * connection. Schema checking compares the expected columns, keys and indices with what is read
 * from the live file, and fails with both descriptions at the first mismatch.
 */
package com.veltador.core.storage

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class VeltaDorDatabase_Impl : VeltaDorDatabase() {
  /**
   * Built on the first workoutDao() call and reused afterwards; lazy's default synchronized mode
   * means concurrent first calls still share one instance.
   */
  private val _workoutDao: Lazy<WorkoutDao> = lazy {
    WorkoutDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash passed here is the same literal that createAllTables writes into
    // room_master_table, so both places carry one value for schema version 2.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "37e13f8ee2f95fe2d3bcc3532a475373", "f7cf88931d6a6865bdc44e40dd651d31") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The columns from totalSteps to snapshotVersion have DEFAULT values, so rows inserted
        // without them get 0 or 0.0; onValidateSchema repeats these defaults as text and must
        // match this DDL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workout_sessions` (`sessionId` TEXT NOT NULL, `startTimeUtc` INTEGER NOT NULL, `totalDistanceMeters` REAL NOT NULL, `effectiveFastWalkSeconds` INTEGER NOT NULL, `elevationGainMeters` REAL NOT NULL, `caloriesKcal` REAL NOT NULL, `prescriptionId` TEXT NOT NULL, `isSynced` INTEGER NOT NULL, `totalSteps` INTEGER NOT NULL DEFAULT 0, `activeDurationSec` INTEGER NOT NULL DEFAULT 0, `fatGrams` REAL NOT NULL DEFAULT 0.0, `carbsGrams` REAL NOT NULL DEFAULT 0.0, `banisterTrimp` REAL NOT NULL DEFAULT 0.0, `snapshotVersion` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`sessionId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_workout_sessions_startTimeUtc` ON `workout_sessions` (`startTimeUtc`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_workout_sessions_isSynced` ON `workout_sessions` (`isSynced`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trajectory_chunks` (`chunkId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `chunkIndex` INTEGER NOT NULL, `wgs84PointsCompressedJson` TEXT NOT NULL, `pointCount` INTEGER NOT NULL, `createdAtUtc` INTEGER NOT NULL, `isSynced` INTEGER NOT NULL, FOREIGN KEY(`sessionId`) REFERENCES `workout_sessions`(`sessionId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // At most one chunk per (sessionId, chunkIndex); with the DAO's REPLACE strategy, a second
        // chunk with the same index replaces the earlier row instead of failing.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_trajectory_chunks_sessionId_chunkIndex` ON `trajectory_chunks` (`sessionId`, `chunkIndex`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trajectory_chunks_isSynced` ON `trajectory_chunks` (`isSynced`)")
        // INSERT OR REPLACE on a fixed id keeps room_master_table at a single hash row even if
        // creation runs again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '37e13f8ee2f95fe2d3bcc3532a475373')")
      }

      // Leaves room_master_table in place; only the two entity tables are dropped.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `workout_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `trajectory_chunks`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Starts change tracking for the two tables named in createInvalidationTracker on this
        // connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before a migration; this schema has no FTS
        // tables, as the empty shadow table map shows.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks workout_sessions and then trajectory_chunks, returning at the first table that
      // differs, so each failure reports only one table; success needs both to match exactly.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsWorkoutSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, not-null, primary key position and default text; position
        // 1 marks sessionId as the only key column, and 0 means not part of the key.
        _columnsWorkoutSessions.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("startTimeUtc", TableInfo.Column("startTimeUtc", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("totalDistanceMeters",
            TableInfo.Column("totalDistanceMeters", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("effectiveFastWalkSeconds",
            TableInfo.Column("effectiveFastWalkSeconds", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("elevationGainMeters",
            TableInfo.Column("elevationGainMeters", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("caloriesKcal", TableInfo.Column("caloriesKcal", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("prescriptionId", TableInfo.Column("prescriptionId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("isSynced", TableInfo.Column("isSynced", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Default "0" is compared as text against DEFAULT 0 in the DDL; the columns above have a
        // null default because their DDL has no DEFAULT clause.
        _columnsWorkoutSessions.put("totalSteps", TableInfo.Column("totalSteps", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("activeDurationSec",
            TableInfo.Column("activeDurationSec", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("fatGrams", TableInfo.Column("fatGrams", "REAL", true, 0, "0.0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("carbsGrams", TableInfo.Column("carbsGrams", "REAL", true, 0,
            "0.0", TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("banisterTrimp", TableInfo.Column("banisterTrimp", "REAL", true,
            0, "0.0", TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutSessions.put("snapshotVersion",
            TableInfo.Column("snapshotVersion", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys are expected on workout_sessions, so the set stays empty.
        val _foreignKeysWorkoutSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkoutSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorkoutSessions.add(TableInfo.Index("index_workout_sessions_startTimeUtc", false,
            listOf("startTimeUtc"), listOf("ASC")))
        _indicesWorkoutSessions.add(TableInfo.Index("index_workout_sessions_isSynced", false,
            listOf("isSynced"), listOf("ASC")))
        val _infoWorkoutSessions: TableInfo = TableInfo("workout_sessions", _columnsWorkoutSessions,
            _foreignKeysWorkoutSessions, _indicesWorkoutSessions)
        // read() builds the same kind of description from the live file, so equals can compare
        // columns, foreign keys and indices in one step.
        val _existingWorkoutSessions: TableInfo = read(connection, "workout_sessions")
        if (!_infoWorkoutSessions.equals(_existingWorkoutSessions)) {
          // The message names the entity class and prints the expected and found descriptions one
          // after the other, so a mismatch can be diagnosed from the text alone.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |workout_sessions(com.veltador.core.storage.WorkoutSessionEntity).
              | Expected:
              |""".trimMargin() + _infoWorkoutSessions + """
              |
              | Found:
              |""".trimMargin() + _existingWorkoutSessions)
        }
        val _columnsTrajectoryChunks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrajectoryChunks.put("chunkId", TableInfo.Column("chunkId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrajectoryChunks.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrajectoryChunks.put("chunkIndex", TableInfo.Column("chunkIndex", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrajectoryChunks.put("wgs84PointsCompressedJson",
            TableInfo.Column("wgs84PointsCompressedJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrajectoryChunks.put("pointCount", TableInfo.Column("pointCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrajectoryChunks.put("createdAtUtc", TableInfo.Column("createdAtUtc", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrajectoryChunks.put("isSynced", TableInfo.Column("isSynced", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrajectoryChunks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Argument order is referenced table, on-delete action, on-update action, child columns,
        // parent columns, matching ON DELETE CASCADE and ON UPDATE NO ACTION in the DDL.
        _foreignKeysTrajectoryChunks.add(TableInfo.ForeignKey("workout_sessions", "CASCADE",
            "NO ACTION", listOf("sessionId"), listOf("sessionId")))
        val _indicesTrajectoryChunks: MutableSet<TableInfo.Index> = mutableSetOf()
        // The unique flag is true only here, mirroring CREATE UNIQUE INDEX; the column order
        // sessionId then chunkIndex must match as well.
        _indicesTrajectoryChunks.add(TableInfo.Index("index_trajectory_chunks_sessionId_chunkIndex",
            true, listOf("sessionId", "chunkIndex"), listOf("ASC", "ASC")))
        _indicesTrajectoryChunks.add(TableInfo.Index("index_trajectory_chunks_isSynced", false,
            listOf("isSynced"), listOf("ASC")))
        val _infoTrajectoryChunks: TableInfo = TableInfo("trajectory_chunks",
            _columnsTrajectoryChunks, _foreignKeysTrajectoryChunks, _indicesTrajectoryChunks)
        val _existingTrajectoryChunks: TableInfo = read(connection, "trajectory_chunks")
        if (!_infoTrajectoryChunks.equals(_existingTrajectoryChunks)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |trajectory_chunks(com.veltador.core.storage.TrajectoryChunkEntity).
              | Expected:
              |""".trimMargin() + _infoTrajectoryChunks + """
              |
              | Found:
              |""".trimMargin() + _existingTrajectoryChunks)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because no FTS shadow tables or views depend on these tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Only these two tables are tracked; writes to either of them are what observers of their
    // queries are notified about.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "workout_sessions",
        "trajectory_chunks")
  }

  public override fun clearAllTables() {
    // The true flag tells the base class that foreign keys exist, since trajectory_chunks
    // references workout_sessions; both tables are cleared in the same call.
    super.performClear(true, "workout_sessions", "trajectory_chunks")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The converter list for WorkoutDao comes from its implementation, keyed by the DAO interface.
    _typeConvertersMap.put(WorkoutDao::class, WorkoutDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs are declared, so this set and the list from createAutoMigrations are
    // empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily created WorkoutDao_Impl, bound to this database.
   */
  public override fun workoutDao(): WorkoutDao = _workoutDao.value
}
