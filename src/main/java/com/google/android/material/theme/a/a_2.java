package com.google.android.material.theme.a;

import androidx.appcompat.view.ContextThemeWrapper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;

public class a_2 {
  /**
   * Values are read back by position, so index 0 is android:theme and index 1 is R.attr.theme.
   * getResourceId gives 0 for either one when it is absent.
   */
  private static final int[] a = {
    android.R.attr.theme, R.attr.theme
  };
  private static final int[] b_4 = {R.attr.materialThemeOverlay};

  private static int a(Context context, AttributeSet attrs) {
    TypedArray array = context.obtainStyledAttributes(attrs, a);
    int theme = array.getResourceId(0, 0);
    int legacyTheme = array.getResourceId(1, 0);
    array.recycle();
    // android:theme wins, and the second attribute is used only when the first is unset.
    return theme != 0 ? theme : legacyTheme;
  }

  private static int b(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, b_4, defStyleAttr, defStyleRes);
    int styleOverlayId = a.getResourceId(0, 0);
    a.recycle();
    return styleOverlayId;
  }

  public static Context c(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    int styleOverlayId = b(context, attrs, defStyleAttr, defStyleRes);
    // Comparing with getThemeResId() stops repeated calls on the same context from stacking wrappers that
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
    int themeOverlayId = a(context, attrs);
    // This is read from the incoming context and attrs. It is applied with force true so its
    // values replace those from the style overlay.
    if (themeOverlayId != 0) {
      contextThemeWrapper.getTheme().applyStyle(themeOverlayId, true);
    }
    return contextThemeWrapper;
  }

}
