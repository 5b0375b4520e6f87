/*
 * Checks work-order notes in the app against the stub server. It covers listing and opening a long
 * text note and a large picture note left by another user, adding text notes and refusing an empty
 * one, and attaching pictures from the gallery and the camera. Test data is built in the process:
 * noise gives hard-to-compress bitmaps, jpeg encodes them, and firstQuantizer reads back the JPEG
 * quality. Each result is compared on both sides: note reads the app's database, while serverNote
 * and assertServerPicture read the server's state under its lock.
 */
package com.mibetro.jobs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.MibetroApplication;
import com.mibetro.host.AppHost;
import com.mibetro.ui.wo.notes.WONotesActivity;
import com.mibetro.ui.wo.notes.WOPictureNoteDetailsActivity;
import com.mibetro.ui.wo.notes.WOTextNoteDetailsActivity;
import com.mibetro.wo.WONote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import stubserver.El;
import stubserver.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NotesJobsTest {
    private final AppHost host = new AppHost();

    @Test
    public void notesListShowsFullTextAndDownloadsPictureInChunks() throws Exception {
        host.launch();
        // Another device left a picture note on work order 1001, bigger than one download chunk.
        byte[] picture = jpeg(noise(400, 300), 100);
        assertTrue(picture.length > 65536);
        String fullText;
        synchronized (AppHost.server.lock()) {
            El workOrder = AppHost.server.state().workOrders.get(1001);
            // Note 3001's text must be at least 120 characters long, or the substring below
            // throws.
            fullText = State.findChild(workOrder, "n", "id", 3001).get("n");
            // The new note is dated one hour back and given media type "P", the value
            // assertServerPicture expects for pictures. Its bytes are stored under the same id
            // 3100 in binaries.
            workOrder.add(new El("n").set("id", 3100).set("d", State.formatDate(System.currentTimeMillis() - 3_600_000L))
                    .set("b", "Mary Manager").set("m", "P").set("t", "R").set("n", "Compressor nameplate").set("cid", 1));
            AppHost.server.state().binaries.put(3100, picture);
        }
        openNotesOf1001();
        // The list shows the first 120 characters followed by "...". The same string is then
        // tapped to open the note.
        String shortText = fullText.substring(0, 120) + "...";
        assertTrue(host.screen(), host.screen().contains(shortText));

        host.tap(shortText);
        assertTrue(host.current() instanceof WOTextNoteDetailsActivity);
        assertEquals(fullText, text("wo_note_text"));
        // The note stored in the database holds the full text, not the shortened form shown in the
        // list.
        assertFalse(note("Customer reports").isTruncated());

        host.back();
        host.tap("Compressor nameplate");
        assertTrue(host.current() instanceof WOPictureNoteDetailsActivity);
        assertEquals("1001: Compressor nameplate", host.current().getTitle().toString());
        // The downloaded bytes must equal the server's byte for byte, which proves the chunks were
        // joined in full.
        assertArrayEquals(picture, note("Compressor nameplate").getBinary());
        Bitmap shown = ((BitmapDrawable) ((ImageView) host.find("wo_note_picture")).getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
    }

    @Test
    public void addsTextNoteAndRefusesEmptyOne() throws Exception {
        host.launch();
        openNotesOf1001();
        host.menu("Text note");
        host.tap("save_btn");
        // Saving with no text shows this error instead of a note.
        assertTrue(host.screen(), host.screen().contains("Note message is required and should not be empty."));
        host.tap("OK");
        host.waitFor(Duration.ofSeconds(2));

        host.type("add_text_note_comment", "Filter replaced, unit cools again");
        host.tap("save_btn");
        assertTrue(host.current() instanceof WONotesActivity);
        assertTrue(host.screen().contains("Filter replaced, unit cools again"));
        assertEquals(WONote.MediaType.TEXT, note("Filter replaced").getMediaType());
        // Gives the queued note time to reach the server before the server copy is checked.
        host.waitFor(Duration.ofSeconds(5));
        El sent = serverNote("Filter replaced, unit cools again");
        assertEquals("T", sent.get("m"));
        assertEquals("Tom Tech", sent.get("b"));
    }

    @Test
    public void attachesPicturesFromPickerAndCameraScaledAsJpeg80() throws Exception {
        host.launch();
        openNotesOf1001();
        // The document picker hands back a 2400x1600 picture (3.84 MP): it is halved to 1200x800.
        File picked = File.createTempFile("picked", ".jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(noise(2400, 1600), 95));
        }
        host.menu("Picture from gallery");
        host.answerExternal(android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // An empty caption and the caption "Unit: label?" are both refused with the same prompt.
        // Only "Unit label" is accepted.
        host.type("picture_note_caption", "");
        host.tap("picture_note_save_btn");
        assertTrue(host.screen(), host.screen().contains("Please enter note caption"));
        host.tap("OK");
        host.waitFor(Duration.ofSeconds(6));
        host.type("picture_note_caption", "Unit: label?");
        host.tap("picture_note_save_btn");
        assertTrue(host.screen(), host.screen().contains("Please enter note caption"));
        host.tap("OK");
        host.waitFor(Duration.ofSeconds(6));
        host.type("picture_note_caption", "Unit label");
        host.tap("picture_note_save_btn");
        assertTrue(host.current() instanceof WONotesActivity);

        // The camera, after its permission, writes an 800x600 picture (under 2 MP: kept) to the
        // app's output file.
        host.menu("Take photo");
        // Answers the camera permission prompt, which lets the camera intent be sent.
        host.permissions(true);
        Uri output = host.external.get(0).intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.mibetro.worktrack.fileprovider", output.getAuthority());
        // Stands in for the camera by writing the picture to the FileProvider output Uri from the
        // intent. The result intent can then stay empty.
        try (OutputStream out = host.app().getContentResolver().openOutputStream(output)) {
            out.write(jpeg(noise(800, 600), 95));
        }
        host.answerExternal(android.app.Activity.RESULT_OK, new Intent());
        host.type("picture_note_caption", "Compressor");
        host.waitFor(Duration.ofSeconds(6));
        host.tap("picture_note_save_btn");
        host.waitFor(Duration.ofSeconds(5));

        // A small noise picture at quality 80 gives the expected first quantizer value. Both
        // pictures must carry that value, showing they were re-encoded at quality 80.
        int jpeg80 = firstQuantizer(jpeg(noise(16, 16), 80));
        assertServerPicture("Unit label", 1200, 800, jpeg80);
        assertServerPicture("Compressor", 800, 600, jpeg80);
    }

    /**
     * Checks four things for the server note with this caption: it is a picture ("P"), its binary
     * equals the one in the app's database, its dimensions match, and its quality matches.
     * serverNote takes the same lock again, which Java's reentrant monitors allow.
     */
    private void assertServerPicture(String caption, int width, int height, int quantizer) {
        byte[] local = note(caption).getBinary();
        byte[] held;
        synchronized (AppHost.server.lock()) {
            El sent = serverNote(caption);
            assertEquals("P", sent.get("m"));
            held = AppHost.server.state().binaries.get(sent.getInt("id", 0));
        }
        assertArrayEquals(local, held);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without decoding the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(held, 0, held.length, bounds);
        // Width and height are compared as one string, so a failure shows both.
        assertEquals(width + "x" + height, bounds.outWidth + "x" + bounds.outHeight);
        assertEquals(quantizer, firstQuantizer(held));
    }

    /** Logs in as tech1, answers the notification prompt and opens work order 1001's notes. */
    private void openNotesOf1001() throws Exception {
        host.type("fieldUsername", "tech1");
        host.type("fieldPassword", "tech1pass");
        host.type("fieldCompany", "demo");
        host.tap("fieldSubmit");
        host.permissions(true);
        host.tap("Waiting for Pickup");
        host.tap("1001");
        host.tap("Notes");
        assertTrue(host.current() instanceof WONotesActivity);
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /** The note of work order 1001 in the app's database whose text starts so, with its picture. */
    private WONote note(String start) {
        MibetroApplication app = (MibetroApplication) host.app();
        List<String> texts = new ArrayList<>();
        for (WONote note : app.getWorkOrderManager().getNotes(app.getWorkOrderManager().getWOById(1001))) {
            // Re-reads the note by its storage id, so the returned note carries its picture bytes.
            // The texts seen so far go into the failure message.
            if (note.getNoteText().startsWith(start)) return app.getWorkOrderManager().getWoNoteByStorageId(note.getStorageId());
            texts.add(note.getNoteText());
        }
        throw new AssertionError("no note '" + start + "' in " + texts);
    }

    /**
     * Finds the "n" child of server work order 1001 whose "n" text equals the given text exactly.
     */
    private static El serverNote(String text) {
        synchronized (AppHost.server.lock()) {
            for (El child : AppHost.server.state().workOrders.get(1001).children) {
                if ("n".equals(child.name) && text.equals(child.get("n"))) return child;
            }
            throw new AssertionError("the server holds no note '" + text + "'");
        }
    }

    private static Bitmap noise(int width, int height) {
        int[] pixels = new int[width * height];
        // Seeding with the width makes the same size give the same pixels on every run.
        Random random = new Random(width);
        // Alpha is forced to 0xff so every pixel is opaque. The random colour is at most 0xfffffe.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** The first value of the JPEG's first quantization table (DQT), which the quality sets. */
    private static int firstQuantizer(byte[] jpeg) {
        // In a JPEG, FF DB starts a DQT segment. It is followed by two length bytes and one
        // precision/table-id byte, so i+5 is the first table value. The result is -1 when no
        // marker is found.
        for (int i = 0; i + 5 < jpeg.length; i++) {
            if ((jpeg[i] & 0xff) == 0xff && (jpeg[i + 1] & 0xff) == 0xdb) return jpeg[i + 5] & 0xff;
        }
        return -1;
    }
}
