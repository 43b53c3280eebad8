/*
 * Key-value snapshot store for the walking engine's crash recovery. It keeps the live
 * CrashRecoveryBundle of the running session, the frozen AuthoritativeWorkoutSettlement records
 * still waiting for Room, and a few boolean preferences, each entry as kotlinx-serialization JSON.
 * In PERSISTENT_DISK mode every entry is one file in the store's directory, written to a temp file,
 * synced and moved over the target through DiskFileBoundaryOperations, and read from disk on every
 * call, so another process that opens the same directory sees each committed entry whole. In
 * IN_MEMORY_TEST_ONLY mode the entries live in a map owned by the instance.
 */
package com.veltador.core.storage

import android.content.Context
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.util.concurrent.ConcurrentHashMap

/**
 * Snapshot store named after the MMKV instance it stands for: [storeDir] plays the mmap id's
 * files. With no arguments it is an in-memory store.
 */
class MmkvWorkoutSnapshotStore(
    val backendMode: SnapshotBackendMode = SnapshotBackendMode.IN_MEMORY_TEST_ONLY,
    private val storeDir: File? = null,
    private val diskOperations: DiskFileBoundaryOperations = DefaultDiskFileBoundaryOperations
) {
    /** The persistent store of the default module under the app's files directory. */
    constructor(context: Context) : this(
        SnapshotBackendMode.PERSISTENT_DISK,
        File(File(context.filesDir, ROOT_DIR_NAME), DEFAULT_MODULE_ID)
    )

    init {
        require(backendMode == SnapshotBackendMode.IN_MEMORY_TEST_ONLY || storeDir != null) {
            "A persistent snapshot store needs a directory"
        }
    }

    /** Entries of the in-memory backend, keyed like the disk files. */
    private val memoryEntries = ConcurrentHashMap<String, String>()

    /** Guards read-modify-write of the settlement list and the boolean map in this process. */
    private val lock = Any()

    /** Set once the file system refused an atomic move; later writes then move plainly. */
    @Volatile
    private var atomicMoveUnsupported = false

    /** Stores [bundle] as the live snapshot of the running session, replacing the previous one. */
    fun commitLiveSnapshot(bundle: CrashRecoveryBundle): Result<Unit> = runCatching {
        writeEntry(KEY_LIVE_SNAPSHOT, json.encodeToString(CrashRecoveryBundle.serializer(), bundle))
    }

    /** The live snapshot, or null when there is none or it cannot be decoded. */
    fun restoreCrashRecoveryBundle(): CrashRecoveryBundle? {
        val text = readEntry(KEY_LIVE_SNAPSHOT) ?: return null
        return runCatching { json.decodeFromString(CrashRecoveryBundle.serializer(), text) }.getOrNull()
    }

    /** Session id of the live snapshot, or null when no session is recorded. */
    fun getActiveSessionIdSnapshot(): String? = restoreCrashRecoveryBundle()?.sessionId

    /**
     * True when a live snapshot exists for a session that was not frozen: a session with a
     * pending frozen settlement has been stopped and waits only for its save.
     */
    fun hasUnfinishedWorkoutSession(): Boolean {
        val bundle = restoreCrashRecoveryBundle() ?: return false
        return bundle.pendingFrozenSettlement == null && restorePendingFrozenSettlement(bundle.sessionId) == null
    }

    /** Drops the live snapshot; pending settlements and preferences stay. */
    fun clearActiveSessionSnapshot() {
        deleteEntry(KEY_LIVE_SNAPSHOT)
    }

    /**
     * Keeps [settlement] until Room has it. A settlement of the same session is replaced, and the
     * committed one becomes the newest.
     */
    fun commitPendingFrozenSettlement(settlement: AuthoritativeWorkoutSettlement): Result<Unit> = runCatching {
        synchronized(lock) {
            writePendingLocked(readPendingLocked().filter { it.sessionId != settlement.sessionId } + settlement)
        }
    }

    /** The pending settlement of [sessionId], or the newest pending one when it is null. */
    fun restorePendingFrozenSettlement(sessionId: String? = null): AuthoritativeWorkoutSettlement? {
        val pending = restoreAllPendingFrozenSettlements()
        return if (sessionId == null) pending.lastOrNull() else pending.lastOrNull { it.sessionId == sessionId }
    }

    /** All pending settlements, oldest commit first; empty when none can be read. */
    fun restoreAllPendingFrozenSettlements(): List<AuthoritativeWorkoutSettlement> =
        synchronized(lock) { runCatching { readPendingLocked() }.getOrDefault(emptyList()) }

    /** Removes the pending settlement of [sessionId]; removing one that is absent succeeds. */
    fun removePendingFrozenSettlement(sessionId: String): Result<Unit> = runCatching {
        synchronized(lock) {
            val pending = readPendingLocked()
            val kept = pending.filter { it.sessionId != sessionId }
            if (kept.size != pending.size) writePendingLocked(kept)
        }
    }

    /** The stored boolean for [key], or [default] when it was never set or cannot be read. */
    fun getBoolean(key: String, default: Boolean): Boolean =
        runCatching { readBooleans()[key] }.getOrNull() ?: default

    /** Stores [value] under [key]. */
    fun putBoolean(key: String, value: Boolean): Result<Unit> = runCatching {
        synchronized(lock) {
            val booleans = readBooleans() + (key to value)
            writeEntry(KEY_BOOLEANS, json.encodeToString(booleanMapSerializer, booleans))
        }
    }

    /** Removes every entry of this store: live snapshot, pending settlements and preferences. */
    fun clear() {
        synchronized(lock) { ALL_KEYS.forEach(::deleteEntry) }
    }

    private fun readPendingLocked(): List<AuthoritativeWorkoutSettlement> {
        val text = readEntry(KEY_PENDING_SETTLEMENTS) ?: return emptyList()
        return json.decodeFromString(settlementListSerializer, text)
    }

    private fun writePendingLocked(pending: List<AuthoritativeWorkoutSettlement>) {
        if (pending.isEmpty()) {
            deleteEntry(KEY_PENDING_SETTLEMENTS)
        } else {
            writeEntry(KEY_PENDING_SETTLEMENTS, json.encodeToString(settlementListSerializer, pending))
        }
    }

    private fun readBooleans(): Map<String, Boolean> {
        val text = readEntry(KEY_BOOLEANS) ?: return emptyMap()
        return json.decodeFromString(booleanMapSerializer, text)
    }

    private fun entryFile(key: String): File = File(storeDir, "$key.json")

    private fun readEntry(key: String): String? {
        if (backendMode == SnapshotBackendMode.IN_MEMORY_TEST_ONLY) return memoryEntries[key]
        val file = entryFile(key)
        return if (file.isFile) file.readText(Charsets.UTF_8) else null
    }

    private fun deleteEntry(key: String) {
        if (backendMode == SnapshotBackendMode.IN_MEMORY_TEST_ONLY) {
            memoryEntries.remove(key)
        } else {
            entryFile(key).delete()
        }
    }

    /**
     * Writes a temp file in the store's directory, syncs it and moves it over the entry's file, so
     * a reader finds either the old or the new entry. A file system without atomic moves gets a
     * plain move from then on.
     */
    private fun writeEntry(key: String, text: String) {
        if (backendMode == SnapshotBackendMode.IN_MEMORY_TEST_ONLY) {
            memoryEntries[key] = text
            return
        }
        val dir = storeDir!!
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create snapshot directory $dir")
        val target = entryFile(key)
        val temp = File.createTempFile("$key.", ".tmp", dir)
        try {
            val isFallback = atomicMoveUnsupported
            FileOutputStream(temp).use { fos ->
                fos.write(text.toByteArray(Charsets.UTF_8))
                fos.flush()
                diskOperations.syncFileDescriptor(fos, temp, isFallback)
            }
            if (isFallback) {
                diskOperations.moveTempToTarget(temp.toPath(), target.toPath(), atomicMove = false)
            } else {
                try {
                    diskOperations.moveTempToTarget(temp.toPath(), target.toPath(), atomicMove = true)
                } catch (e: AtomicMoveNotSupportedException) {
                    atomicMoveUnsupported = true
                    diskOperations.moveTempToTarget(temp.toPath(), target.toPath(), atomicMove = false)
                }
            }
        } finally {
            // Nothing is left after a successful move; a failed write leaves no stray temp file.
            temp.delete()
        }
    }

    companion object {
        /** Folder under the app's files directory that holds the stores, as MMKV's default root. */
        const val ROOT_DIR_NAME = "mmkv"

        /** Module id of the engine's store when none is given. */
        const val DEFAULT_MODULE_ID = "veltador_workout_snapshot"

        private const val KEY_LIVE_SNAPSHOT = "live_crash_recovery_bundle"
        private const val KEY_PENDING_SETTLEMENTS = "pending_frozen_settlements"
        private const val KEY_BOOLEANS = "boolean_preferences"
        private val ALL_KEYS = listOf(KEY_LIVE_SNAPSHOT, KEY_PENDING_SETTLEMENTS, KEY_BOOLEANS)

        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        private val settlementListSerializer = ListSerializer(AuthoritativeWorkoutSettlement.serializer())
        private val booleanMapSerializer = MapSerializer(String.serializer(), Boolean.serializer())

        @Volatile
        private var initializedRootDir: File? = null

        /** The root set by [initializePersistentBackend]; reading it earlier throws. */
        val defaultPersistentRootDir: File
            get() = checkNotNull(initializedRootDir) { "initializePersistentBackend has not run" }

        /** Initializes the persistent backend in the app's files directory. */
        fun initializePersistentBackend(appContext: Context): Result<File> =
            initializePersistentBackend(File(appContext.filesDir, ROOT_DIR_NAME))

        /** Creates [dirPath] if needed, checks that it is writable and makes it the default root. */
        fun initializePersistentBackend(dirPath: File): Result<File> = runCatching {
            if (!dirPath.isDirectory && !dirPath.mkdirs()) throw IOException("Cannot create snapshot root $dirPath")
            if (!dirPath.canWrite()) throw IOException("Snapshot root $dirPath is not writable")
            dirPath.also { initializedRootDir = it }
        }

        /** The persistent store of the default module under [rootDir]. */
        fun createPersistent(rootDir: File): MmkvWorkoutSnapshotStore = createPersistent(DEFAULT_MODULE_ID, rootDir)

        /** The persistent store [modulePublicId] under [dirPath]; stores with the same pair share data. */
        fun createPersistent(modulePublicId: String, dirPath: File): MmkvWorkoutSnapshotStore =
            MmkvWorkoutSnapshotStore(SnapshotBackendMode.PERSISTENT_DISK, File(dirPath, modulePublicId))
    }
}
