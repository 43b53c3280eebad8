/*
 * The value types of the engine's debug and track flows (debugStateFlow,
 * accumulatedTrackDataStateFlow, sessionPathsStateFlow, sessionPostGpsComparisonStateFlow). The
 * engine only publishes their initial values, so the types carry no fields yet.
 */
package com.veltador.engine

/** State published on debugStateFlow. */
class WorkoutEngineDebugState

/** State published on accumulatedTrackDataStateFlow. */
class AccumulatedTrackDataState

/** One recorded path on sessionPathsStateFlow. */
class SessionPathData

/** State published on sessionPostGpsComparisonStateFlow. */
class SessionPostGpsComparisonState
