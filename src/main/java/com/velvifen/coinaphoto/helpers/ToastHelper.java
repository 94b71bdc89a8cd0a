package com.velvifen.coinaphoto.helpers;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows every message as a long toast; error and success toasts look the same, and the resource
 * overload resolves its text through the given context first.
 */
public class ToastHelper {

    public static void showErrorToast(Context context, int stringResId) {
        showErrorToast(context, context.getString(stringResId));
    }

    public static void showErrorToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showSuccessToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
