/*
 * Robolectric tests for InfoActivity's frame: start opens it on a path through an intent and is
 * reused by the other test classes, while the tests here check the action bar, its menu, Up, and
 * the No answer to the Clear dialog.
 */
package mobile.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

  static InfoActivity start(String path) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class);
    // The activity is expected to read the file path from the "ITEM_NAME" extra.
    intent.putExtra("ITEM_NAME", path);
    // setup runs the lifecycle through resume, so the menu and list exist when start returns.
    return Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
  }

  @Test
  public void opensWithActionBarMenuAndUp() {
    // A missing file is enough, as these checks touch only the action bar.
    InfoActivity activity = start("/no/such/file.jpg");
    ActionBar actionBar = activity.getSupportActionBar();
    assertTrue(actionBar.isShowing());
    assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    // The menu is read from the appcompat Toolbar that backs the action bar, found by its
    // action_bar id.
    Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    assertEquals("Add", menu.findItem(R.id.action_add).getTitle().toString());
    assertEquals("View", menu.findItem(R.id.action_view).getTitle().toString());
    assertEquals("Clear", menu.findItem(R.id.action_clear).getTitle().toString());

    // clickMenuItem returns true when the item was handled; Up is expected to finish with
    // RESULT_OK.
    assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test
  public void clearAnsweredNoLeavesTheFile() throws Exception {
    File jpeg = ImageTagsTest.jpeg();
    // Bytes are captured before the activity opens, so a write by opening or by answering No would
    // show in the final comparison.
    byte[] before = Files.readAllBytes(jpeg.toPath());
    InfoActivity activity = start(jpeg.getPath());
    shadowOf(activity).clickMenuItem(R.id.action_clear);

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.clear),
        ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    assertEquals(activity.getString(R.string.Sure),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
    // Negative is the No answer; idling lets any posted work run before the file is compared.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertArrayEquals(before, Files.readAllBytes(jpeg.toPath()));
  }
}
