/*
 * A row-based picker that lets the user rank extra-curricular activities by priority, one activity
 * name per numbered row. addOptions must run first: it stores the activities and their names and
 * builds row 1. Tapping a row opens a popup of the names not already in any row. Picking a name
 * for a row that still shows the placeholder appends the next row, and the listener is told after
 * each pick. getEcaReply and getEcaReplyActivityName read the rows back, and fillData writes a
 * saved choice into a given row, adding rows as needed.
 */
package org.lanvalix.mmct.parentapp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.lanvalix.mmct.parentapp.model.ECAReply;
import org.lanvalix.mmct.parentapp.model.ExtraCurriculumActivity;

public class MultipleSpinnerView extends FrameLayout {
    /**
     * Called after a row's text has been set from the popup, so a host can re-check values such as
     * getSelectedCount.
     */
    protected interface OnOptionSelectedListener {
        void onOptionSelected();
    }

    private OnOptionSelectedListener listener;
    /**
     * Every activity name in the order given to addOptions. Each popup's choices are taken from a
     * copy of this list, and reset copies it back into mOptions.
     */
    private ArrayList<String> mOriginalOptions;
    /**
     * The same list object the popup's SelectionAdapter wraps, so each showPopupWindows call
     * overwrites it with that popup's choices.
     */
    private ArrayList<String> mOptions;
    /**
     * One text view per row, in row order; the row at index i is priority i + 1.
     */
    private ArrayList<TextView> mTextViews;
    private LayoutInflater mInflater;
    private PopupWindow popup;

    private LinearLayout mSpinnerContainer;

    private Button btnReset;

    private List<ExtraCurriculumActivity> mActivityList;
    /**
     * Row cap set by addOptions; 0 means only the fixed cap of 10 in addSpinner applies.
     */
    private int maximum;

    /**
     * When true, rows get no click listener and no arrow icon, so no popup can be opened.
     */
    private boolean isReply;


    /**
     * Builds the popup's choices from the current state of all rows rather than from a stored
     * selection, so it stays correct after reset or fillData.
     */
    private OnClickListener onSpinnerTextClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Construct available options for newly created Textview
            ArrayList<String> usedOptions = new ArrayList<String>();
            String DefaultText = getContext().getString(R.string.hint_eca_please_choose);
            // Every non-placeholder text is collected once, including the tapped row's own text,
            // so a row's current name is not offered again in its own popup.
            for (int i = 0; i < mTextViews.size(); i++) {
                String text = mTextViews.get(i).getText().toString();
                if (!usedOptions.contains(text) && !DefaultText.equals(text))
                    usedOptions.add(text);
            }
            // Works on a copy so removeAll never shrinks the master list.
            ArrayList<String> availableOptions = (ArrayList<String>) mOriginalOptions.clone();
            availableOptions.removeAll(usedOptions);

