/*
 * Robolectric test of MaterialThemeOverlay.wrap, fed attribute sets holding any mix of
 * materialThemeOverlay, android:theme and the library's theme attribute, and judged by whether the
 * resulting theme is light.
 */
package mobile.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlayTest {

  private static final String DARK = "@style/ThemeOverlay.AppCompat.Dark";
  private static final String LIGHT = "@style/ThemeOverlay.AppCompat.Light";

  private static boolean isLight(Context context) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
    // data is nonzero when isLightTheme resolves to true; an unresolved attribute leaves it 0,
    // read as dark.
    return value.data != 0;
  }

  private static Context wrap(Context context, String overlay, String androidTheme, String appTheme) {
    org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
    if (overlay != null) {
      builder.addAttribute(com.google.android.material.R.attr.materialThemeOverlay, overlay);
    }
    if (androidTheme != null) {
      builder.addAttribute(android.R.attr.theme, androidTheme);
    }
    if (appTheme != null) {
      builder.addAttribute(com.google.android.material.R.attr.theme, appTheme);
    }
    AttributeSet attrs = builder.build();
    // Default style attribute and resource are both 0, so only the built attributes count.
    return MaterialThemeOverlay.wrap(context, attrs, 0, 0);
  }

  @Test
  public void overlayWrapsTheContext() {
    Context base = RuntimeEnvironment.getApplication();
    base.setTheme(R.style.AppTheme);
    assertTrue(isLight(base));

    Context dark = wrap(base, DARK, null, null);
    assertEquals(androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark,
        ((ContextThemeWrapper) dark).getThemeResId());
    assertSame(base, ((ContextThemeWrapper) dark).getBaseContext());
    assertFalse(isLight(dark));

    // Either theme attribute replaces the dark overlay with LIGHT, and android:theme wins when
    // both are set.
    assertTrue(isLight(wrap(base, DARK, LIGHT, null)));
    assertTrue(isLight(wrap(base, DARK, null, LIGHT)));
    assertTrue(isLight(wrap(base, DARK, LIGHT, DARK)));

    // Without materialThemeOverlay the same context object comes back, even with android:theme
    // set.
    assertSame(base, wrap(base, null, LIGHT, null));
    // A context already wrapped with the same overlay comes back unchanged instead of being
    // wrapped again.
    assertSame(dark, wrap(dark, DARK, null, null));
  }
}
