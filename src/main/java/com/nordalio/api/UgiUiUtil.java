/*
 * Builds and shows AlertDialogs for a single-choice list, ok/cancel prompts and a tracked waiting
 * dialog, and returns the shown dialog so callers can update or dismiss it. Button titles follow
 * one rule: null omits the button, an empty string uses the default label, and a missing cancel
 * button makes the dialog not cancelable. The waiting dialog is kept in one static field, and
 * showWaiting dismisses the previous one before showing a new one, so at most one is tracked.
 */
package com.nordalio.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

@SuppressWarnings("WeakerAccess")
public class UgiUiUtil {
    /**
     * The completion receives the chosen index and the matching string from choices.
     */
    public interface ShowChoicesCompletion {
        void exec(int index, String result);
    }

    /**
     * This mutable holder lets the anonymous listeners, which can only capture final locals, share
     * and update the current selection.
     */
    private static class ShowChoicesIndex {
        int index;
    }

    /**
     * Tapping a list item only records the selection. The action completion runs when the positive
     * button is pressed, with the last tapped index, or the initial one if none was tapped.
     */
    public static AlertDialog showChoices(final Context context, final String title, final String actionButtonTitle, final String cancelButtonTitle, final String[] choices, final int initialSelectedIndex, final ShowChoicesCompletion actionCompletion, final Runnable cancelCompletion) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        final ShowChoicesIndex showChoicesIndex = new ShowChoicesIndex();
        showChoicesIndex.index = initialSelectedIndex;
        builder.setSingleChoiceItems(choices, initialSelectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                showChoicesIndex.index = which;
            }
        });
        if (actionButtonTitle != null) {
            // An empty title falls back to "ok", and a null title adds no action button at all.
            builder.setPositiveButton(actionButtonTitle.equals("") == false ? actionButtonTitle : "ok", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    // The index is still initialSelectedIndex if the user never tapped a
                    // choice; with none (-1) the action does not run.
                    if (actionCompletion != null && showChoicesIndex.index >= 0) {
                        actionCompletion.exec(showChoicesIndex.index, choices[showChoicesIndex.index]);
                    }
                }
            });
        }
        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle.equals("") == false ? cancelButtonTitle : "cancel", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    if (cancelCompletion != null) {
                        cancelCompletion.run();
                    }
                }
            });
        } else {
            // Without a cancel button, the back key and outside taps cannot dismiss the dialog, so
            // it closes only through a button or a dismiss call.
            builder.setCancelable(false);
        }
        return builder.show();
    }

    /**
     * The ok and cancel buttons each run their callback if it is non-null, and the dialog is
     * dismissed by the standard AlertDialog button handling.
     */
    public static AlertDialog showOkCancel(final Context context, final String title, final String message, final String okButtonTitle, final String cancelButtonTitle, final Runnable completion, final Runnable cancelCompletion) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (okButtonTitle != null) {
            builder.setPositiveButton(okButtonTitle.equals("") == false ? okButtonTitle : "ok", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    if (completion != null) {
                        completion.run();
                    }
                }
            });
        }
        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle.equals("") == false ? cancelButtonTitle : "cancel", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    if (cancelCompletion != null) {
                        cancelCompletion.run();
                    }
                }
            });
        } else {
            builder.setCancelable(false);
        }
        return builder.show();
    }

    /**
     * Passing no cancel button makes the dialog not cancelable, so it closes only through the ok
     * button or a dismiss call.
     */
    public static AlertDialog showOk(final Context context, final String title, final String message, final String okButtonTitle, final Runnable completion) {
        return showOkCancel(context, title, message, okButtonTitle, null, completion, null);
    }

    // Dismisses an alert without running any of its button callbacks
    public static void dismissAlertWithoutCallingCompletion(final AlertDialog alertDialog) {
        alertDialog.dismiss();
    }

    // Updates the message on the dialog while showing a dialog
    public static void updateAlert(final AlertDialog alertDialog, final String message) {
        alertDialog.setMessage(message);
    }

    /**
     * Only the latest dialog from showWaiting is held here. Dialogs returned by the other methods
     * are not touched by hideWaiting.
     */
    private static AlertDialog waitingAlert;

    public static AlertDialog showWaiting(final Context context, final String message, final Runnable cancelCompletion) {
        AlertDialog dialog = null;
        // A null context only logs and returns null, and any waiting dialog already showing stays
        // up.
        if (context == null) {
            Log.e("", "PROBLEM: showWaiting called with context = null");
        } else {
            // Any earlier waiting dialog is dismissed first, so a second call replaces it instead
            // of stacking dialogs.
            hideWaiting();
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The message becomes the title with "..." appended, so "Connecting" shows as
            // "Connecting...".
            builder.setTitle(message + "...");
            if (cancelCompletion != null) {
                // With no cancelCompletion no button is added, and the dialog stays until
                // hideWaiting, a new showWaiting or the back key, since it is left cancelable.
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        cancelCompletion.run();
                    }
                });
            }
            waitingAlert = builder.show();
            dialog = waitingAlert;
        }
        return dialog;
    }

    public static AlertDialog showWaiting(final Context context, final String message) {
        return showWaiting(context, message, null);
    }

    /**
     * This does nothing when no waiting dialog is tracked. Clearing the field means a later call
     * will not dismiss the same dialog again.
     */
    public static void hideWaiting() {
        if (waitingAlert != null) {
            waitingAlert.dismiss();
            waitingAlert = null;
        }
    }
}
