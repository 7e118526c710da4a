/*
 * Shows the metadata of the file whose path comes in the "ITEM_NAME" intent extra, as key/value
 * rows in a ListView. Each row is a map in the shared rows list, drawn by a SimpleAdapter.
 * onCreate sets isMediaFile once, and that flag sends every later load and save one of two ways:
 * ExifInterface for images, or MediaMetadataRetriever for reading and the jcodec MetadataEditor
 * for writing other files. The edit and add dialogs write through the chosen path and then reload,
 * so the list always reflects what was saved. For media files, keyToIndex turns a displayed key
 * back into the integer that metadataKeyName produced it from.
 */
package mobile.metadata;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.exifinterface.media.ExifInterface;

import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.movtool.MetadataEditor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity owns the list state, so every loader and dialog callback in it reads and writes the
 * same rows, filePath and tagName.
 */
public class InfoActivity extends AppCompatActivity {

  /**
   * Stays null until onCreate builds it, which is why both loaders check for null before calling
   * notifyDataSetChanged.
   */
  private SimpleAdapter rowAdapter;
  /**
   * filePath is set once in onCreate. tagName is shared between Smart or showAddTagDialog and
   * their OK callbacks, which read it only when the button is pressed.
   */
  private String tagName, filePath;

  /**
   * The adapter keeps a reference to this exact list, so loaders clear and refill it in place
   * rather than replacing it.
   */
  ArrayList<HashMap<String, Object>> rows =
      new ArrayList<HashMap<String, Object>>();

  ListView listView = null;

  /**
   * Decided in onCreate from ImageFiles.isImageFile and then used to route every reload and every
   * save.
   */
  boolean isMediaFile = false;
  boolean ready = false;
  /**
   * Flipped by the view menu item and passed to loadTags. loadMetadata ignores it.
   */
  boolean onlyFilled = false;

