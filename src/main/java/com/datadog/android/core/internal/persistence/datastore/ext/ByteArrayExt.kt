/*
 * Slices byte arrays without throwing, and reads big-endian numbers from an array's leading bytes
 * through ByteBuffer.
 */
package com.datadog.android.core.internal.persistence.datastore.ext

import java.nio.ByteBuffer

/**
 * An index out of bounds, or a start greater than end, gives an empty array.
 */
internal fun ByteArray.copyOfRangeSafe(start: Int, end: Int): ByteArray {
    return try {
        this.copyOfRange(start, end)
    } catch (e: IndexOutOfBoundsException) {
        byteArrayOf()
    } catch (e: IllegalArgumentException) {
        byteArrayOf()
    }
}

internal fun ByteArray.toInt(): Int {
    return ByteBuffer.wrap(this).int
}

internal fun ByteArray.toLong(): Long {
    return ByteBuffer.wrap(this).long
}

internal fun ByteArray.toShort(): Short {
    return ByteBuffer.wrap(this).short
}
