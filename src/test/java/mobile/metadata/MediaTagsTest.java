/*
 * Robolectric tests for InfoActivity on an audio file: song() copies a tiny M4A from test
 * resources and registers the values ShadowMediaMetadataRetriever reports for it, while writes are
 * checked by reading the file's iTunes metadata with jcodec's MetadataEditor. The tests read
 * iTunes values under the same numbers keyToIndex gives the key names.
 */
package mobile.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.movtool.MetadataEditor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MediaTagsTest {

  private static File song() throws Exception {
    File file = File.createTempFile("song", ".m4a");
    try (InputStream in = MediaTagsTest.class.getResourceAsStream("/tiny.m4a")) {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    // The shadow parses no file, so these registered values are what the activity lists; the
    // assertions expect key 7 shown as TITLE and key 2 as ARTIST.
    ShadowMediaMetadataRetriever.addMetadata(file.getPath(), 7, "Old title");
    ShadowMediaMetadataRetriever.addMetadata(file.getPath(), 2, "Someone");
    return file;
  }

  private static Map<Integer, MetaValue> itunesMeta(File file) throws Exception {
    return MetadataEditor.createFrom(file).getItunesMeta();
  }

  @Test
  public void listsReportedKeysByName() throws Exception {
    InfoActivity activity = InfoActivityTest.start(song().getPath());
    // Rows are expected in key order: ARTIST (2) before TITLE (7).
    assertEquals("ARTIST", activity.rows.get(0).get("key_image"));
    assertEquals("Someone", activity.rows.get(0).get("key_text"));
    assertEquals("TITLE", activity.rows.get(1).get("key_image"));
    assertEquals("Old title", activity.rows.get(1).get("key_text"));
  }

  @Test
  public void editWritesTextAndWholeNumbers() throws Exception {
    File file = song();
    InfoActivity activity = InfoActivityTest.start(file.getPath());
    // The shadow parses no file: it reports the new title as the device would read it back.
    ShadowMediaMetadataRetriever.addMetadata(file.getPath(), 7, "Road");
    ImageTagsTest.editRow(activity, "TITLE", "Road");
    // A text made only of digits is expected to be stored as a whole number, not a string.
    ImageTagsTest.editRow(activity, "ARTIST", "42");
    Map<Integer, MetaValue> meta = itunesMeta(file);
    assertTrue(meta.get(7).isString());
    assertEquals("Road", meta.get(7).getString());
    assertTrue(meta.get(2).isInt());
    assertEquals(42, meta.get(2).getInt());
    // The row shows the new title because the shadow was given it before the edit.
    assertEquals("Road", activity.rows.get(1).get("key_text"));
  }

  @Test
  public void addWritesSsUnderTheEnteredKey() throws Exception {
    File file = song();
    InfoActivity activity = InfoActivityTest.start(file.getPath());
    shadowOf(activity).clickMenuItem(R.id.action_add);
    // Add takes the key name; "ss" is the value expected under ALBUM's number, 1.
    ImageTagsTest.answer("ALBUM");
    assertEquals("ss", itunesMeta(file).get(1).getString());
  }

  @Test
  public void keyNamesAndIndexesAgree() {
    // keyToIndex and metadataKeyName are called on a bare instance, with no lifecycle run.
    InfoActivity activity = new InfoActivity();
    assertEquals(13, activity.keyToIndex("ALBUMARTIST"));
    assertEquals(1, activity.keyToIndex("ALBUM"));
    assertEquals(2, activity.keyToIndex("ARTIST"));
    // A string of digits maps to its own number; an unknown name gives -1.
    assertEquals(45, activity.keyToIndex("45"));
    assertEquals(-1, activity.keyToIndex("SOMETHING"));
    // Round trip: for keys 0 to 39, naming a key and looking the name up returns the same number.
    for (int key = 0; key < 40; key++) {
      assertEquals(key, activity.keyToIndex(activity.metadataKeyName(key)));
    }
  }
}
