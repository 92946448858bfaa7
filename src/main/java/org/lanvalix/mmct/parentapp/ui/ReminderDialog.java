/*
 * A modal dialog built on a fixed layout with a title text, a frame for one custom content view
 * and three buttons that stay hidden until their setter is called. It cannot be cancelled by back
 * or outside taps and has a transparent window background. Each button's listener receives this
 * dialog and the frame's first child, so callers can read the content view and dismiss the dialog
 * themselves.
 */
package org.lanvalix.mmct.parentapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;

public class ReminderDialog extends Dialog {
    private Context context;
    private FrameLayout contentView;
    private Button positiveBtn;
    private Button neutralBtn;
    private Button negativeBtn;
    /**
     * Holds this, so the anonymous click listeners can pass the dialog rather than themselves.
     */
    private Dialog currentDialog;
    private TextView textViewTitle;

    public ReminderDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        currentDialog = this;
        setDefalutProperties();
    }

    private void setDefalutProperties() {
        setCancelable(false);
        // Color 0 is fully transparent, so only the inflated layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(getLayoutInflater().inflate(R.layout.dialog_confirm_view, null));
        contentView = (FrameLayout) findViewById(R.id.frameLayout_content_view);
        textViewTitle = (TextView) findViewById(R.id.textView_content);
        positiveBtn = (Button) findViewById(R.id.btn_position);
        neutralBtn = (Button) findViewById(R.id.btn_neutral);
        negativeBtn = (Button) findViewById(R.id.btn_negative);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes to the layout's text view rather than the window title.
        textViewTitle.setText(title);
    }

    public void setMessageView(View view) {
        // Only the first child is passed to button listeners, so a second call's view is never
        // handed to them. With null, 20 dp of top padding is added instead of a view.
        if (view != null)
            contentView.addView(view);
        else contentView.setPadding(0, CommonUtils.dp2px(context, 20), 0, 0);
    }

    public void setPositiveBtn(String positiveText, DialogUtils.OptionClickListener positiveListener) {
        setListener(positiveBtn, positiveText, positiveListener);
    }

    public void setNeutralBtn(String neutralText, DialogUtils.OptionClickListener neutralListener) {
        setListener(neutralBtn, neutralText, neutralListener);
        updateBackground();
    }

    public void setNegativeBtn(String negativeText, DialogUtils.OptionClickListener negativeListener) {
        setListener(negativeBtn, negativeText, negativeListener);
        updateBackground();
    }

    /**
     * The button is always made visible with the given text. With a null listener no click handler
     * is set, so the button does nothing.
     */
    private void setListener(Button button, String neutralText, final DialogUtils.OptionClickListener neutralListener) {

        button.setVisibility(View.VISIBLE);
        button.setText(neutralText);
        if (neutralListener != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getChildAt(0) is null when setMessageView was given null.
                    neutralListener.onOptionButtonClick(currentDialog, contentView.getChildAt(0));
                }
            });

    }

    /**
     * The two branches reduce to this: positive and negative are visible and neutral is either
     * GONE or VISIBLE (not INVISIBLE). Only the neutral and negative setters call this, so the
     * positive button should be set before them for the check to see it.
     */
    private void updateBackground() {
        if ((positiveBtn.getVisibility() == View.VISIBLE && negativeBtn.getVisibility() == View.VISIBLE && neutralBtn.getVisibility() == View.GONE) ||
                (positiveBtn.getVisibility() == View.VISIBLE && negativeBtn.getVisibility() == View.VISIBLE && neutralBtn.getVisibility() == View.VISIBLE))

            positiveBtn.setBackground(context.getResources().getDrawable(R.drawable.bg_dialog_left_button));
    }
}
