/*
 * Builds a bottom sheet without showing it. It is a Dialog with the menu style and the caller's
 * view as content, and its window is pinned to the bottom, full width, as tall as the content and
 * with the menu animation. dismissDialog closes a dialog only if it exists and is showing.
 */
package com.talbeno.daniujia.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.talbeno.daniujia.R;

/**
 * Bottom dialog holding the given view (e.g. camera / album / cancel buttons); the caller shows it.
 */
public class PhotoDialog {

    public static Dialog makePopup(Activity activity, View view) {
        Dialog dialog = new Dialog(activity, R.style.MenuDialogStyle);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.MenuDialogAnimation);
        return dialog;
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
