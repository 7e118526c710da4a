package com.google.android.material.theme.overlay;

import androidx.appcompat.view.ContextThemeWrapper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;

public class MaterialThemeOverlay {
  /**
   * Values are read back by position, so index 0 is android:theme and index 1 is R.attr.theme.
   * getResourceId gives 0 for either one when it is absent.
   */
  private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {
    android.R.attr.theme, R.attr.theme
  };
  private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

  private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attrs) {
    TypedArray array = context.obtainStyledAttributes(attrs, ANDROID_THEME_OVERLAY_ATTRS);
    int theme = array.getResourceId(0, 0);
    int legacyTheme = array.getResourceId(1, 0);
    array.recycle();
    // android:theme wins, and the second attribute is used only when the first is unset.
    return theme != 0 ? theme : legacyTheme;
  }

  private static int obtainMaterialThemeOverlayId(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray array = context.obtainStyledAttributes(
        attrs, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
    int styleOverlayId = array.getResourceId(0, 0);
    array.recycle();
    return styleOverlayId;
  }

  public static Context wrap(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    int styleOverlayId = obtainMaterialThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
    // Comparing with getThemeResId() stops repeated calls on a context from stacking wrappers that
    // carry the same overlay.
    boolean isAlreadyWrapped =
        context instanceof ContextThemeWrapper
            && ((ContextThemeWrapper) context).getThemeResId() == styleOverlayId;

    // If there is no style overlay or the context already carries it, return the context as is.
    if (styleOverlayId == 0 || isAlreadyWrapped) {
      return context;
    }

    // Apply the style overlay as a theme on a wrapper of the argument context.
    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, styleOverlayId);
    // Apply the custom theme overlay on top of the wrapped context.
    int themeOverlayId = obtainAndroidThemeOverlayId(context, attrs);
    // This is read from the incoming context and attrs. It is applied with force true so its
    // values replace those from the style overlay.
    if (themeOverlayId != 0) {
      contextThemeWrapper.getTheme().applyStyle(themeOverlayId, true);
    }
    return contextThemeWrapper;
  }

}
