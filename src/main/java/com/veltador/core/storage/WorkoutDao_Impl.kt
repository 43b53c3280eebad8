/*
 * Stores and reads workout sessions and their trajectory chunks in two SQLite tables through a
 * Room database, implementing WorkoutDao. Writes go through two insert adapters that bind entity
 * fields to the positional parameters of INSERT OR REPLACE statements. Reads prepare a SELECT,
 * look up columns by name and copy each row into a new entity. Every operation gets a connection
 * from the shared RoomDatabase through performSuspending: read-only for queries, inside a
 * transaction for writes. Each operation closes its statement before returning. The sync path
 * reads rows whose isSynced is 0 in a fixed order, and then the mark methods set that flag to 1 by
 * id.
 */
package com.veltador.core.storage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds no state besides the injected RoomDatabase and two insert adapters, so each call gets its
 * own connection and statement from __db and nothing carries over between calls.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WorkoutDao_Impl(
  private val __db: RoomDatabase,
) : WorkoutDao {
  /**
   * Binds all fourteen session columns in the order of the column list; because the statement is
   * INSERT OR REPLACE, a row that conflicts on a primary or unique key is deleted and the new one
   * is inserted in its place instead of failing.
   */
  private val insertAdapterOfWorkoutSessionEntity: EntityInsertAdapter<WorkoutSessionEntity> =
      object : EntityInsertAdapter<WorkoutSessionEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `workout_sessions` (`sessionId`,`startTimeUtc`,`totalDistanceMeters`,`effectiveFastWalkSeconds`,`elevationGainMeters`,`caloriesKcal`,`prescriptionId`,`isSynced`,`totalSteps`,`activeDurationSec`,`fatGrams`,`carbsGrams`,`banisterTrimp`,`snapshotVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Parameter indexes are 1-based and must match each column's position in createQuery; swapping
    // two numbers would store a value in the wrong column without error whenever SQLite accepts
    // the type.
    protected override fun bind(statement: SQLiteStatement, entity: WorkoutSessionEntity) {
      statement.bindText(1, entity.sessionId)
      statement.bindLong(2, entity.startTimeUtc)
      statement.bindDouble(3, entity.totalDistanceMeters)
      // Int fields are widened to Long because SQLite binds integers as 64-bit values; every
      // reader below narrows them back with toInt().
      statement.bindLong(4, entity.effectiveFastWalkSeconds.toLong())
      statement.bindDouble(5, entity.elevationGainMeters)
      statement.bindDouble(6, entity.caloriesKcal)
      statement.bindText(7, entity.prescriptionId)
      // SQLite has no boolean type, so true is stored as 1 and false as 0; the readers turn any
      // nonzero value back into true.
      val _tmp: Int = if (entity.isSynced) 1 else 0
      statement.bindLong(8, _tmp.toLong())
      statement.bindLong(9, entity.totalSteps.toLong())
      statement.bindLong(10, entity.activeDurationSec.toLong())
      statement.bindDouble(11, entity.fatGrams)
      statement.bindDouble(12, entity.carbsGrams)
      statement.bindDouble(13, entity.banisterTrimp)
      statement.bindLong(14, entity.snapshotVersion)
    }
  }

  /**
   * Binds chunk rows the same way as the session adapter; with INSERT OR REPLACE, a chunk that
   * carries an existing nonzero chunkId overwrites that row instead of adding another.
   */
  private val insertAdapterOfTrajectoryChunkEntity: EntityInsertAdapter<TrajectoryChunkEntity> =
      object : EntityInsertAdapter<TrajectoryChunkEntity>() {
    // A chunkId of 0 becomes NULL so SQLite assigns a new row id.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `trajectory_chunks` (`chunkId`,`sessionId`,`chunkIndex`,`wgs84PointsCompressedJson`,`pointCount`,`createdAtUtc`,`isSynced`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: TrajectoryChunkEntity) {
      // The raw id is bound even when it is 0, because the conversion to NULL happens in the SQL;
      // a nonzero id is kept as an explicit key.
      statement.bindLong(1, entity.chunkId)
      statement.bindText(2, entity.sessionId)
      statement.bindLong(3, entity.chunkIndex.toLong())
      statement.bindText(4, entity.wgs84PointsCompressedJson)
      statement.bindLong(5, entity.pointCount.toLong())
      statement.bindLong(6, entity.createdAtUtc)
      val _tmp: Int = if (entity.isSynced) 1 else 0
      statement.bindLong(7, _tmp.toLong())
    }
  }

  /**
   * Runs on a writable connection inside a transaction (isReadOnly false, inTransaction true); if
   * the insert throws, the transaction rolls back and the exception reaches the suspending caller.
   */
  public override suspend fun upsertWorkoutSession(session: WorkoutSessionEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    insertAdapterOfWorkoutSessionEntity.insert(_connection, session)
  }

  /**
   * Inserts the whole list through one adapter call inside one transaction, so a failure on any
   * chunk rolls back the ones before it; an empty list writes nothing.
   */
  public override suspend fun insertTrajectoryChunks(chunks: List<TrajectoryChunkEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    insertAdapterOfTrajectoryChunkEntity.insert(_connection, chunks)
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun saveCompletedWorkoutWithChunks(session: WorkoutSessionEntity,
      chunks: List<TrajectoryChunkEntity>): Unit = performInTransactionSuspending(__db) {
    // super@WorkoutDao_Impl calls the body declared in the WorkoutDao interface, and any DAO calls
    // it makes on this object run on the surrounding transaction, so its writes commit or roll
    // back as one unit.
    super@WorkoutDao_Impl.saveCompletedWorkoutWithChunks(session, chunks)
  }

  /**
   * Runs the query when the Flow is collected and runs it again whenever Room reports a change to
   * workout_sessions; each emission is a new list, with the latest startTimeUtc first.
   */
  public override fun observeAllSessions(): Flow<List<WorkoutSessionEntity>> {
    val _sql: String = "SELECT * FROM workout_sessions ORDER BY startTimeUtc DESC"
    // false means the query runs without a transaction; the table array is what Room watches, so a
    // change to any table not listed here will not trigger a new emission.
    return createFlow(__db, false, arrayOf("workout_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name rather than position, so SELECT * maps correctly whatever the
        // table's column order is; a missing column throws before any row is read.
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfStartTimeUtc: Int = getColumnIndexOrThrow(_stmt, "startTimeUtc")
        val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt,
            "totalDistanceMeters")
        val _columnIndexOfEffectiveFastWalkSeconds: Int = getColumnIndexOrThrow(_stmt,
            "effectiveFastWalkSeconds")
        val _columnIndexOfElevationGainMeters: Int = getColumnIndexOrThrow(_stmt,
            "elevationGainMeters")
        val _columnIndexOfCaloriesKcal: Int = getColumnIndexOrThrow(_stmt, "caloriesKcal")
        val _columnIndexOfPrescriptionId: Int = getColumnIndexOrThrow(_stmt, "prescriptionId")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfTotalSteps: Int = getColumnIndexOrThrow(_stmt, "totalSteps")
        val _columnIndexOfActiveDurationSec: Int = getColumnIndexOrThrow(_stmt,
            "activeDurationSec")
        val _columnIndexOfFatGrams: Int = getColumnIndexOrThrow(_stmt, "fatGrams")
        val _columnIndexOfCarbsGrams: Int = getColumnIndexOrThrow(_stmt, "carbsGrams")
        val _columnIndexOfBanisterTrimp: Int = getColumnIndexOrThrow(_stmt, "banisterTrimp")
        val _columnIndexOfSnapshotVersion: Int = getColumnIndexOrThrow(_stmt, "snapshotVersion")
        val _result: MutableList<WorkoutSessionEntity> = mutableListOf()
        // step() returns false once the rows run out, so an empty table emits an empty list rather
        // than null.
        while (_stmt.step()) {
          val _item: WorkoutSessionEntity
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpStartTimeUtc: Long
          _tmpStartTimeUtc = _stmt.getLong(_columnIndexOfStartTimeUtc)
          val _tmpTotalDistanceMeters: Double
          _tmpTotalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters)
          val _tmpEffectiveFastWalkSeconds: Int
          // toInt() keeps only the low 32 bits, so a stored 3000000000 would read back as
          // -1294967296.
          _tmpEffectiveFastWalkSeconds = _stmt.getLong(_columnIndexOfEffectiveFastWalkSeconds).toInt()
          val _tmpElevationGainMeters: Double
          _tmpElevationGainMeters = _stmt.getDouble(_columnIndexOfElevationGainMeters)
          val _tmpCaloriesKcal: Double
          _tmpCaloriesKcal = _stmt.getDouble(_columnIndexOfCaloriesKcal)
          val _tmpPrescriptionId: String
          _tmpPrescriptionId = _stmt.getText(_columnIndexOfPrescriptionId)
          val _tmpIsSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _tmpIsSynced = _tmp != 0
          val _tmpTotalSteps: Int
          _tmpTotalSteps = _stmt.getLong(_columnIndexOfTotalSteps).toInt()
          val _tmpActiveDurationSec: Int
          _tmpActiveDurationSec = _stmt.getLong(_columnIndexOfActiveDurationSec).toInt()
          val _tmpFatGrams: Double
          _tmpFatGrams = _stmt.getDouble(_columnIndexOfFatGrams)
          val _tmpCarbsGrams: Double
          _tmpCarbsGrams = _stmt.getDouble(_columnIndexOfCarbsGrams)
          val _tmpBanisterTrimp: Double
          _tmpBanisterTrimp = _stmt.getDouble(_columnIndexOfBanisterTrimp)
          val _tmpSnapshotVersion: Long
          _tmpSnapshotVersion = _stmt.getLong(_columnIndexOfSnapshotVersion)
          // The constructor arguments are positional and must follow WorkoutSessionEntity's
          // parameter order; adding a column means changing this call, the adapter's SQL and its
          // bind indexes together.
          _item =
              WorkoutSessionEntity(_tmpSessionId,_tmpStartTimeUtc,_tmpTotalDistanceMeters,_tmpEffectiveFastWalkSeconds,_tmpElevationGainMeters,_tmpCaloriesKcal,_tmpPrescriptionId,_tmpIsSynced,_tmpTotalSteps,_tmpActiveDurationSec,_tmpFatGrams,_tmpCarbsGrams,_tmpBanisterTrimp,_tmpSnapshotVersion)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a row conversion
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up at most one session by id and returns null when no row matches.
   */
  public override suspend fun getSessionById(sessionId: String): WorkoutSessionEntity? {
    val _sql: String = "SELECT * FROM workout_sessions WHERE sessionId = ? LIMIT 1"
    // The arguments true and false open a read-only connection with no transaction, the mode every
    // plain query in this class uses.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a parameter at index 1, so quote characters in sessionId are compared
        // as data and never change the SQL text.
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfStartTimeUtc: Int = getColumnIndexOrThrow(_stmt, "startTimeUtc")
        val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt,
            "totalDistanceMeters")
        val _columnIndexOfEffectiveFastWalkSeconds: Int = getColumnIndexOrThrow(_stmt,
            "effectiveFastWalkSeconds")
        val _columnIndexOfElevationGainMeters: Int = getColumnIndexOrThrow(_stmt,
            "elevationGainMeters")
        val _columnIndexOfCaloriesKcal: Int = getColumnIndexOrThrow(_stmt, "caloriesKcal")
        val _columnIndexOfPrescriptionId: Int = getColumnIndexOrThrow(_stmt, "prescriptionId")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfTotalSteps: Int = getColumnIndexOrThrow(_stmt, "totalSteps")
        val _columnIndexOfActiveDurationSec: Int = getColumnIndexOrThrow(_stmt,
            "activeDurationSec")
        val _columnIndexOfFatGrams: Int = getColumnIndexOrThrow(_stmt, "fatGrams")
        val _columnIndexOfCarbsGrams: Int = getColumnIndexOrThrow(_stmt, "carbsGrams")
        val _columnIndexOfBanisterTrimp: Int = getColumnIndexOrThrow(_stmt, "banisterTrimp")
        val _columnIndexOfSnapshotVersion: Int = getColumnIndexOrThrow(_stmt, "snapshotVersion")
        val _result: WorkoutSessionEntity?
        if (_stmt.step()) {
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpStartTimeUtc: Long
          _tmpStartTimeUtc = _stmt.getLong(_columnIndexOfStartTimeUtc)
          val _tmpTotalDistanceMeters: Double
          _tmpTotalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters)
          val _tmpEffectiveFastWalkSeconds: Int
          _tmpEffectiveFastWalkSeconds = _stmt.getLong(_columnIndexOfEffectiveFastWalkSeconds).toInt()
          val _tmpElevationGainMeters: Double
          _tmpElevationGainMeters = _stmt.getDouble(_columnIndexOfElevationGainMeters)
          val _tmpCaloriesKcal: Double
          _tmpCaloriesKcal = _stmt.getDouble(_columnIndexOfCaloriesKcal)
          val _tmpPrescriptionId: String
          _tmpPrescriptionId = _stmt.getText(_columnIndexOfPrescriptionId)
          val _tmpIsSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _tmpIsSynced = _tmp != 0
          val _tmpTotalSteps: Int
          _tmpTotalSteps = _stmt.getLong(_columnIndexOfTotalSteps).toInt()
          val _tmpActiveDurationSec: Int
          _tmpActiveDurationSec = _stmt.getLong(_columnIndexOfActiveDurationSec).toInt()
          val _tmpFatGrams: Double
          _tmpFatGrams = _stmt.getDouble(_columnIndexOfFatGrams)
          val _tmpCarbsGrams: Double
          _tmpCarbsGrams = _stmt.getDouble(_columnIndexOfCarbsGrams)
          val _tmpBanisterTrimp: Double
          _tmpBanisterTrimp = _stmt.getDouble(_columnIndexOfBanisterTrimp)
          val _tmpSnapshotVersion: Long
          _tmpSnapshotVersion = _stmt.getLong(_columnIndexOfSnapshotVersion)
          _result =
              WorkoutSessionEntity(_tmpSessionId,_tmpStartTimeUtc,_tmpTotalDistanceMeters,_tmpEffectiveFastWalkSeconds,_tmpElevationGainMeters,_tmpCaloriesKcal,_tmpPrescriptionId,_tmpIsSynced,_tmpTotalSteps,_tmpActiveDurationSec,_tmpFatGrams,_tmpCarbsGrams,_tmpBanisterTrimp,_tmpSnapshotVersion)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds up effectiveFastWalkSeconds for sessions whose startTimeUtc is at or after the cutoff;
   * the bound is inclusive. For example, sessions of 600 and 900 seconds after the cutoff and one
   * of 300 seconds before it give 1500.
   */
  public override suspend fun getTotalEffectiveFastWalkSecondsSince(sinceEpochUtcMs: Long): Int {
    // SUM over zero rows is NULL in SQL; COALESCE turns that into 0, so a period with no sessions
    // returns 0.
    val _sql: String =
        "SELECT COALESCE(SUM(effectiveFastWalkSeconds), 0) FROM workout_sessions WHERE startTimeUtc >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sinceEpochUtcMs)
        val _result: Int
        // An aggregate without GROUP BY always yields exactly one row; column 0 is that computed
        // value.
        if (_stmt.step()) {
          // SQLite adds the values as a 64-bit integer, and toInt() then keeps only the low 32
          // bits, so a total above Int.MAX_VALUE comes back negative.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one session's chunks sorted by ascending chunkIndex, so list position follows
   * chunkIndex even when the chunks were inserted out of order; an unknown sessionId gives an
   * empty list.
   */
  public override suspend fun getTrajectoryChunksForSession(sessionId: String):
      List<TrajectoryChunkEntity> {
    val _sql: String =
        "SELECT * FROM trajectory_chunks WHERE sessionId = ? ORDER BY chunkIndex ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfChunkId: Int = getColumnIndexOrThrow(_stmt, "chunkId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _columnIndexOfWgs84PointsCompressedJson: Int = getColumnIndexOrThrow(_stmt,
            "wgs84PointsCompressedJson")
        val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "pointCount")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _result: MutableList<TrajectoryChunkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrajectoryChunkEntity
          val _tmpChunkId: Long
          _tmpChunkId = _stmt.getLong(_columnIndexOfChunkId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpChunkIndex: Int
          _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
          val _tmpWgs84PointsCompressedJson: String
          _tmpWgs84PointsCompressedJson = _stmt.getText(_columnIndexOfWgs84PointsCompressedJson)
          val _tmpPointCount: Int
          _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          val _tmpIsSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _tmpIsSynced = _tmp != 0
          // As with sessions, the arguments follow TrajectoryChunkEntity's parameter order, which
          // must stay aligned with the chunk adapter's column list.
          _item =
              TrajectoryChunkEntity(_tmpChunkId,_tmpSessionId,_tmpChunkIndex,_tmpWgs84PointsCompressedJson,_tmpPointCount,_tmpCreatedAtUtc,_tmpIsSynced)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the sessions whose flag is exactly 0, oldest start first; any nonzero flag, which the
   * readers map to true, is left out, so the query and the boolean conversion agree.
   */
  public override suspend fun getUnsyncedSessions(): List<WorkoutSessionEntity> {
    val _sql: String =
        "SELECT * FROM workout_sessions WHERE isSynced = 0 ORDER BY startTimeUtc ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfStartTimeUtc: Int = getColumnIndexOrThrow(_stmt, "startTimeUtc")
        val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt,
            "totalDistanceMeters")
        val _columnIndexOfEffectiveFastWalkSeconds: Int = getColumnIndexOrThrow(_stmt,
            "effectiveFastWalkSeconds")
        val _columnIndexOfElevationGainMeters: Int = getColumnIndexOrThrow(_stmt,
            "elevationGainMeters")
        val _columnIndexOfCaloriesKcal: Int = getColumnIndexOrThrow(_stmt, "caloriesKcal")
        val _columnIndexOfPrescriptionId: Int = getColumnIndexOrThrow(_stmt, "prescriptionId")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfTotalSteps: Int = getColumnIndexOrThrow(_stmt, "totalSteps")
        val _columnIndexOfActiveDurationSec: Int = getColumnIndexOrThrow(_stmt,
            "activeDurationSec")
        val _columnIndexOfFatGrams: Int = getColumnIndexOrThrow(_stmt, "fatGrams")
        val _columnIndexOfCarbsGrams: Int = getColumnIndexOrThrow(_stmt, "carbsGrams")
        val _columnIndexOfBanisterTrimp: Int = getColumnIndexOrThrow(_stmt, "banisterTrimp")
        val _columnIndexOfSnapshotVersion: Int = getColumnIndexOrThrow(_stmt, "snapshotVersion")
        val _result: MutableList<WorkoutSessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorkoutSessionEntity
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpStartTimeUtc: Long
          _tmpStartTimeUtc = _stmt.getLong(_columnIndexOfStartTimeUtc)
          val _tmpTotalDistanceMeters: Double
          _tmpTotalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters)
          val _tmpEffectiveFastWalkSeconds: Int
          _tmpEffectiveFastWalkSeconds = _stmt.getLong(_columnIndexOfEffectiveFastWalkSeconds).toInt()
          val _tmpElevationGainMeters: Double
          _tmpElevationGainMeters = _stmt.getDouble(_columnIndexOfElevationGainMeters)
          val _tmpCaloriesKcal: Double
          _tmpCaloriesKcal = _stmt.getDouble(_columnIndexOfCaloriesKcal)
          val _tmpPrescriptionId: String
          _tmpPrescriptionId = _stmt.getText(_columnIndexOfPrescriptionId)
          val _tmpIsSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _tmpIsSynced = _tmp != 0
          val _tmpTotalSteps: Int
          _tmpTotalSteps = _stmt.getLong(_columnIndexOfTotalSteps).toInt()
          val _tmpActiveDurationSec: Int
          _tmpActiveDurationSec = _stmt.getLong(_columnIndexOfActiveDurationSec).toInt()
          val _tmpFatGrams: Double
          _tmpFatGrams = _stmt.getDouble(_columnIndexOfFatGrams)
          val _tmpCarbsGrams: Double
          _tmpCarbsGrams = _stmt.getDouble(_columnIndexOfCarbsGrams)
          val _tmpBanisterTrimp: Double
          _tmpBanisterTrimp = _stmt.getDouble(_columnIndexOfBanisterTrimp)
          val _tmpSnapshotVersion: Long
          _tmpSnapshotVersion = _stmt.getLong(_columnIndexOfSnapshotVersion)
          _item =
              WorkoutSessionEntity(_tmpSessionId,_tmpStartTimeUtc,_tmpTotalDistanceMeters,_tmpEffectiveFastWalkSeconds,_tmpElevationGainMeters,_tmpCaloriesKcal,_tmpPrescriptionId,_tmpIsSynced,_tmpTotalSteps,_tmpActiveDurationSec,_tmpFatGrams,_tmpCarbsGrams,_tmpBanisterTrimp,_tmpSnapshotVersion)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads at most batchLimit unsynced chunks, grouped by sessionId (text order) and by chunkIndex
   * within each group. A batch can end partway through a session, and the remaining chunks come
   * first in the next call once these are marked synced.
   */
  public override suspend fun getUnsyncedTrajectoryChunks(batchLimit: Int):
      List<TrajectoryChunkEntity> {
    val _sql: String =
        "SELECT * FROM trajectory_chunks WHERE isSynced = 0 ORDER BY sessionId ASC, chunkIndex ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite treats a LIMIT of 0 as no rows and a negative LIMIT as no upper bound.
        _stmt.bindLong(_argIndex, batchLimit.toLong())
        val _columnIndexOfChunkId: Int = getColumnIndexOrThrow(_stmt, "chunkId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _columnIndexOfWgs84PointsCompressedJson: Int = getColumnIndexOrThrow(_stmt,
            "wgs84PointsCompressedJson")
        val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "pointCount")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _result: MutableList<TrajectoryChunkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrajectoryChunkEntity
          val _tmpChunkId: Long
          _tmpChunkId = _stmt.getLong(_columnIndexOfChunkId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpChunkIndex: Int
          _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
          val _tmpWgs84PointsCompressedJson: String
          _tmpWgs84PointsCompressedJson = _stmt.getText(_columnIndexOfWgs84PointsCompressedJson)
          val _tmpPointCount: Int
          _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          val _tmpIsSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _tmpIsSynced = _tmp != 0
          _item =
              TrajectoryChunkEntity(_tmpChunkId,_tmpSessionId,_tmpChunkIndex,_tmpWgs84PointsCompressedJson,_tmpPointCount,_tmpCreatedAtUtc,_tmpIsSynced)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the flag on the matching session inside a write transaction; an id with no row updates
   * nothing and raises no error.
   */
  public override suspend fun markSessionSynced(sessionId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE workout_sessions SET isSynced = 1 WHERE sessionId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      // A single step runs the UPDATE, and use closes the statement afterwards, even if step
      // throws.
      _stmt.step()
    }
  }

  /**
   * The SQL is built outside the database call because the number of placeholders depends on the
   * list size; for ids [4, 9, 12] the text ends in IN (?,?,?).
   */
  public override suspend fun markTrajectoryChunksSynced(chunkIds: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE trajectory_chunks SET isSynced = 1 WHERE chunkId IN (")
    val _inputSize: Int = chunkIds.size
    // Appends one comma-separated ? for each id, so the placeholder count always equals
    // chunkIds.size.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // Ids are bound in list order starting at index 1, so [4, 9, 12] puts 4, 9 and 12 at
        // indexes 1, 2 and 3. A repeated id only repeats a value in the IN list, and its row is
        // updated once.
        for (_item: Long in chunkIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // One step runs the whole UPDATE inside the write transaction, so every listed chunk that
        // exists is set to synced together, and ids with no row are ignored.
        _stmt.step()
      }
    }
  }

  /**
   * Room reads this list to supply type converters; it is empty because every column maps directly
   * to an SQLite integer, real or text value.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
