/*
 * Suspends the calling coroutine for one second without blocking its thread.
 */
package com.zenbevo.webrtclib

import kotlinx.coroutines.delay

internal suspend fun waitOneSecond(tick: Long) {
    delay(1000L)
}
