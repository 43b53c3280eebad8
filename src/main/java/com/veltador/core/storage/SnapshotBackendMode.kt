/*
 * Enum naming two snapshot backends: on-disk persistence and a test-only in-memory mode.
 */
package com.veltador.core.storage

enum class SnapshotBackendMode {
    PERSISTENT_DISK,
    IN_MEMORY_TEST_ONLY
}
