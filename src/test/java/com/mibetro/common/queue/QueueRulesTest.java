/*
 * Checks two rules of the message queue under Robolectric: an offline batch holding two messages
 * survives a parcel round trip unchanged, and a batch answer is matched to its messages by
 * position. The test expects a non-200 xs code to raise ServerFailureException with the matching
 * XsCode, and an answer with fewer children than messages to raise NoSuchElementException.
 */
package com.mibetro.common.queue;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.jcservice.XsCode;
import com.mibetro.common.messages.RmsCleanupMessage;
import com.mibetro.common.messages.chunks.ChunkMessage;
import com.mibetro.common.serialization.SerializationUtils;
import com.mibetro.queue.ServerFailureException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.NoSuchElementException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The rules that the message queue rests on: parcelled messages and batch answers. */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {
    @Test
    public void queuedBatchReadsBackAsWritten() {
        OfflineBatchMessage batch = new OfflineBatchMessage();
        batch.addMessage(RmsCleanupMessage.createForWo(42));
        batch.addMessage(new ChunkMessage(null, "seq-1", 0, new byte[]{1, 2, 3}));
        byte[] state = SerializationUtils.getParcelableState(batch);

        OfflineBatchMessage read = SerializationUtils.getParcelableFromState(state);

        assertEquals(batch.getRequest().getXml(), read.getRequest().getXml());
        // Writing the read-back batch again must give identical bytes, so nothing is lost or
        // altered in the round trip.
        assertArrayEquals(state, SerializationUtils.getParcelableState(read));
    }

    @Test
    public void batchAnswersArePairedByPosition() throws Exception {
        GenericBatchMessage<Message> batch = new OnlineBatchMessage();
        batch.addMessage(RmsCleanupMessage.createForWo(42));
        batch.addMessage(new ChunkMessage(null, "seq-1", 0, new byte[]{1}));

        batch.handleResponse(XmlResponseElement.createFromString("<b><dc xs=\"200\"/><uc xs=\"200\"/></b>"));
        // The first child, paired with the first message added, carries 404, which must surface as
        // RECORD_NOT_FOUND.
        ServerFailureException failure = assertThrows(ServerFailureException.class, () -> batch.handleResponse(
                XmlResponseElement.createFromString("<b><dc xs=\"404\"/><uc xs=\"200\"/></b>")));
        assertEquals(XsCode.RECORD_NOT_FOUND, failure.getCode());
        // One child for two messages: the second message finds no answer to pair with.
        assertThrows(NoSuchElementException.class, () -> batch.handleResponse(
                XmlResponseElement.createFromString("<b><dc xs=\"200\"/></b>")));
    }
}