            showPopupWindows((TextView) v, availableOptions);
        }
    };

    public MultipleSpinnerView(Context context) {
        this(context, null);
    }

    public MultipleSpinnerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultipleSpinnerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated without a parent and then added with addView at the end of init.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.item_extra_curriculum_activity_spinner, null);
        mSpinnerContainer = (LinearLayout) rootView.findViewById(R.id.ll_priority_container);
        btnReset = (Button) rootView.findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.hint_eca_reset_reminder);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        reset();
                    }
                });

                builder.setNegativeButton(android.R.string.cancel, null);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        addView(rootView);
    }

    /**
     * Linear search by exact name; the first match wins, and 0 means no match (including the
     * placeholder or a null list), which getEcaReply uses to skip rows.
     */
    private int getExtraActivityId(String name) {
        if (mActivityList != null) {
            for (int i = 0; i < mActivityList.size(); i++) {
                if (mActivityList.get(i).getName().equals(name)) {
                    return mActivityList.get(i).getId();
                }
            }
        }
        return 0;
    }

    /**
     * Counts rows whose text differs from the placeholder, so a row set to an empty name by
     * fillData also counts.
     */
    public int getSelectedCount() {
        int count = 0;
        String DefaultText = getContext().getString(R.string.hint_eca_please_choose);
        for (int i = 0; i < mTextViews.size(); i++) {
            String text = mTextViews.get(i).getText().toString();
            if (!DefaultText.equals(text))
                count++;
        }
        return count;
    }

    /**
     * If several activities share selected_id, the last one's name is used; if none matches, the
     * row gets an empty string.
     */
    public void fillData(int selected_id, int number) {
        if (mActivityList != null) {
            String name = "";
            for (int i = 0; i < mActivityList.size(); i++) {
                if (selected_id == mActivityList.get(i).getId()) {
                    name = mActivityList.get(i).getName();
                }
            }
            // Rows are appended until the requested row exists. The size check stops the loop when
            // addSpinner refuses (the 10 or maximum cap), which would otherwise spin forever.
            while (number > mTextViews.size()) {
                int sizeBefore = mTextViews.size();
                addSpinner();
                if (mTextViews.size() == sizeBefore)
                    break;
            }
            // Only writes when the row exists; for example number 12 with the cap of 10 leaves the
            // rows unchanged.
            if (number <= mTextViews.size())
                mTextViews.get(number - 1).setText(name);
        }
    }

    /**
     * Priority is the row position, not a running count: rows [A, B, placeholder] give (idA, 1)
     * and (idB, 2), and a row whose name matches no activity is skipped without renumbering the
     * rest.
     */
    public ArrayList<ECAReply> getEcaReply() {
        ArrayList<ECAReply> replyList = new ArrayList<>();
        for (int i = 0; i < mTextViews.size(); i++) {
            int selected_id = getExtraActivityId(mTextViews.get(i).getText().toString());
            if (selected_id != 0) {
                replyList.add(new ECAReply(selected_id, i + 1));
            }
        }
        return replyList;
    }

    /**
     * Returns the row texts in row order, leaving out placeholder rows.
     */
    public ArrayList<String> getEcaReplyActivityName() {
        ArrayList<String> replyList = new ArrayList<>();
        for (int i = 0; i < mTextViews.size(); i++) {
            if (!mTextViews.get(i).getText().toString().equals(getContext().getString(R.string.hint_eca_please_choose))) {
                replyList.add(mTextViews.get(i).getText().toString());
            }
        }
        return replyList;
    }

    /**
     * A null list leaves all earlier state untouched. Otherwise it replaces the options, drops
     * every existing row and builds a single row 1.
     */
    public void addOptions(int maximum, List<ExtraCurriculumActivity> activities, boolean isReply) {
        if (activities != null) {
            this.mActivityList = activities;
            mOriginalOptions = new ArrayList<>();
            mOptions = new ArrayList<>();
            mTextViews = new ArrayList<>();
            for (int i = 0; i < activities.size(); i++) {
                mOriginalOptions.add(activities.get(i).getName());
            }
            mOptions.addAll(mOriginalOptions);
            // Clears rows from any earlier call, since mTextViews was just replaced with an empty
            // list.
            mSpinnerContainer.removeAllViews();
            mInflater = LayoutInflater.from(getContext());
            this.maximum = maximum;
            this.isReply = isReply;

            LinearLayout container = (LinearLayout) mInflater.inflate(R.layout.item_extra_curriculum_activity_priority_selection, null);
            TextView priorityNumber = (TextView) container.findViewById(R.id.tv_priority_number);
            TextView priorityTextView = (TextView) container.findViewById(R.id.tv_priority_options);
            priorityNumber.setText("1" + ".");
            // The reset button is made visible only in edit mode; in reply mode its visibility is
            // left as it was.
            if (!isReply) {
                priorityTextView.setOnClickListener(onSpinnerTextClickListener);
                priorityTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.selector_spinner_arrow, 0);
                btnReset.setVisibility(VISIBLE);
            } else {
                priorityTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            }

            mTextViews.add(priorityTextView);
            mSpinnerContainer.addView(container);
        }
    }

    /**
     * Appends the next numbered row. It is called from fillData and when a placeholder row gets
     * its first pick.
     */
    private void addSpinner() {
        // With maximum 3 a fourth row is refused; with maximum 0 up to 10 rows are allowed, and
        // any maximum above 10 is still capped at 10.
        if (mSpinnerContainer.getChildCount() < 10 && (maximum == 0 || mSpinnerContainer.getChildCount() < maximum)) {
            // Add new Textview
            LinearLayout container = (LinearLayout) mInflater.inflate(R.layout.item_extra_curriculum_activity_priority_selection, null);
            TextView priorityNumber = (TextView) container.findViewById(R.id.tv_priority_number);
            TextView priorityTextView = (TextView) container.findViewById(R.id.tv_priority_options);
            // The number is taken from the child count before adding, so the new row shows one
            // more than the number of existing rows.
            priorityNumber.setText((mSpinnerContainer.getChildCount() + 1) + ".");

            if (!isReply) {
                priorityTextView.setOnClickListener(onSpinnerTextClickListener);
                priorityTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.selector_spinner_arrow, 0);
            } else {
                priorityTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            }

            mTextViews.add(priorityTextView);
            mSpinnerContainer.addView(container);
        }
    }

    /**
     * Rebuilds the view as addOptions left it, with only row 1. It needs the lists and inflater
     * created by addOptions.
     */
    public void reset() {
        mSpinnerContainer.removeAllViews();
        mTextViews.clear();
        // Restores mOptions, which the last popup had overwritten with its own choices.
        mOptions.clear();
        mOptions.addAll(mOriginalOptions);

        // Add default Textview
        LinearLayout container = (LinearLayout) mInflater.inflate(R.layout.item_extra_curriculum_activity_priority_selection, null);
        TextView priorityNumber = (TextView) container.findViewById(R.id.tv_priority_number);
        TextView priorityTextView = (TextView) container.findViewById(R.id.tv_priority_options);
        priorityNumber.setText("1" + ".");
        if (!isReply) {
            priorityTextView.setOnClickListener(onSpinnerTextClickListener);
            priorityTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.selector_spinner_arrow, 0);
        } else {
            priorityTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        mTextViews.add(priorityTextView);
        mSpinnerContainer.addView(container);
    }

    /**
     * Resets the rows first, then acts on the single remaining row. Passing true disables that row
     * and the reset button and removes the arrow; false enables them and shows the arrow.
     */
    public void setSpinnerEnable(boolean isEnabled) {
        reset();
        TextView tv = mTextViews.get(0);
        tv.setEnabled(!isEnabled);
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, isEnabled ? 0 : R.drawable.selector_spinner_arrow, 0);
        btnReset.setEnabled(!isEnabled);
    }

    protected void setListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the popup directly above textView with optionList as its choices. One PopupWindow and
     * adapter are reused across calls.
     */
    private void showPopupWindows(final TextView textView, final List<String> optionList) {
        // Created on first use only, so its width comes from the first row tapped.
        if (popup == null) {
            View popupView = LayoutInflater.from(getContext()).inflate(R.layout.item_extra_activity_listview, null);
            popup = new PopupWindow(popupView, textView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            ListView listView = (ListView) popup.getContentView().findViewById(R.id.listview);
            // The adapter wraps mOptions itself; the clear and addAll below therefore rewrite
            // mOptions.
            SelectionAdapter mSelectionAdapter = new SelectionAdapter(mOptions);
            listView.setAdapter(mSelectionAdapter);
        }

        if (popup.isShowing()) {
            popup.dismiss();
        }

        ListView listView = (ListView) popup.getContentView().findViewById(R.id.listview);
        // Replaced on each call so the click targets this call's row and option list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                popup.dismiss();
                String selectedText = optionList.get(position);
                // The row's text is compared with the placeholder before it is overwritten; a
                // first pick on the last row adds the next row, subject to the cap.
                if (textView.getText().equals(getResources().getString(R.string.hint_eca_please_choose))) {
                    // Add new Textview
                    addSpinner();
                }
                textView.setText(selectedText);
                if (listener != null)
                    listener.onOptionSelected();
            }
        });
        // Reloads the shared adapter with this popup's choices.
        SelectionAdapter selectionAdapter = (SelectionAdapter) listView.getAdapter();
        selectionAdapter.clear();
        selectionAdapter.addAll(optionList);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        ViewGroup.LayoutParams listParams = listView.getLayoutParams();
        listParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        listView.setLayoutParams(listParams);
        popup.getContentView().measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        // Height is estimated as one measured content height times the number of choices, then
        // capped at half the screen. For example, 100 px × 12 = 1200 on a 1920 px screen is cut to
        // 960, and the list height is fixed to match.
        int measuredH = popup.getContentView().getMeasuredHeight() * optionList.size();
        int maxHeight = getContext().getResources().getDisplayMetrics().heightPixels / 2;
        if (measuredH > maxHeight) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = maxHeight;
            listView.setLayoutParams(params);
            measuredH = maxHeight;
        }

        int[] location = new int[2];
        textView.getLocationOnScreen(location);
        // The popup's top is placed measuredH above the row's top on screen, so the list opens
        // upward.
        popup.showAtLocation(textView, Gravity.NO_GRAVITY,
                location[0], location[1] - measuredH);
    }

    /**
     * Adapter over a list it does not copy, so its changes show in the list passed in.
     */
    private class SelectionAdapter extends BaseAdapter {
        private final Object mLock = new Object();
        ArrayList<String> options;

        public SelectionAdapter(ArrayList<String> options) {
            this.options = options;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call; convertView is not reused.
            TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_priority_textview, null);
            textView.setText(options.get(position));
            return textView;
        }

        public void clear() {
            synchronized (mLock) {
                options.clear();
                // Here notifyDataSetChanged runs inside the lock, while addAll calls it after
                // releasing the lock.
                notifyDataSetChanged();
            }
        }

        public void addAll(Collection<String> collection) {
            synchronized (mLock) {
                options.addAll(collection);
            }
            notifyDataSetChanged();
        }
    }
}
