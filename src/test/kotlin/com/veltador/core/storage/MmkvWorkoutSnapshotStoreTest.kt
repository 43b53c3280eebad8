/*
 * Snapshot store on disk: round trip through a second store on the same directory, the
 * cross-process writer run as its own JVM, the atomic-move fallback and a failed move, and which
 * live snapshot counts as an unfinished session.
 */
package com.veltador.core.storage

import com.veltador.core.algorithm.iwt.IwtPrescriptionConfig
import com.veltador.core.algorithm.iwt.IwtWorkoutSnapshot
import com.veltador.core.algorithm.metabolic.MetabolicLedgerSnapshot
import com.veltador.core.api.AuthoritativeWorkoutSettlement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Path

/**
 * Exercises the snapshot store against TemporaryFolder directories. Stores are built three ways:
 * with createPersistent(name, root), with the constructor taking mode, directory and
 * DiskFileBoundaryOperations, or with no arguments. The operations object is the seam around each
 * write's sync and move steps; tests override it to record the order of calls or to inject
 * failures. Assertions compare bundles and settlements by value, so identically built fixtures
 * count as the same entry.
 */
class MmkvWorkoutSnapshotStoreTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A running snapshot with 42 elapsed seconds; the session id is the only argument that varies.
     */
    private fun bundle(id: String) = CrashRecoveryBundle(
        id, 1_000L, IwtPrescriptionConfig(), IwtWorkoutSnapshot(isRunning = true, elapsedTotalSec = 42), null, 2_000L
    )

    /**
     * Settlements are keyed by id; steps varies so that a replaced entry can be told apart.
     */
    private fun settlement(id: String, steps: Int = 10) = AuthoritativeWorkoutSettlement(
        id, 1_000L, IwtWorkoutSnapshot(), null, MetabolicLedgerSnapshot(snapshotVersion = 3), steps, 12.5, 1.0
    )

    @Test
    fun committedEntriesAreReadBackByASecondStoreOnTheSameDirectory() {
        val root = tmp.newFolder("root")
        val writer = MmkvWorkoutSnapshotStore.createPersistent("engine", root)
        writer.commitLiveSnapshot(bundle("live")).getOrThrow()
        writer.commitPendingFrozenSettlement(settlement("a")).getOrThrow()
        writer.commitPendingFrozenSettlement(settlement("b")).getOrThrow()
        // Re-committing "a" replaces the first "a" and moves it behind "b", as the expected list
        // order shows.
        writer.commitPendingFrozenSettlement(settlement("a", steps = 99)).getOrThrow()
        writer.putBoolean("pref_metronome_muted", true).getOrThrow()

        // A second store on the same root must read everything back from disk.
        val reader = MmkvWorkoutSnapshotStore.createPersistent("engine", root)
        assertEquals(bundle("live"), reader.restoreCrashRecoveryBundle())
        assertEquals("live", reader.getActiveSessionIdSnapshot())
        assertEquals(listOf(settlement("b"), settlement("a", steps = 99)), reader.restoreAllPendingFrozenSettlements())
        // Without an id, the result here is the last committed settlement, "a" with 99 steps.
        assertEquals(99, reader.restorePendingFrozenSettlement()?.totalAcceptedSteps)
        assertTrue(reader.getBoolean("pref_metronome_muted", false))

        reader.removePendingFrozenSettlement("a").getOrThrow()
        reader.clearActiveSessionSnapshot()
        // The writer sees changes made through the reader, so the pending list is read from disk
        // rather than kept in memory.
        assertEquals(listOf(settlement("b")), writer.restoreAllPendingFrozenSettlements())
        assertFalse(writer.hasUnfinishedWorkoutSession())
        // Everything for the store sits in a single entry named after it.
        assertEquals(listOf("engine"), root.list()!!.toList())
    }

    @Test
    fun crossProcessWriterCommitIsReadByTheStore() {
        val dir = tmp.newFolder("xp")
        // Runs MmkvCrossProcessWriterMain in its own JVM on this classpath, passing the directory,
        // store name, session id and ledger version.
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            MmkvCrossProcessWriterMain::class.java.name, dir.path, "workout_snapshot", "s-xp", "7"
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // stderr is merged into the output, which serves as the failure message if the exit code
        // is not 0.
        assertEquals(output, 0, process.waitFor())
        assertTrue(output, output.contains("PROCESS_A_COMMIT_OK:s-xp:7"))

        val restored = MmkvWorkoutSnapshotStore.createPersistent("workout_snapshot", dir).restorePendingFrozenSettlement("s-xp")!!
        // Version 7 is the value passed on the command line; the two points and 31.5 m come from
        // that writer.
        assertEquals(7L, restored.settledLedger.snapshotVersion)
        assertEquals(2, restored.recordedTrajectoryPoints.size)
        assertEquals(31.5, restored.totalDistanceMeters, 0.0)
    }

    @Test
    fun atomicMoveRefusalFallsBackToPlainMoves() {
        val calls = mutableListOf<String>()
        val ops = object : DiskFileBoundaryOperations {
            override fun moveTempToTarget(tempPath: Path, targetPath: Path, atomicMove: Boolean) {
                calls += "move:$atomicMove"
                // Refusing every atomic move forces the store onto its fallback path.
                if (atomicMove) throw AtomicMoveNotSupportedException(tempPath.toString(), targetPath.toString(), "no")
                // The interface's default implementation performs the actual move.
                super.moveTempToTarget(tempPath, targetPath, false)
            }
            override fun syncFileDescriptor(fos: FileOutputStream, tempFile: File, isAtomicMoveFallback: Boolean) {
                // Only records the call; no sync happens here.
                calls += "sync:$isAtomicMoveFallback"
            }
        }
        val dir = tmp.newFolder("fallback")
        val store = MmkvWorkoutSnapshotStore(SnapshotBackendMode.PERSISTENT_DISK, dir, ops)
        store.commitLiveSnapshot(bundle("one")).getOrThrow()
        store.commitLiveSnapshot(bundle("two")).getOrThrow()
        // Trace: the first commit syncs, tries an atomic move, is refused and moves plainly. The
        // second commit syncs in fallback mode and moves plainly straight away, so the store
        // remembers the refusal.
        assertEquals(listOf("sync:false", "move:true", "move:false", "sync:true", "move:false"), calls)
        assertEquals("two", store.getActiveSessionIdSnapshot())
    }

    @Test
    fun failedMoveKeepsThePreviousEntryAndLeavesNoTempFile() {
        val dir = tmp.newFolder("failing")
        // Written with the default operations, so "kept" is really on disk.
        MmkvWorkoutSnapshotStore(SnapshotBackendMode.PERSISTENT_DISK, dir).commitPendingFrozenSettlement(settlement("kept")).getOrThrow()
        val failing = object : DiskFileBoundaryOperations {
            override fun moveTempToTarget(tempPath: Path, targetPath: Path, atomicMove: Boolean) = throw IOException("disk full")
        }
        val store = MmkvWorkoutSnapshotStore(SnapshotBackendMode.PERSISTENT_DISK, dir, failing)
        // The failing move comes back as a failed Result rather than a thrown exception.
        assertTrue(store.commitPendingFrozenSettlement(settlement("lost")).isFailure)
        assertEquals(listOf(settlement("kept")), store.restoreAllPendingFrozenSettlements())
        // Only the committed file remains, so the temp file from the failed write was removed.
        assertEquals(listOf("pending_frozen_settlements.json"), dir.list()!!.toList())
    }

    @Test
    fun liveSnapshotOfAFrozenSessionIsNotUnfinished() {
        val store = MmkvWorkoutSnapshotStore()
        assertFalse(store.hasUnfinishedWorkoutSession())
        store.commitLiveSnapshot(bundle("s")).getOrThrow()
        assertTrue(store.hasUnfinishedWorkoutSession())
        store.commitPendingFrozenSettlement(settlement("s")).getOrThrow()
        // A frozen settlement with the same id means the live snapshot is no longer an unfinished
        // session.
        assertFalse(store.hasUnfinishedWorkoutSession())
        store.clear()
        assertNull(store.restorePendingFrozenSettlement("s"))
        assertNull(store.getActiveSessionIdSnapshot())
    }

    @Test
    fun backendInitRejectsAFileAndSetsTheDefaultRoot() {
        val notADir = tmp.newFile("plain")
        // A plain file is rejected as a root.
        assertTrue(MmkvWorkoutSnapshotStore.initializePersistentBackend(notADir).isFailure)
        val root = tmp.newFolder("init")
        assertEquals(root, MmkvWorkoutSnapshotStore.initializePersistentBackend(root).getOrThrow())
        // Success also records the directory as the store's default root.
        assertEquals(root, MmkvWorkoutSnapshotStore.defaultPersistentRootDir)
    }
}
