/*
 * Encodes a Long as eight big-endian bytes, which ByteArray.toLong reads back.
 */
package com.datadog.android.core.internal.persistence.datastore.ext

import java.nio.ByteBuffer

internal fun Long.toByteArray(): ByteArray {
    return ByteBuffer.allocate(java.lang.Long.BYTES).putLong(this).array()
}