  /**
   * Asks for a tag name, prefilled with "adata". OK writes a fixed value under that name: "ss"
   * into the iTunes metadata for media files, or "111" into EXIF for images. The list is then
   * reloaded.
   */
  private void showAddTagDialog() {
    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle(tagName);
    alert.setIcon(R.mipmap.ic_launcher);
    final EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    input.setHint(tagName);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(5, 0, 5, 0);
    input.setLayoutParams(lp);
    input.setText("adata");
    alert.setView(input);

    alert.setPositiveButton(android.R.string.ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // The entered name is the EXIF tag name, e.g. "Artist", or a media key that keyToIndex
            // maps, e.g. "ALBUM" gives 1. This overwrites the tagName field that Smart also sets.
            tagName = input.getText().toString();

            if (isMediaFile) {
              try {
                MetadataEditor editor = MetadataEditor.createFrom
                    (new File(filePath));
                Map<Integer, MetaValue> items = editor
                    .getItunesMeta();
                MetaValue item = MetaValue
                    .createString("ss");
                // keyToIndex returns -1 for a name it does not recognise, and -1 is still used as
                // the map key.
                items.put(keyToIndex(tagName), item);

                editor.save(true);

              } catch (IOException e) {
                e.printStackTrace();
              }
              // Runs even after an IOException, so the list shows whatever the file holds on disk.
              loadMetadata(filePath);
            } else {
              ExifInterface oldexif;
              try {
                oldexif = new ExifInterface(filePath);
                if (tagName != null) {
                  oldexif.setAttribute(tagName, "111");
                  // Save the altered exif
                  oldexif.saveAttributes();
                  // Reloads with onlyFilled false whatever the toggle state, so every tag is
                  // listed again.
                  loadTags(filePath, false);
                }
              } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(InfoActivity.this, e.toString(), Toast.LENGTH_LONG).show();
              }
            }
          }
        });
    alert.setNegativeButton(android.R.string.cancel,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });
    alert.show();
  }

  /**
   * The map keys must match the from-array given to the SimpleAdapter in onCreate. For images the
   * value can be null when a tag is absent and onlyFilled is false.
   */
  private void addRow(String key, String value) {
    HashMap<String, Object> row = new HashMap<String, Object>();
    row.put("key_image", key);
    row.put("key_text", value);
    rows.add(row);
  }

  /**
   * Walks the declared fields of ExifInterface by reflection and sets each TAG_ constant's
   * attribute to null. It saves the file once, then reloads the full list.
   */
  private void clearAllTags() {
    try {
      ExifInterface oldexif;
      oldexif = new ExifInterface(filePath);

      Class clazz = ExifInterface.class;
      for (Field f : clazz.getDeclaredFields()) {
        // Field.toString includes the field name, e.g. "public static final java.lang.String
        // ...ExifInterface.TAG_ARTIST", so this keeps fields whose names contain TAG_.
        if (f.toString().contains("TAG_")) {

          // A per-field catch means a field that is not a static String, where get(null) or the
          // cast throws, is skipped without stopping the loop.
          try {
            String tagName = (String) f.get(null);
            if (tagName != null) {
              oldexif.setAttribute(tagName, null);
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
      // One save after all removals, not one per tag.
      oldexif.saveAttributes();
      loadTags(filePath, false);
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The onlyFilled parameter shadows the field of the same name. Callers pass the value to use.
   */
  private void loadTags(String filePath, boolean onlyFilled) {

    try {
      // Clearing first means the list stays empty if the ExifInterface constructor throws.
      rows.clear();
      ExifInterface oldexif;
      oldexif = new ExifInterface(filePath);

      Class clazz = ExifInterface.class;
      for (Field f : clazz.getDeclaredFields()) {
        if (f.toString().contains("TAG_")) {

          try {
            String tagName = (String) f.get(null);
            // getAttribute gives null for a tag the file does not contain.
            String value = oldexif.getAttribute(tagName);
            // With onlyFilled only the tags that hold a value are listed
            if (onlyFilled) {
              if (value != null) {
                addRow(tagName, value);
              }
            } else
              addRow(tagName, value);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Notifying even after a failure lets the ListView switch to its empty view.
    if (rowAdapter != null)
      rowAdapter.notifyDataSetChanged();

  }

  /**
   * Probes keys 0 to 999 and adds a row for each key with a non-null value, named through
   * metadataKeyName. Keys above 39 show as their number.
   */
  private void loadMetadata(final String filePath) {

    MediaMetadataRetriever metadata = new MediaMetadataRetriever();
    try {
      // Cleared before setDataSource, so a failure to open the file leaves the list empty.
      rows.clear();

      metadata.setDataSource(filePath);
      for (int i = 0; i < 1000; i++) {
        String value = metadata.extractMetadata(i);

        if (value != null) {
          addRow(metadataKeyName(i), value);
        }
      }

    } catch (Exception e) {

      e.printStackTrace();
    } finally {
      try {
        metadata.release();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (rowAdapter != null)
      rowAdapter.notifyDataSetChanged();

  }

  /**
   * Called with a list row's view. It reads the row's key and value, then opens a dialog prefilled
   * with the value. A view without R.id.irow does nothing.
   */
  public void Smart(View view) {
    TextView key = view.findViewById(R.id.irow);
    TextView value = view.findViewById(R.id.irowtext);

    if (key != null) {
      // Stored in the field so the OK callback, which runs later, knows which key to write.
      tagName = key.getText().toString();
      final String data = value.getText().toString();

      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setTitle(tagName);
      alert.setIcon(R.mipmap.ic_launcher);

      final EditText input = new EditText(this);
      input.setInputType(InputType.TYPE_CLASS_TEXT);
      input.setHint(tagName);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.setMargins(5, 0, 5, 0);
      input.setLayoutParams(lp);
      input.setText(data);
      alert.setView(input);
      alert.setPositiveButton(android.R.string.ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

              // This local string shadows the outer TextView named value.
              String value = input.getText().toString();
              if (isMediaFile) {
                try {
                  // The key is the displayed row name turned back into an index, e.g. "TITLE"
                  // gives 7 and "ALBUMARTIST" gives 13.
                  MetadataEditor editor = MetadataEditor
                      .createFrom(new File(filePath));
                  Map<Integer, MetaValue> items = editor
                      .getItunesMeta();
                  MetaValue item;

                  try {
                    // Whole numbers in int range, e.g. "42" or "-7", go through createInt. Anything
                    // else, such as "3.5" or "99999999999", fails parsing and goes through createString as
                    // text.
                    int number = Integer.parseInt(value);
                    Log.i("", number + " is a number");

                    item = MetaValue.createInt(number);
                    items.put(keyToIndex(tagName), item);

                  } catch (NumberFormatException e) {
                    item = MetaValue
                        .createString(value);
                    items.put(keyToIndex(tagName), item);
                  }

                  editor.save(true);

                } catch (IOException e) {
                  e.printStackTrace();
                }
                // Reloads even when saving failed.
                loadMetadata(filePath);
              } else {
                ExifInterface oldexif;
                try {
                  oldexif = new ExifInterface(filePath);
                  // The displayed key is an ExifInterface tag name, so it goes to setAttribute
                  // unchanged.
                  oldexif.setAttribute(tagName, value);
                  // Save the altered exif
                  oldexif.saveAttributes();
                  loadTags(filePath, false);
                } catch (IOException e) {
                  e.printStackTrace();
                  Toast.makeText(InfoActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                }
              }

            }
          });

      alert.setNegativeButton(android.R.string.cancel,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.cancel();
            }
          });
      alert.show();
    }
  }

  /**
   * Starts from the key as a decimal string, so an unmapped key such as 45 gives "45". Mapped keys
   * lose the METADATA_KEY_ prefix, e.g. 1 gives "ALBUM". keyToIndex must accept every name
   * returned here for edits to reach the right key.
   */
  public String metadataKeyName(int key) {
    String metadataName = key + "";

    switch (key) {
    case 0:
      metadataName = "METADATA_KEY_CD_TRACK_NUMBER";
      break;
    case 1:
      metadataName = "METADATA_KEY_ALBUM";
      break;
    case 2:
      metadataName = "METADATA_KEY_ARTIST";
      break;
    case 3:
      metadataName = "METADATA_KEY_AUTHOR";
      break;
    case 4:
      metadataName = "METADATA_KEY_COMPOSER";
      break;
    case 5:
      metadataName = "METADATA_KEY_DATE";
      break;
    case 6:
      metadataName = "METADATA_KEY_GENRE";
      break;
    case 7:
      metadataName = "METADATA_KEY_TITLE";
      break;
    case 8:
      metadataName = "METADATA_KEY_YEAR";
      break;
    case 9:
      metadataName = "METADATA_KEY_DURATION";
      break;
    case 10:
      metadataName = "METADATA_KEY_NUM_TRACKS";
      break;
    case 11:
      metadataName = "METADATA_KEY_WRITER";
      break;
    case 12:
      metadataName = "METADATA_KEY_MIMETYPE";
      break;
    case 13:
      metadataName = "METADATA_KEY_ALBUMARTIST";
      break;
    case 14:
      metadataName = "METADATA_KEY_DISC_NUMBER";
      break;
    case 15:
      metadataName = "METADATA_KEY_COMPILATION";
      break;
    case 16:
      metadataName = "METADATA_KEY_HAS_AUDIO";
      break;
    case 17:
      metadataName = "METADATA_KEY_HAS_VIDEO";
      break;
    case 18:
      metadataName = "METADATA_KEY_VIDEO_WIDTH";
      break;
    case 19:
      metadataName = "METADATA_KEY_VIDEO_HEIGHT";
      break;
    case 20:
      metadataName = "METADATA_KEY_BITRATET";
      break;
    case 21:
      metadataName = "METADATA_KEY_TIMED_TEXT_LANGUAGES";
      break;
    case 22:
      metadataName = "METADATA_KEY_IS_DRM";
      break;
    case 23:
      metadataName = "METADATA_KEY_LOCATION";
      break;
    case 24:
      metadataName = "METADATA_KEY_VIDEO_ROTATION";
      break;
    case 25:
      metadataName = "METADATA_KEY_CAPTURE_FRAMERATE";
      break;
    case 26:
      metadataName = "METADATA_KEY_HAS_IMAGE";
      break;
    case 27:
      metadataName = "METADATA_KEY_IMAGE_COUNT";
      break;
    case 28:
      metadataName = "METADATA_KEY_IMAGE_PRIMARY";
      break;
    case 29:
      metadataName = "METADATA_KEY_IMAGE_WIDTH";
      break;
    case 30:
      metadataName = "METADATA_KEY_IMAGE_HEIGHT";
      break;
    case 31:
      metadataName = "METADATA_KEY_IMAGE_ROTATION";
      break;
    case 32:
      metadataName = "METADATA_KEY_VIDEO_FRAME_COUNT";
      break;
    case 33:
      metadataName = "METADATA_KEY_EXIF_OFFSET";
      break;
    case 34:
      metadataName = "METADATA_KEY_EXIF_LENGTH";
      break;
    case 35:
      metadataName = "METADATA_KEY_COLOR_STANDARD";
      break;
    case 36:
      metadataName = "METADATA_KEY_COLOR_TRANSFER";
      break;
    case 37:
      metadataName = "METADATA_KEY_COLOR_RANGE";
      break;
    case 38:
      metadataName = "METADATA_KEY_SAMPLERATE";
      break;
    case 39:
      metadataName = "METADATA_KEY_BITS_PER_SAMPLE";
      break;
    }
    // Removing the prefix makes the row keys match the substrings that keyToIndex tests.
    metadataName = metadataName.replace("METADATA_KEY_", "");
    return metadataName;
  }

  /**
   * Matches by substring in a fixed order, so order matters. "ALBUMARTIST" contains both "ALBUM"
   * and "ARTIST", so those two branches exclude it and it reaches 13. The checks are
   * case-sensitive, and a name that matches nothing and is not a number gives -1.
   */
  public int keyToIndex(String key) {
    int idx = -1;
    if (key.contains("CD_TRACK_NUMBER"))
      idx = 0;
    else if (key.contains("ALBUM") && !key.contains("ALBUMARTIST"))
      idx = 1;
    else if (key.contains("ARTIST") && !key.contains("ALBUMARTIST"))
      idx = 2;
    else if (key.contains("AUTHOR"))
      idx = 3;
    else if (key.contains("COMPOSER"))
      idx = 4;
    else if (key.contains("DATE"))
      idx = 5;
    else if (key.contains("GENRE"))
      idx = 6;
    else if (key.contains("TITLE"))
      idx = 7;
    else if (key.contains("YEAR"))
      idx = 8;
    else if (key.contains("DURATION"))
      idx = 9;
    else if (key.contains("NUM_TRACKS"))
      idx = 10;
    else if (key.contains("WRITER"))
      idx = 11;
    else if (key.contains("MIMETYPE"))
      idx = 12;
    else if (key.contains("ALBUMARTIST"))
      idx = 13;
    else if (key.contains("DISC_NUMBER"))
      idx = 14;
    else if (key.contains("COMPILATION"))
      idx = 15;
    else if (key.contains("HAS_AUDIO"))
      idx = 16;
    else if (key.contains("HAS_VIDEO"))
      idx = 17;
    else if (key.contains("VIDEO_WIDTH"))
      idx = 18;
    else if (key.contains("VIDEO_HEIGHT"))
      idx = 19;
    else if (key.contains("BITRATET"))
      idx = 20;
    else if (key.contains("TIMED_TEXT_LANGUAGES"))
      idx = 21;
    else if (key.contains("IS_DRM"))
      idx = 22;
    else if (key.contains("LOCATION"))
      idx = 23;
    else if (key.contains("VIDEO_ROTATION"))
      idx = 24;
    else if (key.contains("CAPTURE_FRAMERATE"))
      idx = 25;
    else if (key.contains("HAS_IMAGE"))
      idx = 26;
    else if (key.contains("IMAGE_COUNT"))
      idx = 27;
    else if (key.contains("IMAGE_PRIMARY"))
      idx = 28;
    else if (key.contains("IMAGE_WIDTH"))
      idx = 29;
    else if (key.contains("IMAGE_HEIGHT"))
      idx = 30;
    else if (key.contains("IMAGE_ROTATION"))
      idx = 31;
    else if (key.contains("VIDEO_FRAME_COUNT"))
      idx = 32;
    else if (key.contains("EXIF_OFFSET"))
      idx = 33;
    else if (key.contains("EXIF_LENGTH"))
      idx = 34;
    else if (key.contains("COLOR_STANDARD"))
      idx = 35;
    else if (key.contains("COLOR_TRANSFER"))
      idx = 36;
    else if (key.contains("COLOR_RANGE"))
      idx = 37;
    else if (key.contains("SAMPLERATE"))
      idx = 38;
    else if (key.contains("BITS_PER_SAMPLE"))
      idx = 39;
    else{
      // Reverses metadataKeyName's numeric fallback, e.g. "45" gives 45.
      try{
        idx = Integer.parseInt(key);
      } catch (Exception ex){
        // not a number: keep -1
      }
    }

    return idx;
  }



  /**
   * Builds the adapter before any load so the loaders can notify it. If R.id.list is missing,
   * nothing is loaded.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.activity_info);
    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    rowAdapter = new SimpleAdapter(this, rows, R.layout.info_row, new String[] {
        "key_image", "key_text"
    }, new int[] {
        R.id.irow, R.id.irowtext
    });

    Intent intent = getIntent();
    // The path to show comes from the "ITEM_NAME" extra.
    filePath = intent.getStringExtra("ITEM_NAME");

    listView = findViewById(R.id.list);
    if (listView != null) {

      listView.setAdapter(rowAdapter);

      TextView emptyText = findViewById(R.id.textNodata);
      // Shown by the ListView whenever rows is empty.
      listView.setEmptyView(emptyText);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
          // Item clicks only log the position. Editing starts in Smart.
          Log.d("Position", String.valueOf(position));
        }
      });

      // Files not recognised as images are read with MediaMetadataRetriever. Images go through
      // ExifInterface and list every tag, even empty ones.
      isMediaFile = !ImageFiles.isImageFile(filePath);

      // The first load lists every EXIF tag, because onlyFilled starts false.
      if (isMediaFile) {

        loadMetadata(filePath);

      } else
        loadTags(filePath, false);

    }

  }

  /**
   * Puts the add, view and clear actions from R.menu.clear into the action bar.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.clear, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    if (item.getItemId() == android.R.id.home) {
      // Going up reports RESULT_OK to the caller before closing.
      setResult(RESULT_OK);
      finish();
      return true;
    }
    if (item.getItemId() == R.id.action_add) {
      showAddTagDialog();
    } else if (item.getItemId() == R.id.action_view) {

      // For image files, onlyFilled true lists only tags that hold a value. The media list already
      // skips empty keys, so the toggle doesn't change it.
      onlyFilled = !onlyFilled;
      // The toggle flips on every press, e.g. false to true on the first press lists only EXIF
      // tags that hold a value.
      if (isMediaFile) {

        loadMetadata(filePath);

      } else
        loadTags(filePath, onlyFilled);
    } else if (item.getItemId() == R.id.action_clear) {
      // Asks for confirmation first. The negative button has no listener, so it only dismisses the
      // dialog.
      new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.clear)
          .setMessage(R.string.Sure).setIcon(R.mipmap.ic_launcher)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              clearAllTags();
            }
          }).setNegativeButton(android.R.string.no, null).show();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
