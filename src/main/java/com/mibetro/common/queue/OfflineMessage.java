package com.mibetro.common.queue;

import com.mibetro.common.serialization.MibetroParcelable;

/**
 * A message that can wait in the stored queue: it is written to a parcel and read back before it
 * is sent.
 */
public interface OfflineMessage extends Message, MibetroParcelable {
}
