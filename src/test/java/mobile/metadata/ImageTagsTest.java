/*
 * Robolectric tests drive InfoActivity on image files: jpeg() writes a small tagged JPEG, start
 * from InfoActivityTest opens the activity on its path, and the checks read both the activity's
 * rows and the file itself through ExifInterface. Each row is a map whose "key_image" holds the
 * tag name and "key_text" its value, so position and value look rows up by tag. The helpers answer
 * and editRow are shared with MediaTagsTest, which drives the same dialogs on audio files.
 */
package mobile.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.exifinterface.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageTagsTest {

  static File jpeg() throws Exception {
    File file = File.createTempFile("photo", ".jpg");
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_MAKE, "Canon");
    exif.setAttribute(ExifInterface.TAG_MODEL, "EOS");
    // saveAttributes rewrites the file, so Make is "Canon" and Model is "EOS" on disk before any
    // activity opens it; the tests rely on these two filled tags.
    exif.saveAttributes();
    return file;
  }

  private static int publicTagCount() {
    int count = 0;
    // getFields returns only public fields, and the count keeps the static String TAG_ constants,
    // which is the number of rows the full list is expected to hold.
    for (Field field : ExifInterface.class.getFields()) {
      if (field.getName().startsWith("TAG_") && Modifier.isStatic(field.getModifiers())
          && field.getType() == String.class) {
        count++;
      }
    }
    return count;
  }

  private static int position(InfoActivity activity, String tag) {
    for (int i = 0; i < activity.rows.size(); i++) {
      if (tag.equals(activity.rows.get(i).get("key_image"))) {
        return i;
      }
    }
    // A missing row fails the test with the tag in the message instead of returning -1.
    throw new AssertionError("no row " + tag);
  }

  private static Object value(InfoActivity activity, String tag) {
    return activity.rows.get(position(activity, tag)).get("key_text");
  }

  /** Enters text in the latest dialog and answers OK. */
  static void answer(String text) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText(text);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs work posted by the click, so rows and file are updated before
    // the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps the row as a user does, so its onClick reaches Smart, and answers the dialog. */
  static void editRow(InfoActivity activity, String tag, String text) {
    ListView list = activity.findViewById(R.id.list);
    // getView with a null convertView builds a fresh row view for the tag's position.
    View row = list.getAdapter().getView(position(activity, tag), null, list);
    // performClick returns true only when a click listener is attached, so this also checks that
    // the row is clickable.
    assertTrue(row.performClick());
    answer(text);
  }

  @Test
  public void listsEveryTagWithItsValue() throws Exception {
    InfoActivity activity = InfoActivityTest.start(jpeg().getPath());
    ListView list = activity.findViewById(R.id.list);
    // One row per public TAG_ constant, filled or not.
    assertEquals(publicTagCount(), list.getAdapter().getCount());
    assertEquals("Canon", value(activity, ExifInterface.TAG_MAKE));
    // Artist is never set in jpeg(), so its row exists with a null value.
    assertNull(value(activity, ExifInterface.TAG_ARTIST));
  }

  @Test
  public void imageFilesAreToldByExtensionInAnyCase() {
    assertTrue(ImageFiles.isImageFile("/sdcard/DCIM/IMG_1.JPG"));
    assertTrue(ImageFiles.isImageFile("photo.heic"));
    assertFalse(ImageFiles.isImageFile("song.m4a"));
    // Only the ending counts: "jpg.txt" holds jpg but ends in .txt.
    assertFalse(ImageFiles.isImageFile("jpg.txt"));
  }

  @Test
  public void missingFileShowsNoData() {
    // A path with no file gives an empty list and a visible no-data text.
    InfoActivity activity = InfoActivityTest.start("/no/such/photo.jpg");
    ListView list = activity.findViewById(R.id.list);
    assertEquals(0, list.getAdapter().getCount());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.textNodata).getVisibility());
  }

  @Test
  public void editWritesTheFile() throws Exception {
    File jpeg = jpeg();
    InfoActivity activity = InfoActivityTest.start(jpeg.getPath());
    editRow(activity, ExifInterface.TAG_MAKE, "Nikon");
    // The edit is checked twice: a fresh ExifInterface reads the file on disk, and the row shows
    // the new value.
    assertEquals("Nikon", new ExifInterface(jpeg.getPath()).getAttribute(ExifInterface.TAG_MAKE));
    assertEquals("Nikon", value(activity, ExifInterface.TAG_MAKE));
  }

  @Test
  public void viewTogglesFilledTags() throws Exception {
    InfoActivity activity = InfoActivityTest.start(jpeg().getPath());
    shadowOf(activity).clickMenuItem(R.id.action_view);
    // After one View toggle only filled tags remain: at least Make and Model, and fewer than the
    // full count.
    assertTrue(activity.rows.size() >= 2 && activity.rows.size() < publicTagCount());
    for (Map<String, Object> row : activity.rows) {
      assertNotNull(row.get("key_text"));
    }
    assertEquals("EOS", value(activity, ExifInterface.TAG_MODEL));
    // A second toggle brings back every tag row.
    shadowOf(activity).clickMenuItem(R.id.action_view);
    assertEquals(publicTagCount(), activity.rows.size());
  }

  @Test
  public void clearAnsweredYesBlanksEveryTag() throws Exception {
    File jpeg = jpeg();
    InfoActivity activity = InfoActivityTest.start(jpeg.getPath());
    // Clear first shows an appcompat AlertDialog, so the latest dialog comes from ShadowDialog
    // rather than ShadowAlertDialog as in answer.
    shadowOf(activity).clickMenuItem(R.id.action_clear);
    ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(publicTagCount(), activity.rows.size());
    // ExifInterface itself reports 0 for a missing ImageWidth, ImageLength, Orientation and
    // LightSource.
    for (Map<String, Object> row : activity.rows) {
      assertTrue(row.toString(), row.get("key_text") == null || "0".equals(row.get("key_text")));
    }
    assertNull(value(activity, ExifInterface.TAG_MODEL));
    // Model is checked in the list and Make in the file, covering both sides of the clear.
    assertNull(new ExifInterface(jpeg.getPath()).getAttribute(ExifInterface.TAG_MAKE));
  }

  @Test
  public void addWritesTheEnteredTag() throws Exception {
    File jpeg = jpeg();
    InfoActivity activity = InfoActivityTest.start(jpeg.getPath());
    shadowOf(activity).clickMenuItem(R.id.action_add);
    // The add dialog takes a tag name, here Artist, which jpeg() leaves unset.
    answer(ExifInterface.TAG_ARTIST);
    // The new tag gets the fixed value "111", both on disk and in its row.
    assertEquals("111", new ExifInterface(jpeg.getPath()).getAttribute(ExifInterface.TAG_ARTIST));
    assertEquals("111", value(activity, ExifInterface.TAG_ARTIST));
    // Make keeps "Canon", so adding one tag leaves the others as they were.
    assertEquals("Canon", new ExifInterface(jpeg.getPath()).getAttribute(ExifInterface.TAG_MAKE));
  }
}
