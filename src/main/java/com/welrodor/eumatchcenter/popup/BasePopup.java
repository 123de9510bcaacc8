/*
 * Holds one PopupWindow per instance, plus the WindowManager from the same context. Subclasses set
 * a content view, call preShow and then show the protected popupWindow themselves. The root view
 * is kept so that preShow can apply it again before every show. The instanceof check in the
 * constructor connects the dismiss callback without a separate setter.
 */
package com.welrodor.eumatchcenter.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A PopupWindow that closes on a touch outside it. A subclass that implements
 * PopupWindow.OnDismissListener is told when it closes.
 */
public class BasePopup {
  protected PopupWindow popupWindow;
  protected WindowManager windowManager;
  private View rootView;

  public BasePopup(Context context) {
    popupWindow = new PopupWindow(context);
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // This runs in the base constructor, before the subclass's own fields are initialised. The
    // listener is only called later, when the window is dismissed.
    if (this instanceof PopupWindow.OnDismissListener) {
      popupWindow.setOnDismissListener((PopupWindow.OnDismissListener) this);
    }
  }

  public void setContentView(View root) {
    rootView = root;
    popupWindow.setContentView(root);
  }

  /**
   * Call before each show: sizes the window to its content and makes an outside touch close it.
   */
  protected void preShow() {
    // A non-null background lets PopupWindow notice outside touches and close. Transparent keeps
    // the content's own look.
    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setTouchable(true);
    popupWindow.setFocusable(true);
    popupWindow.setOutsideTouchable(true);
    // Applies the root view again. It is null if setContentView was never called.
    popupWindow.setContentView(rootView);
  }

  public void dismiss() {
    popupWindow.dismiss();
  }
}
