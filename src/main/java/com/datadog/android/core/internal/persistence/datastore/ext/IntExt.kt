/*
 * Encodes an Int as four big-endian bytes, which ByteArray.toInt reads back.
 */
package com.datadog.android.core.internal.persistence.datastore.ext

import java.nio.ByteBuffer

internal fun Int.toByteArray(): ByteArray {
    return ByteBuffer.allocate(Integer.BYTES).putInt(this).array()
}
