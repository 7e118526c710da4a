package mobile.metadata;

import java.util.Locale;

/** Tells image files, whose tags ExifInterface reads, from other media files. */
public class ImageFiles {

  private static final String[] EXTENSIONS = {
    ".jpg", ".jpeg", ".png", ".webp", ".heic", ".dng"
  };

  public static boolean isImageFile(String path) {
    String name = path.toLowerCase(Locale.ROOT);
    for (String extension : EXTENSIONS) {
      if (name.endsWith(extension)) {
        return true;
      }
    }
    return false;
  }
}
