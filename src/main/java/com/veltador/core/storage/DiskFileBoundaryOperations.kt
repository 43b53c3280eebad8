/*
 * Wraps the two disk steps of a snapshot write as overridable default methods: moving a finished
 * temp file over its target, and flushing an open stream's descriptor to storage.
 */
package com.veltador.core.storage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Disk-file operations used when persisting snapshots: moving a temp file onto its target
 * and syncing the file descriptor. Implementations can override them to exercise fallback paths.
 */
interface DiskFileBoundaryOperations {
    @Throws(IOException::class)
    fun moveTempToTarget(tempPath: Path, targetPath: Path, atomicMove: Boolean) {
        if (atomicMove) {
            // ATOMIC_MOVE makes the rename all-or-nothing, and Files.move throws
            // AtomicMoveNotSupportedException where the file system cannot do that.
            // REPLACE_EXISTING lets an existing target be overwritten.
            Files.move(tempPath, targetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } else {
            Files.move(tempPath, targetPath, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    @Throws(IOException::class)
    fun syncFileDescriptor(fos: FileOutputStream, tempFile: File, isAtomicMoveFallback: Boolean) {
        // The default ignores tempFile and the fallback flag; only the descriptor sync runs.
        fos.fd.sync()
    }
}
