/*
 * Singleton that keeps the interface's default move and sync behaviour unchanged.
 */
package com.veltador.core.storage

object DefaultDiskFileBoundaryOperations : DiskFileBoundaryOperations
