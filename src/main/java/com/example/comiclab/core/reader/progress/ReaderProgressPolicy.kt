/*
 * A reader checkpoint persists immediately when any one of idle, discrete jump or lifecycle event
 * holds.
 */
package com.example.comiclab.core.reader.progress

internal const val READER_PROGRESS_CHECKPOINT_DELAY_MS = 650L

internal fun shouldPersistReaderCheckpointImmediately(
    isIdle: Boolean,
    isDiscreteJump: Boolean,
    isLifecycleEvent: Boolean,
): Boolean = isIdle || isDiscreteJump || isLifecycleEvent
