/*
 * Builds ReminderDialog confirm dialogs with labeled buttons and dismisses dialogs without letting
 * errors escape. The array overload pairs each label with the listener at the same index, and the
 * single-button overload forwards to it with no message view; both return the dialog unshown, so
 * the caller must call show().
 */
package org.lanvalix.mmct.parentapp.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import org.lanvalix.mmct.parentapp.ui.ReminderDialog;

public class DialogUtils {

    public interface OptionClickListener {
        public void onOptionButtonClick(Dialog dialog, View view);
    }


    /**
     * optionText needs at least one entry and optionListener at least as many entries as
     * optionText, otherwise indexing throws ArrayIndexOutOfBoundsException; the first label always
     * becomes the positive button.
     */
    public static Dialog getConfirmDialog(final Context context, final String title, final View messageView, final String[] optionText, final OptionClickListener[] optionListener) {
        final ReminderDialog dialog = new ReminderDialog(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
        dialog.setTitle(title);
        dialog.setPositiveBtn(optionText[0], optionListener[0]);
        dialog.setMessageView(messageView);
        if (optionText.length == 2) {
            dialog.setNegativeBtn(optionText[1], optionListener[1]);
        }
        if (optionText.length == 3) {
            dialog.setNeutralBtn(optionText[2], optionListener[2]);
        }

        return dialog;
    }

    public static Dialog getConfirmDialog(final Context context, final String title, final String optionText, final OptionClickListener optionClickListener) {
        return getConfirmDialog(context, title, null, new String[]{optionText},
                new OptionClickListener[]{optionClickListener});
    }

    /**
     * dismiss dialog if showing
     *
     * @param dialog
     */
    public static void dismiss(Dialog dialog) {
        // Any exception from the check or the dismiss is printed and swallowed, so this can be
        // called on a dialog in any state.
        try {
            if (null != dialog  && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
