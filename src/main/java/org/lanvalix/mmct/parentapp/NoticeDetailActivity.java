/*
 * Shows a child's notices in a swipeable pager, one fragment per notice, and lets the parent
 * answer, sign and pay for them. Each fragment builds its reply form at run time from the notice
 * type, then adds sub-notices and section questions that appear or vanish as answers change. Four
 * lists (formData, inspectorData, componentList, priceList) and the children of layoutReply are
 * indexed together, and every insertion or removal touches all of them at the same position.
 * Inspectors decide whether the sign button is enabled, calculateAmount sums option prices, and
 * signNotice gathers one NoticeReply per form before the portal call and, when money is due, the
 * payment screen.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.pccw.hktedu.parentapp.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lanvalix.mmct.parentapp.js.JavaScriptFunction;
import org.lanvalix.mmct.parentapp.model.Attachment;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.ECAReply;
import org.lanvalix.mmct.parentapp.model.ExtraCurriculumActivity;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.NoticeReply;
import org.lanvalix.mmct.parentapp.model.NumRange;
import org.lanvalix.mmct.parentapp.model.SectionData;
import org.lanvalix.mmct.parentapp.model.SectionQuestion;
import org.lanvalix.mmct.parentapp.model.SubNotice;
import org.lanvalix.mmct.parentapp.model.TransactionData;
import org.lanvalix.mmct.parentapp.model.adapter.NoticeDetailFragmentAdapter;
import org.lanvalix.mmct.parentapp.model.portal.DefaultPortalCallback;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter.PortalCallback;
import org.lanvalix.mmct.parentapp.ui.ExtraActivityView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.Constants;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.DownHandler;
import org.lanvalix.mmct.parentapp.utils.DownloadService;
import org.lanvalix.mmct.parentapp.utils.FileUtils;
import org.lanvalix.mmct.parentapp.utils.UhubFileUtils;

/**
 * Activity that hosts the pager of notice fragments and listens to app-wide session events through
 * ParentApp. Its own state is limited to the pager, its adapter and the notice-list mode index
 * needed to rebuild the same list after a restart.
 */
public class NoticeDetailActivity extends Activity implements
        ParentApp.ParentAppListener {

    private static final String TAG = "NoticeDetailActivity";
    private ViewPager pager;
    /**
     * Index of the notice list taken from the notice pool. It is written to the saved state, so a
     * recreated activity asks the pool for the same list again; it is 0 when a single notice is
     * opened from a message item.
     */
    private int modeIndex;
    private NoticeDetailFragmentAdapter adapter;
    /**
     * Static, so at most one attachment download thread is tracked across all fragments and
     * activity instances. A newer download replaces the reference, and onDestroy interrupts
     * whatever thread is stored.
     */
    private static Thread downloadThread;

    /**
     * One pager page for a single notice. onCreateView builds the whole form, the listeners keep
     * the sign button and the total in step with the inputs, and the sign, payment and download
     * flows start from here.
     */
    public static class NoticeDetailFragment extends Fragment {

        /**
         * Set by newInstance or restored from the saved state in onCreateView. Nearly every method
         * reads it without a null check, except onCreateView, calculateAmount and readNotice.
         */
        private Notice notice;

        private Child child;

        private TableRow tableRowDeadline;

        private TableRow tableRowSignedTime;

        private TableRow tableRowPaymentDeadline;

        private TextView textViewTitle;

        private TextView textViewIssueDate;

        private TextView textViewDeadline;

        private TextView textViewPaymentDeadline;

        private TextView textViewSignedTime;

        private TextView textViewSignedTimeCaption;

        private LinearLayout layoutIntro;

        private LinearLayout layoutReply;

        private WebView webViewBody;

        private WebView webViewIntroductoryBody;

        private Button buttonSign;

        private TextView textviewPaymentAmount;

        private LinearLayout totalPriceLayout;

        private LinearLayout layoutMainNoticeAttachment;

        /**
         * Set only when an auto-signed read-only notice with payment has just been signed.
         * updateRetryPaymentButton then keeps the retry-payment button hidden for it.
         */
        private boolean isAutomaticeSign = false;

        /**
         * Marks that the server reported the notice as missing (error 5308418) while this page was
         * not the visible one. setMenuVisibility shows the clean-up dialog once the page comes on
         * top.
         */
        private boolean shouldCleanUp;

        /**
         * The reply loaded for an already-signed notice. setUserVisibleHint passes it again to
         * showPayPendingDialog each time the page becomes visible.
         */
        private NoticeReply noticeReply;

        /**
         * Only newInstance assigns this. onSaveInstanceState does not store it, so a fragment
         * rebuilt from saved state has no listener and signNotice skips the callback.
         */
        private NoticeDetailFragmentListener listener;

        /**
         * Formats the server's second-based timestamps, which are multiplied by 1000 into
         * milliseconds before formatting, as year/month/day and 24-hour time.
         */
        private final DateFormat dateFormat = new SimpleDateFormat(
                "yyyy/MM/dd, HH:mm", Locale.US);

        /**
         * One reply builder per form. Index 0 is the main notice, sub-notices follow in order, and
         * section questions are inserted right after the form that revealed them. signNotice and
         * handleNoticeReply rely on that order.
         */
        private ArrayList<NoticeReplyFormAdapter> formData;

        /**
         * Parallel to formData. Each entry reports whether its form is complete enough to sign
         * and, as a side effect, repaints its block's normal or alert background.
         */
        private ArrayList<FormCompletionInspector> inspectorData;

        private ProgressBar loadingBar;

        private LinearLayout layoutReplyForm;

        private LinearLayout layoutReplyFormRoot;

        /**
         * Progress dialog shown while a sign request is in flight, but only when signNotice is
         * called with isShowDialog true. The callbacks dismiss it.
         */
        private ProgressDialog dialog;

        /**
         * Built by constructPaymentIntent and started with request code 3000 after signing or 4000
         * from the retry-payment button; onActivityResult handles both codes alike.
         */
        private Intent paymentIntent;

        /**
         * Mirrors the menu visibility that the pager gives to the page currently shown. It decides
         * whether dialogs are shown now or deferred until the page is on top.
         */
        private boolean isOnTop;

        /**
         * Stops showPayPendingDialog from stacking a second dialog each time the page becomes
         * visible again. The dialog's OK button clears it.
         */
        private boolean isPaymentProcessDialogShowing = false;

        /**
         * Parallel to formData. Holds each form's input views, and calculateAmount picks a pricing
         * rule from the class of the first view. An empty list means the form has no priced input.
         */
        private ArrayList<ArrayList<? extends View>> componentList;// item

        /**
         * Parallel to componentList. The price strings for each form, padded with "" so that every
         * option index has an entry.
         */
        private ArrayList<List<String>> priceList; // price

        /**
         * Recomputed from scratch by every calculateAmount call. signNotice and the payment intent
         * read it, and the sign button label depends on whether it is zero.
         */
        private double totalPrice;

        /**
         * Picked image paths waiting for upload. The key is "attach" for the main notice, the
         * sub-notice id as text for a sub-notice, and the question id as text for a section
         * question. Inspectors test for the key, and buildFrom reads the value.
         */
        private HashMap<String, String> mUploadImagePathMap = new HashMap<>();
        /**
         * Non-zero only while an image picked for a section question is expected back.
         * onActivityResult matches it against getQuestionId and then resets it to 0.
         */
        private int selectUploadImagePathQuestionId;
        /**
         * Keyed by the hash code of each quantity row view; false means the entered value is
         * outside its range. Any false entry blocks signing in the sign-button click handler.
         */
        private SparseBooleanArray rangeIndicator;
        /**
         * Cached session id from getuHubSid, appended as the "sid" parameter to server image and
         * file URLs. Empty means it has not been fetched yet, which triggers a fetch.
         */
        private String mSid = "";

        /**
         * True between tapping a sub-notice's choose-file button and receiving the picker result.
         * It routes the result in onActivityResult to the sub-notice stored in the fields below.
         */
        private AtomicBoolean isSubnotice = new AtomicBoolean(false);

        // save subnotice data.
        private SubNotice subnotice;
        /**
         * Captured by a sub-notice's choose-file click, so that onActivityResult can add that
         * sub-notice's section questions with the same inflater, freeze flag and scroll view after
         * the picker returns.
         */
        LayoutInflater subnoticeInflater;
        boolean subnoticeIsNoticeFreezed;
        LinearLayout subnoticeLayoutReplyChild;
        View subnoticeView;


        public Notice getNotice() {
            return notice;
        }

        /**
         * Assigns the fields directly rather than through an argument bundle. That is why
         * onSaveInstanceState writes child and notice out and onCreateView reads them back.
         */
        public static Fragment newInstance(Notice notice, Child child,
                NoticeDetailFragmentListener listener) {
            NoticeDetailFragment fragment = new NoticeDetailFragment();
            fragment.notice = notice;
            fragment.child = child;
            fragment.listener = listener;
            return fragment;
        }

        /**
         * Saves only the child and the notice. On restore, onCreateView rebuilds every form from
         * them; the inputs typed so far and the listener are not carried over.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putParcelable("key.child", child);
            outState.putParcelable("key.notice", notice);
        }

        /**
         * Builds the page in a fixed order: restore state, find views, build the main notice form
         * by type, add attachments and sub-notices, load the body HTML and dates, load an existing
         * reply, and finally wire the sign button. The four parallel lists are created fresh here,
         * so a rebuilt view starts with empty forms.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Saved state takes precedence over the fields set by newInstance, because after the
            // system recreates the fragment those fields are null.
            if (savedInstanceState != null) {
                this.child = savedInstanceState.getParcelable("key.child");
                this.notice = savedInstanceState.getParcelable("key.notice");
            }
            Log.d(TAG, "onCreateView="
                    + (notice != null ? notice.getId() + "|"
                            + notice.getSequence() : "{NULL}"));
            // Inflated without a parent. The root is treated as a ScrollView by the comment and
            // feedback touch listeners, which cast the captured view.
            View view = inflater.inflate(R.layout.activity_notice_detail, null);
            tableRowDeadline = (TableRow) view
                    .findViewById(R.id.tableRow_notice_detail_deadline);
            tableRowSignedTime = (TableRow) view
                    .findViewById(R.id.tableRow_notice_detail_signed);
            tableRowPaymentDeadline = (TableRow) view
                    .findViewById(R.id.tableRow_notice_detail_payment_deadline);
            textViewTitle = (TextView) view
                    .findViewById(R.id.textView_notice_detail_title);
            textViewIssueDate = (TextView) view
                    .findViewById(R.id.textView_notice_detail_issue);
            textViewDeadline = (TextView) view
                    .findViewById(R.id.textView_notice_detail_deadline);
            textViewPaymentDeadline = (TextView) view
                    .findViewById(R.id.textView_notice_detail_payment_deadline);
            textViewSignedTime = (TextView) view
                    .findViewById(R.id.textView_notice_detail_signed);
            textViewSignedTimeCaption = (TextView) view
                    .findViewById(R.id.textView_notice_detail_signed_caption);
            layoutIntro = (LinearLayout) view
                    .findViewById(R.id.linearLayout_notice_detail_upper);
            layoutReply = (LinearLayout) view
                    .findViewById(R.id.linearLayout_notice_detail_lower);
            buttonSign = (Button) view
                    .findViewById(R.id.button_notice_detail_sign);
            textviewPaymentAmount = (TextView) view
                    .findViewById(R.id.textview_payment_amount);
            totalPriceLayout = (LinearLayout) view
                    .findViewById(R.id.linearLayout_total_price);
            layoutMainNoticeAttachment = (LinearLayout) view
                    .findViewById(R.id.linearLayout_main_notice_attachment);
            loadingBar = (ProgressBar) view.findViewById(R.id.pb_retrypay);

            // Cleared on every view creation so that old entries cannot shift the indexes that the
            // main notice form must occupy at position 0.
            componentList = new ArrayList<>();
            priceList = new ArrayList<>();

            // With no notice, only the final else branch runs and the sign button is hidden.
            if (notice != null) {
                if (!notice.getIntroduction().isEmpty()) {
                    // Inflating with layoutIntro as root attaches the box and returns layoutIntro
                    // itself, so the WebView lookup searches the whole intro area.
                    LinearLayout layoutIntroduction = (LinearLayout) inflater
                            .inflate(R.layout.notice_introductory_box,
                                    layoutIntro);
                    webViewIntroductoryBody = (WebView) layoutIntroduction
                            .findViewById(R.id.webView_notice_introductory_body);
                    // Text autosizing together with overview mode lets wide notice HTML shrink to
                    // the screen width instead of scrolling sideways.
                    webViewIntroductoryBody.getSettings().setLayoutAlgorithm(
                            WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                    webViewIntroductoryBody.getSettings().setLoadWithOverviewMode(true);
                }
                // Same pattern: the reply layout is attached to layoutReply, and
                // layoutReplyFormRoot becomes the layoutReply child whose index anchors the main
                // notice's section questions.
                LinearLayout layoutContent = (LinearLayout) inflater.inflate(
                        R.layout.notice_detail_reply, layoutReply);
                webViewBody = (WebView) layoutContent
                        .findViewById(R.id.webView_notice_detail_body);
                webViewBody.getSettings().setLayoutAlgorithm(
                        WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                webViewBody.getSettings().setLoadWithOverviewMode(true);
                layoutReplyForm = (LinearLayout) layoutContent
                        .findViewById(R.id.linearLayout_notice_detail_reply);
                layoutReplyFormRoot = (LinearLayout) layoutContent
                        .findViewById(R.id.ll_root_detail_reply);

                // Each non-default case below appends exactly one entry to formData,
                // inspectorData, componentList and priceList for the main notice. Sub-notices are
                // appended later, which keeps the main notice at index 0.
                formData = new ArrayList<>();
                inspectorData = new ArrayList<>();
                // A replied or overdue notice is frozen: inputs are disabled or swapped for
                // read-only views, and inspectors stop flagging empty fields.
                boolean isNoticeFreezed = notice.isReplied()
                        || notice.getNoticeStatus().equals(Notice.NoticeStatus.Overdue) ? true
                        : false;
                final ArrayList<String> options = notice.getOptions();
                final ArrayList<String> prices = notice.getPrices();
                final ArrayList<NumRange> ranges = notice.getNumRangeList();
                // Pads prices with empty strings so that prices.get(j) exists for every option.
                // Example: 3 options and 1 price get two "" entries, giving ["12", "", ""]. An
                // empty or null price list is left alone, and validatePrices then reports no
                // prices.
                if (validatePrices(prices) && options.size() > prices.size()) {
                    for (int i = 0; i < (options.size() - prices.size()); i++) {
                        prices.add("");
                    }
                }
                // The server sends 1 for an optional form; any other value makes it required.
                final boolean isOptional = notice.getOptional() == 1 ? true
                        : false;
                switch (notice.getNoticeType()) {
                case ReadOnly:
                    final Notice noticeCopy = notice;
                    // Both branches report the read-only form as always complete. It shows no
                    // input, and its reply is an empty NoticeReply.
                    if (!noticeCopy.isAutoSignReadOnly() && !noticeCopy.isReplied()) {
                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {
                                return true;
                            }
                        });
                    } else {
                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {
                                return true;
                            }
                        });
                    }
                    // An empty component list makes calculateAmount charge prices.get(0) as a flat
                    // amount when a price exists.
                    componentList.add(new ArrayList<View>());
                    priceList.add(prices);
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            return new NoticeReply();
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            // do nothing
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }
                    });
                    break;
                // One labelled quantity field per option. Each option may reveal its own section,
                // and prices multiply by the entered counts.
                case ItemQuantities: {
                    final ArrayList<EditText> itemEditTextList = new ArrayList<>();
                    for (int j = 0; j < options.size(); j++) {
                        LinearLayout layout = (LinearLayout) inflater.inflate(
                                R.layout.layout_notice_detail_reply_quantity,
                                null);
                        TextView itv = (TextView) layout
                                .findViewById(R.id.textView_notice_detail_reply_quantity_item);
                        EditText itemQuantity = (EditText) layout
                                .findViewById(R.id.editText_notice_detail_reply_quantity_item);
                        LinearLayout llSubLayer = (LinearLayout) layout
                                .findViewById(R.id.ll_sub_layer);

                        // The whole option label is bold. setExtraTextStyle below may replace it
                        // with a label that also carries price and range text.
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
                                options.get(j));
                        spannableStringBuilder.setSpan(
                                new StyleSpan(Typeface.BOLD), 0, options.get(j)
                                        .length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        itv.setText(spannableStringBuilder);
                        // Captured so the watcher knows which option's section entry belongs to
                        // this field.
                        final int index = j;

                        // Reveals or hides the section tied to this option as the count changes. A
                        // count of 0 removes its questions, any other number adds them, and text
                        // that is not a number (including an empty field) throws in
                        // Integer.valueOf and is handled as a removal.
                        itemQuantity.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s,
                                    int start, int before, int count) {
                                // notice.getSections() is parallel to options, and a non-empty
                                // entry holds the section id as text.
                                if (hasSection(notice.getSections(), index)) {
                                    int sectionId = Integer.valueOf(notice
                                            .getSections().get(index));
                                    SectionData section = findSection(sectionId);
                                    try {
                                        int itemNumber = Integer.valueOf(s
                                                .toString());
                                        if (itemNumber == 0 && section != null) {
                                            removeSectionQuestionView(section
                                                    .getQuestion());
                                        } else {
                                            if (section != null) {
                                                addSectionQuestionView(
                                                        layoutReply.indexOfChild(layoutReplyFormRoot),
                                                        section, inflater,
                                                        isNoticeFreezed, view,
                                                        formData,
                                                        inspectorData);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (section != null && section.getQuestion() != null) {
                                            removeSectionQuestionView(section
                                                    .getQuestion());
                                        }
                                    }
                                }
                                // Runs on every keystroke so the sign button tracks completeness
                                // live. The total is recalculated separately in afterTextChanged.
                                updateSignButton();
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s,
                                    int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                calculateAmount();
                            }
                        });

                        if (isNoticeFreezed) {
                            itemQuantity.setEnabled(false);
                        }

                        // Chooses the label suffix. A max of -1 means the option has no upper
                        // limit to show. Example: price "20" with range max 5 adds both texts;
                        // price "20" with max -1 adds only the price; no price and max -1 adds
                        // nothing beyond the restyled label.
                        boolean hasPrice = validatePrices(prices)
                                && !prices.get(j).equals("") ? true : false;
                        boolean hasRange = ranges != null ? true : false;
                        if (hasPrice && hasRange) {
                            if (ranges.get(j).getMax() != -1) {
                                itv.setText(setExtraTextStyle(itv.getText()
                                        .toString(), prices.get(j),
                                        ranges.get(j)));
                            } else {
                                itv.setText(setExtraTextStyle(itv.getText()
                                        .toString(), prices.get(j), null));
                            }
                        } else if (hasPrice) {
                            itv.setText(setExtraTextStyle(itv.getText()
                                    .toString(), prices.get(j), null));
                        } else if (hasRange) {
                            if (ranges.get(j).getMax() != -1) {
                                itv.setText(setExtraTextStyle(itv.getText()
                                        .toString(), null, ranges.get(j)));
                            } else {
                                itv.setText(setExtraTextStyle(itv.getText()
                                        .toString(), null, null));
                            }
                        }

                        itemEditTextList.add(itemQuantity);
                        layoutReplyForm.addView(layout);
                        TextView itv1 = itv;
                        LinearLayout llSubLayer1 = llSubLayer;
                        // Posted so it runs after layout, when getLineCount is valid. A label of
                        // three or more lines makes the inner row wrap its content instead of
                        // keeping a fixed height.
                        llSubLayer1.post(new Runnable() {
                            @Override
                            public void run() {
                                if (itv1.getLineCount() >= 3) {
                                    LayoutParams params = (LayoutParams) llSubLayer1
                                            .getLayoutParams();
                                    if (params == null) {
                                        params = new LayoutParams(
                                                LayoutParams.MATCH_PARENT,
                                                LayoutParams.WRAP_CONTENT);
                                        params.gravity = Gravity.CENTER_VERTICAL;
                                    }
                                    params.height = LayoutParams.WRAP_CONTENT;
                                    llSubLayer1.setLayoutParams(params);
                                }
                            }
                        });
                    }
                    final ArrayList<NumRange> numRangeList = ranges;
                    final boolean isOptionalInspect = isOptional;
                    componentList.add(itemEditTextList);
                    priceList.add(prices);

                    // The last field is un-focused after building so that the page does not open
                    // with a field holding focus.
                    if (itemEditTextList.size() > 0) {
                        itemEditTextList.get(itemEditTextList.size() - 1).clearFocus();
                    }

                    // A required form is complete only when no field is blank (frozen notices skip
                    // the blank check). With ranges and no blanks it also refreshes the
                    // out-of-range markers; with a blank it first clears every row's marker. An
                    // optional form with ranges only refreshes markers.
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            if (!isOptionalInspect) {
                                layoutReplyFormRoot
                                        .setBackground(getActivity()
                                                .getResources()
                                                .getDrawable(
                                                        R.drawable.notice_detail_top_bg));
                                boolean isNull = false;
                                for (int k = 0; k < itemEditTextList.size(); k++) {
                                    String number = itemEditTextList.get(k)
                                            .getText().toString().trim();
                                    if (!isNoticeFreezed
                                            && TextUtils.isEmpty(number)) {
                                        layoutReplyFormRoot
                                                .setBackground(getActivity()
                                                        .getResources()
                                                        .getDrawable(
                                                                R.drawable.notice_detail_top_alert_bg));
                                        isNull = true;
                                        break;
                                    }
                                }
                                // On a blank field every row background is cleared, including
                                // stale out-of-range marks, before reporting incomplete.
                                if (isNull && numRangeList != null && !isNoticeFreezed) {
                                    for (int m = 0; m < itemEditTextList.size(); m++) {
                                        layoutReplyForm.getChildAt(m).setBackground(null);
                                    }
                                    return false;
                                } else if (!isNull && numRangeList != null && !isNoticeFreezed) {
                                    updateQuantityBackground(numRangeList,
                                            itemEditTextList, layoutReplyForm);
                                    return true;
                                }
                                // Reached when there are no ranges or the notice is frozen:
                                // complete when nothing was blank, or always when frozen.
                                return isNull == false || isNoticeFreezed;
                            } else if (numRangeList != null && !isNoticeFreezed) {
                                updateQuantityBackground(numRangeList,
                                        itemEditTextList, layoutReplyForm);
                                return true;
                            } else {
                                return true;
                            }
                        }
                    });
                    // Sends one count per option in option order. Blank or non-numeric text counts
                    // as 0, so "", "abc" and "3" give [0, 0, 3].
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            int[] answers = new int[itemEditTextList.size()];
                            for (int i = 0; i < answers.length; i++) {
                                int count;
                                try {
                                    count = Integer.parseInt(itemEditTextList
                                            .get(i).getText().toString());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    count = 0;
                                }
                                answers[i] = count;
                            }
                            return new NoticeReply(answers);
                        }

                        // Writes the stored counts back into the fields. It expects
                        // getReplyIntegers to hold at least one value per option.
                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            for (int i = 0; i < options.size(); i++) {
                                itemEditTextList.get(i).setText(
                                        "" + noticeReply.getReplyIntegers()[i]);
                            }
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }
                    });

                    break;
                }
                // A single free-text answer. Non-blank text can reveal the section stored at index
                // 0 of notice.getSections().
                case Comment:
                    final EditText replyText = (EditText) inflater.inflate(
                            R.layout.layout_notice_detail_reply_edittext, null);
                    replyText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
                            updateSignButton();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Section reveal runs in afterTextChanged, while the sign button is
                            // refreshed earlier in onTextChanged.
                            if (hasSection(notice.getSections(), 0)) {
                                int sectionId = Integer.valueOf(notice
                                        .getSections().get(0));
                                SectionData section = findSection(sectionId);
                                try {
                                    // Only space characters are stripped, so "   " counts as empty
                                    // and hides the section, while any other character shows it.
                                    String answer = s.toString().replace(" ",
                                            "");
                                    if (answer.length() == 0) {
                                        if (section != null) {
                                            removeSectionQuestionView(section
                                                    .getQuestion());
                                        }
                                    } else {
                                        if (section != null) {
                                            addSectionQuestionView(
                                                    layoutReply.indexOfChild(layoutReplyFormRoot),
                                                    section, inflater,
                                                    isNoticeFreezed, view,
                                                    formData, inspectorData);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (section != null) {
                                        removeSectionQuestionView(section
                                                .getQuestion());
                                    }
                                }
                            }
                        }
                    });
                    // While a finger is down, the outer ScrollView is told not to intercept
                    // touches so the multi-line field can scroll itself. ACTION_UP hands scrolling
                    // back. Returning false leaves normal EditText handling in place.
                    if (view != null) {
                        replyText.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                boolean disallowScroll = event.getAction() == MotionEvent.ACTION_UP ? false
                                        : true;
                                ((ScrollView) view)
                                        .requestDisallowInterceptTouchEvent(disallowScroll);
                                return false;
                            }
                        });
                    }
                    // No priced input views, so any price for this form is charged flat via
                    // prices.get(0).
                    componentList.add(new ArrayList<View>());
                    priceList.add(prices);
                    final boolean isOptionalInspect1 = isOptional;
                    // A frozen notice shows a plain TextView instead of the EditText, and fillWith
                    // writes the stored answer there.
                    final TextView replyTextView = (TextView) inflater.inflate(
                            R.layout.layout_notice_detail_reply_textview, null);
                    layoutReplyForm
                            .addView(isNoticeFreezed ? replyTextView : replyText);
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            if (isNoticeFreezed || isOptionalInspect1
                                    || !TextUtils.isEmpty(replyText.getText()
                                    .toString().trim())) {
                                // Optional forms keep whatever background they had; only required
                                // ones are reset to the normal look.
                                if (!isOptional) {
                                    layoutReplyFormRoot
                                            .setBackground(getActivity()
                                                    .getResources()
                                                    .getDrawable(
                                                            R.drawable.notice_detail_top_bg));
                                }
                                return true;
                            } else {
                                layoutReplyFormRoot
                                        .setBackground(getActivity()
                                                .getResources()
                                                .getDrawable(
                                                        R.drawable.notice_detail_top_alert_bg));
                                return false;
                            }
                        }
                    });
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            return new NoticeReply(replyText.getText()
                                    .toString());
                        }

                        // Blank stored text is shown as "N/A". Only a real answer re-creates the
                        // index-0 section questions, so their answers can be filled in afterwards
                        // by handleNoticeReply.
                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            String text = TextUtils.isEmpty(noticeReply
                                    .getReplyString()) ? "N/A" : noticeReply
                                    .getReplyString();
                            replyTextView.setText(text);
                            if (hasSection(notice.getSections(), 0)) {
                                if (text == null || "N/A".equals(text)) return;
                                int sectionId = Integer.valueOf(notice
                                        .getSections().get(0));
                                SectionData section = findSection(sectionId);
                                addSectionQuestionView(
                                        layoutReply
                                                .indexOfChild(layoutReplyFormRoot),
                                        section, inflater, isNoticeFreezed,
                                        view, formData, inspectorData);
                            }
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }
                    });
                    break;
                // Single choice. Both types share this radio-group form, and choosing an option
                // swaps in the section tied to it.
                case Choice:
                case ECAAck: {
                    final ArrayList<RadioButton> checkListReply = new ArrayList<>();
                    final RadioGroup checkboxLayout = (RadioGroup) inflater
                            .inflate(
                                    R.layout.layout_notice_detail_reply_radiogroup,
                                    null);

                    for (int i = 0; i < options.size(); i++) {
                        RadioButton checkbox = (RadioButton) inflater.inflate(
                                R.layout.layout_notice_detail_reply_radiobutton,
                                null);
                        checkbox.setText(options.get(i));
                        // The button id equals the option index, so getCheckedRadioButtonId
                        // doubles as the chosen option index and is -1 when nothing is chosen.
                        checkbox.setId(i);
                        checkListReply.add(checkbox);

                        if (isNoticeFreezed) {
                            checkbox.setClickable(false);
                        }

                        if (validatePrices(prices)
                                && !prices.get(i).equals("")) {
                            checkbox.setText(setExtraTextStyle(checkbox
                                    .getText().toString(), prices.get(i), null));
                        }
                        checkboxLayout.addView(checkbox);
                    }

                    componentList.add(checkListReply);
                    priceList.add(prices);

                    final boolean isOptionalInspect2 = isOptional;
                    final boolean isNoticeFreezed1 = isNoticeFreezed;
                    // Removes the questions of every section listed for this notice, then adds
                    // only the one for the new choice. At most one option's section stays visible.
                    checkboxLayout
                            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group,
                                        int checkedId) {
                                    if (notice.getSections() != null && notice.getSections().size() > 0) {
                                        for (int i = 0; i < notice.getSections().size(); i++) {
                                            String temp = notice.getSections().get(i);
                                            if (!TextUtils.isEmpty(temp)) {
                                                try {
                                                    int sectionId = Integer.parseInt(temp);
                                                    SectionData section = findSection(sectionId);
                                                    if (section != null) {
                                                        removeSectionQuestionView(section.getQuestion());
                                                    }
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    if (hasSection(notice.getSections(),
                                            checkedId)) {
                                        int sectionId = Integer.valueOf(notice
                                                .getSections().get(checkedId));
                                        SectionData section = findSection(sectionId);
                                        if (section != null) {
                                            addSectionQuestionView(
                                                    layoutReply.indexOfChild(layoutReplyFormRoot),
                                                    section, inflater,
                                                    isNoticeFreezed1, view,
                                                    formData, inspectorData);
                                        }
                                    }
                                    updateSignButton();
                                    calculateAmount();
                                }
                            });
                    layoutReplyForm.addView(checkboxLayout);

                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // A required choice is complete once any button is checked; the
                            // background turns to the alert style until then.
                            if (isOptionalInspect2 == false) {
                                layoutReplyFormRoot
                                        .setBackground(getActivity()
                                                .getResources()
                                                .getDrawable(
                                                        checkboxLayout
                                                                .getCheckedRadioButtonId() > -1 ? R.drawable.notice_detail_top_bg
                                                                : R.drawable.notice_detail_top_alert_bg));
                                return checkboxLayout
                                        .getCheckedRadioButtonId() > -1 ? true
                                        : false;
                            } else {
                                return true;
                            }
                        }
                    });
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            // Sends the chosen index as a one-element array, or [-1] when nothing
                            // is chosen.
                            return new NoticeReply(new int[] { checkboxLayout
                                    .getCheckedRadioButtonId() });
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            // A negative stored index leaves all buttons unchecked. Checking a
                            // button fires the group listener above, which also re-creates the
                            // section tied to that answer.
                            if (noticeReply.getReplyIntegers()[0] >= 0) {
                                ((RadioButton) checkboxLayout
                                        .getChildAt(noticeReply.getReplyIntegers()[0]))
                                        .setChecked(true);
                            }
                            checkboxLayout.setClickable(false);
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }
                    });
                    break;
                }
                // Multiple choice with check boxes. Each option toggles its own section, and the
                // prices of all checked options add up.
                case Choices: {
                    final ArrayList<CheckBox> checkListReply = new ArrayList<>();
                    final LinearLayout checkboxLayout = (LinearLayout) inflater
                            .inflate(
                                    R.layout.layout_notice_detail_reply_checkgroup,
                                    null);

                    for (int i = 0; i < options.size(); i++) {
                        final CheckBox checkbox = (CheckBox) inflater.inflate(
                                R.layout.layout_notice_detail_reply_checkbox,
                                null);
                        checkbox.setText(options.get(i));
                        checkListReply.add(checkbox);

                        if (validatePrices(prices)
                                && !prices.get(i).equals("")) {
                            checkbox.setText(setExtraTextStyle(checkbox
                                    .getText().toString(), prices.get(i), null));
                        }

                        final int index = i;
                        final boolean isNoticeFreezed1 = isNoticeFreezed;
                        // Checking an option adds its section questions, and unchecking removes
                        // them. Other options' sections are left alone.
                        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                if (hasSection(notice.getSections(), index)) {
                                    int sectionId = Integer.valueOf(notice
                                            .getSections().get(index));
                                    SectionData section = findSection(sectionId);
                                    if (isChecked) {
                                        addSectionQuestionView(
                                                layoutReply.indexOfChild(layoutReplyFormRoot),
                                                section, inflater,
                                                isNoticeFreezed1, view,
                                                formData, inspectorData);
                                    } else {
                                        if (section != null) {
                                            removeSectionQuestionView(section
                                                    .getQuestion());
                                        }
                                    }
                                }
                                updateSignButton();
                                calculateAmount();
                            }
                        });

                        if (isNoticeFreezed) {
                            checkbox.setClickable(false);
                        }

                        checkboxLayout.addView(checkbox);
                    }

                    final boolean isOptionalInspect3 = isOptional;

                    componentList.add(checkListReply);
                    priceList.add(prices);
                    layoutReplyForm.addView(checkboxLayout);

                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // A required multiple choice is complete when at least one box is
                            // checked.
                            if (isOptionalInspect3) {
                                return true;
                            } else {
                                boolean isCheck = false;
                                for (int i = 0; i < checkboxLayout
                                        .getChildCount(); i++) {
                                    if (((CheckBox) checkboxLayout
                                            .getChildAt(i)).isChecked()) {
                                        isCheck = true;
                                        break;
                                    }
                                }
                                if (isCheck) {
                                    layoutReplyFormRoot
                                            .setBackground(getActivity()
                                                    .getResources()
                                                    .getDrawable(
                                                            R.drawable.notice_detail_top_bg));
                                    return true;
                                } else {
                                    layoutReplyFormRoot.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_alert_bg));
                                    return false;
                                }
                            }
                        }
                    });
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            // Collects checked indexes into the front of temp, then trims.
                            // Example: 4 boxes with 0 and 2 checked give temp [0, 2, 0, 0], count
                            // 2, reply [0, 2].
                            int[] temp = new int[checkboxLayout.getChildCount()];
                            int count = 0;
                            for (int i = 0; i < temp.length; i++) {
                                CheckBox item = (CheckBox) checkboxLayout
                                        .getChildAt(i);
                                if (item.isChecked()) {
                                    temp[count] = i;
                                    count++;
                                }
                            }
                            return new NoticeReply(Arrays.copyOf(temp, count));
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            // Checks every box whose index appears in the stored list; the inner
                            // break stops at the first match.
                            for (int i = 0; i < options.size(); i++) {
                                CheckBox checkbox = (CheckBox) checkboxLayout
                                        .getChildAt(i);
                                for (int j = 0; j < noticeReply
                                        .getReplyIntegers().length; j++) {
                                    if (noticeReply.getReplyIntegers()[j] == i) {
                                        checkbox.setChecked(true);
                                        break;
                                    }
                                }
                            }
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }
                    });
                    break;
                }
                // Image upload for the main notice: a preview ImageView above a choose-file
                // button. The chosen path is stored under the "attach" key.
                case Attachment: {
                    Button button = new Button(getActivity());
                    final ImageView iv = new ImageView(getActivity());
                    button.setText(R.string.label_choose_file);
                    componentList.add(new ArrayList<View>());
                    priceList.add(prices);
                    layoutReplyForm.addView(iv);
                    layoutReplyForm.addView(button);
                    final boolean isOptional4 = isOptional;
                    // A required upload is complete only once a path has been stored under
                    // "attach" by fillWith.
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            if (isOptional4) {
                                return true;
                            } else {
                                boolean isContain = mUploadImagePathMap
                                        .containsKey("attach");
                                layoutReplyFormRoot
                                        .setBackground(getActivity()
                                                .getResources()
                                                .getDrawable(
                                                        isContain ? R.drawable.notice_detail_top_bg
                                                                : R.drawable.notice_detail_top_alert_bg));
                                return isContain;
                            }
                        }
                    });
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            // HashMap.get returns null when nothing was picked, so the reply then
                            // carries a null path.
                            return new NoticeReply(new String[] { mUploadImagePathMap
                                    .get("attach") });
                        }

                        // Handles two sources. An http URL is a stored reply and is loaded with
                        // the session id appended. Any other value is a local file from the
                        // picker, which is previewed, recorded under "attach" and re-checked by
                        // updateSignButton.
                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            final String imgPath = noticeReply
                                    .getReplyStrings()[0];
                            if (!TextUtils.isEmpty(imgPath)) {
                                if (imgPath.startsWith("http")) {
                                    if (!TextUtils.isEmpty(mSid)) {
                                        String finalUrl = UhubFileUtils
                                                .addParameter(imgPath,
                                                        new String[] { "sid" },
                                                        new String[] { mSid },
                                                        true);
                                        CommonUtils.loadImage(getActivity(),
                                                iv, finalUrl,
                                                layoutReplyForm.getWidth(),
                                                false, null);
                                    } else {
                                        // The session id is fetched once and cached in mSid, so
                                        // later images and attachments skip this request.
                                        ParentApp
                                                .getPortalAdapter()
                                                .getuHubSid(
                                                        child.getUserId(),
                                                        new PortalCallback<String>() {
                                                            @Override
                                                            public void onSuccess(
                                                                    String sid) {
                                                                mSid = sid;
                                                                String finalUrl = UhubFileUtils
                                                                        .addParameter(
                                                                                imgPath,
                                                                                new String[] { "sid" },
                                                                                new String[] { sid },
                                                                                true);
                                                                CommonUtils
                                                                        .loadImage(
                                                                                getActivity(),
                                                                                iv,
                                                                                finalUrl,
                                                                                layoutReplyForm
                                                                                        .getWidth(),
                                                                                false,
                                                                                null);
                                                            }

                                                            @Override
                                                            public void onFailure(
                                                                    int errorCode,
                                                                    String errorMessage) {

                                                            }
                                                        });
                                    }
                                } else {
                                    CommonUtils.loadImage(getActivity(), iv,
                                            imgPath,
                                            layoutReplyForm.getWidth(), true,
                                            null);
                                    mUploadImagePathMap.put("attach", imgPath);
                                    updateSignButton();
                                }
                            }
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }
                    });

                    // Only an editable notice can pick a file. Below API 19 the older get-content
                    // action is used, otherwise the open-document picker; both are limited to
                    // openable images.
                    if (!isNoticeFreezed) {
                        button.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                if (Build.VERSION.SDK_INT < 19) {
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                } else {
                                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                                }
                                intent.setType("image/*");
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                startActivityForResult(intent, Constants.REQUEST_CODE_PICK_PHOTO);
                            }
                        });
                    } else {
                        // A frozen attachment notice has no picker, so its index-0 section
                        // questions are added up front to give the stored answers somewhere to
                        // appear.
                        if (hasSection(notice.getSections(), 0)) {
                            int sectionId = Integer.valueOf(notice
                                    .getSections().get(0));
                            SectionData section = findSection(sectionId);
                            addSectionQuestionView(
                                    layoutReply
                                            .indexOfChild(layoutReplyFormRoot),
                                    section,
                                    getActivity().getLayoutInflater(),
                                    isNoticeFreezed, null, formData,
                                    inspectorData);
                        }
                        button.setVisibility(View.GONE);
                    }
                    break;
                }
                // Activity enrollment form held in one custom view. Its reply is a set of chosen
                // activities with priorities, or an explicit rejection.
                case ECAEnrollment: {
                    final ExtraActivityView activityView = new ExtraActivityView(
                            getActivity());
                    final boolean isNoticeFreezed2 = isNoticeFreezed;
                    // Kept invisible until the body WebView finishes loading (see onPageFinished
                    // below), so the list does not show above an empty body.
                    activityView.setVisibility(View.INVISIBLE);
                    if (notice.getECA_activities().size() > 0) {
                        for (int i = 0; i < notice.getECA_activities().size(); i++) {
                            ExtraCurriculumActivity activity = (ExtraCurriculumActivity) notice
                                    .getECA_activities().get(i);
                            // Clears any apply flag carried on the notice's activity objects
                            // before they are listed.
                            activity.setApply(false);
                            activityView.addSelectionItem(activity);
                        }
                    }
                    activityView.setExt(notice.getECAext(),
                            notice.isReplied());
                    // Tapping an activity opens its detail screen, passing the current favorite
                    // state. The result comes back through onActivityResult with
                    // REQUEST_CODE_EXTRA_ACTIVITY_DETAIL.
                    activityView
                            .setOnItemChanged(new ExtraActivityView.OnChangeListener() {
                                @Override
                                public void onItemClick(View view,
                                        ExtraCurriculumActivity item) {
                                    Intent intent = new Intent(
                                            getActivity(),
                                            ExtraCurriculumActivityDetailActivity.class);
                                    intent.putExtra("key.extra.activity", item);
                                    intent.putExtra("key.child", child);
                                    intent.putExtra("key.notice", notice);
                                    CheckBox checkBox = (CheckBox) view
                                            .findViewById(R.id.cb_activity_favorite);
                                    if (checkBox != null)
                                        intent.putExtra(
                                                "key.extra.activity.favority",
                                                checkBox.isChecked());
                                    startActivityForResult(intent, Constants.REQUEST_CODE_EXTRA_ACTIVITY_DETAIL);
                                }

                                @Override
                                public void onFavoriteCheckedChanged() {
                                    // Favorites are saved to the server only while the notice can
                                    // still be answered.
                                    if (!isNoticeFreezed2) {
                                        ParentApp
                                                .getPortalAdapter()
                                                .SaveEcaFavorite(
                                                        notice.getId(),
                                                        child.getUserId(),
                                                        activityView
                                                                .getFavorite(),
                                                        new DefaultPortalCallback<String>(
                                                                getActivity()) {
                                                            @Override
                                                            public void onSuccess(
                                                                    String data) {}
                                                        });
                                    }
                                }
                            });

                    // Loads saved favorites for this notice and child; an empty list leaves the
                    // view unchanged.
                    ParentApp.getPortalAdapter().GetEcaFavorite(
                            notice.getId(),
                            child.getUserId(),
                            new DefaultPortalCallback<List<Integer>>(
                                    getActivity()) {
                                @Override
                                public void onSuccess(List<Integer> data) {
                                    if (data.size() > 0) {
                                        activityView.setFavorite(data);
                                    }
                                }
                            });

                    if (isNoticeFreezed) {
                        activityView.setDisable();
                    }
                    // The component list holds the custom view itself. Its class matches none of
                    // the priced types, so calculateAmount counts it as 0.
                    final ArrayList<View> eacComponent = new ArrayList<View>();
                    eacComponent.add(activityView);
                    componentList.add(eacComponent);
                    priceList.add(prices);
                    layoutReplyForm.addView(activityView);
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            return true;
                        }
                    });
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            NoticeReply noticeReply = new NoticeReply();
                            // A rejection is sent as an empty activity array, otherwise the list
                            // of applied activities from the view.
                            if (activityView.isRejectChecked())
                                noticeReply.setReplyObjects(new ECAReply[0]);
                            else
                                noticeReply.setReplyObjects(activityView
                                        .getApply());
                            return noticeReply;
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            Object[] objects = noticeReply.getReplyObjects();
                            // A null or empty stored list means the parent rejected all
                            // activities, so the reject option is checked.
                            if (objects == null || objects.length == 0) {
                                activityView.setRejectChecked(true);
                            } else {
                                for (int i = 0; i < objects.length; i++) {
                                    if (objects[i] instanceof ECAReply)
                                        activityView.fillData(
                                                ((ECAReply) objects[i])
                                                        .getActivityid(),
                                                ((ECAReply) objects[i])
                                                        .getPriority());
                                }
                            }

                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }
                    });

                    // Replaces any earlier client on the body WebView; the activity list becomes
                    // visible once the page finishes loading.
                    webViewBody.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            activityView.setVisibility(View.VISIBLE);
                        }
                    });
                    break;
                }
                default:
                    break;
                }

                addAttachment(inflater, notice.getAttachments(),
                        layoutMainNoticeAttachment);

                // addSubNotice ends by updating the sign button and total, so they only need
                // updating here when there are no sub-notices.
                if (notice.getSubNotices() != null) {
                    addSubNotice(notice.getSubNotices(), inflater,
                            isNoticeFreezed, view, formData, inspectorData);
                } else {
                    updateSignButton();
                    calculateAmount();
                }

                // Only forms without per-option prices (Comment, ReadOnly, Attachment) show
                // prices[0] as a gray paragraph under the body.
                String priceTemp = "";
                if ((notice.getNoticeType()
                        .equals(Notice.NoticeType.Comment)
                        || notice.getNoticeType().equals(
                                Notice.NoticeType.ReadOnly) || notice
                        .getNoticeType()
                        .equals(Notice.NoticeType.Attachment))
                        && prices != null && prices.size() > 0) {
                    priceTemp = setHtmlStyle(prices.get(0));
                }

                if (!notice.getIntroduction().isEmpty()) {
                    buildBody(webViewIntroductoryBody,
                            notice.getIntroduction(), "");
                    buildBody(webViewBody, notice.getBody(), priceTemp);
                } else {
                    buildBody(webViewBody, notice.getBody(), priceTemp);
                }

                textViewTitle.setText(notice.getTitle());
                // The issue time arrives in seconds. Multiplying by 1000L keeps the product in
                // long arithmetic for Date's milliseconds.
                textViewIssueDate.setText(dateFormat.format(new Date(notice
                        .getIssueStart() * 1000L)));
                // Deadline rows stay hidden unless the server sent a positive time.
                if (notice.getDeadline() > 0) {
                    tableRowDeadline.setVisibility(View.VISIBLE);
                    textViewDeadline.setText(dateFormat.format(new Date(notice
                            .getDeadline() * 1000L)));
                }
                if (notice.getPaymentDeadline() > 0) {
                    tableRowPaymentDeadline.setVisibility(View.VISIBLE);
                    textViewPaymentDeadline.setText(dateFormat
                            .format(new Date(notice.getPaymentDeadline() * 1000L)));
                }

                if (notice.isReplied()) {
                    if (formData != null) {
                        tableRowSignedTime.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.VISIBLE);

                        // The caption says "read" instead of "signed" only when the main notice
                        // and every sub-notice are read-only.
                        textViewSignedTimeCaption
                                .setText(notice
                                        .getNoticeType()
                                        .equals(Notice.NoticeType.ReadOnly)
                                        && isAllReadOnlyNotice(notice.getSubNotices()) ? R.string.label_notice_detail_read
                                        : R.string.label_notice_detail_signed);

                        // A reply already embedded in the notice is used directly; otherwise it is
                        // fetched, with the loading bar shown until either callback runs.
                        NoticeReply reply = notice.getNoticeReply();
                        if (reply != null) {
                            handleNoticeReply(reply);
                        } else if (child != null){
                            ParentApp.getPortalAdapter().getNoticeReply(
                                    child.getUserId(),
                                    notice.getId(),
                                    new PortalCallback<NoticeReply>() {
                                        @Override
                                        public void onSuccess(
                                                NoticeReply noticeReply) {
                                            handleNoticeReply(noticeReply);
                                        }

                                        @Override
                                        public void onFailure(int errorCode,
                                                String errorMessage) {
                                            loadingBar
                                                    .setVisibility(View.GONE);
                                            // Error -2 and -1 show fixed alerts. 5308418 triggers
                                            // the no-such-notice clean-up now if this page is on
                                            // top, or later through shouldCleanUp. Any other code
                                            // shows the server's message.
                                            if (errorCode == -2) {
                                                ParentApp
                                                        .showAlert(
                                                                getActivity(),
                                                                R.string.alert_get_notice_reply_server_no_response,
                                                                false);
                                            } else if (errorCode == -1) {
                                                ParentApp
                                                        .showAlert(
                                                                getActivity(),
                                                                R.string.alert_network_error,
                                                                false);
                                            } else if (errorCode == 5308418) {
                                                if (isOnTop) {
                                                    cleanUpNotice();
                                                } else {
                                                    shouldCleanUp = true;
                                                }
                                            } else {
                                                ParentApp
                                                        .showGeneralAlert(
                                                                getActivity(),
                                                                errorCode,
                                                                errorMessage,
                                                                false);
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
            // Signing is wired only for notices that are neither replied nor overdue; all others
            // hide the button.
            if (notice != null && !notice.isReplied()
                    && !notice.getNoticeStatus().equals(Notice.NoticeStatus.Overdue)) {
                buttonSign.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled at once so repeated taps cannot open several dialogs. Each
                        // cancel path re-enables it.
                        buttonSign.setEnabled(false);

                        // Finds quantity forms by the id of their first field and looks for any
                        // blank count. Blank counts lead to a warning that still lets the parent
                        // continue, where they are sent as 0.
                        boolean isComponentEmpty = false;
                        if (componentList != null && componentList.size() > 0) {
                            for (int i = 0; i < componentList.size(); i++) {
                                ArrayList<? extends View> tmpViewList = componentList.get(i);
                                if (tmpViewList != null && tmpViewList.size() > 0 && tmpViewList.get(0)
                                        instanceof EditText && (tmpViewList.get(0)).getId() == R.id.editText_notice_detail_reply_quantity_item) {
                                    ArrayList<? extends View> body = componentList.get(i);
                                    int bodyLength = body.size();
                                    for (int j = 0; j < bodyLength; j++) {
                                        if (TextUtils.isEmpty(((EditText) componentList.get(i).get(j))
                                                .getText().toString().trim())) {
                                            isComponentEmpty = true;
                                            break;
                                        }
                                    }
                                }
                                if (isComponentEmpty) break;
                            }
                        }

                        // Any row last marked out of range by updateQuantityBackground blocks
                        // signing.
                        boolean canSign = true;
                        if(rangeIndicator != null && rangeIndicator.size() > 0) {
                            for(int i = 0 ; i < rangeIndicator.size(); i++){
                                int hashCode = rangeIndicator.keyAt(i);
                                if(!rangeIndicator.get(hashCode)){
                                    canSign = false;
                                    break;
                                }
                            }
                        }

                        if(!canSign){
                            AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
                            dialog.setMessage(R.string.label_out_of_range);
                            dialog.setPositiveButton(android.R.string.ok, null);
                            dialog.setCancelable(false);
                            dialog.show();
                        }else{
                            if (isComponentEmpty) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
                                dialog.setMessage(R.string.alert_quantity_no_enter);
                                dialog.setPositiveButton(R.string.action_sign_confirm,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showInputDialog();
                                            }
                                        });
                                dialog.setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                buttonSign.setEnabled(true);
                                            }
                                        });

                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                // Enrollment notices must also pass the activity view's own
                                // validation; otherwise the button is re-enabled and nothing else
                                // happens.
                                if (componentList == null || (!notice.getNoticeType().equals(Notice.NoticeType.ECAEnrollment) || ((ExtraActivityView) componentList.get(0).get(0)).isValidate())) {
                                    showInputDialog();
                                } else {
                                    buttonSign.setEnabled(true);
                                }
                            }
                        }
                    }
                });

                // Auto-signed read-only notices return before the label and visibility are set, so
                // the button keeps its layout default.
                if (notice.getNoticeType().equals(Notice.NoticeType.ReadOnly) &&
                        notice.isAutoSignReadOnly()) {
                    return view;
                }
                // calculateAmount has already set totalPrice during form building. A paying notice
                // with a zero total is labelled as a plain sign.
                if (notice.getHasPayment() == 0) {
                    buttonSign.setText(R.string.action_sign);
                    buttonSign.setVisibility(View.VISIBLE);
                } else if (notice.getHasPayment() == 1) {
                    buttonSign.setVisibility(View.VISIBLE);
                    if (totalPrice == 0) {
                        buttonSign.setText(R.string.action_sign);
                    } else {
                        buttonSign.setText(R.string.action_sign_and_pay);
                    }
                }

            } else {
                buttonSign.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Called by the pager when this page becomes the shown one. A signed notice with a pending
         * payment state then shows its dialog again, guarded by isPaymentProcessDialogShowing.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) {
                showPayPendingDialog(getActivity(), noticeReply);
            }
        }

        /**
         * Fills forms from a stored reply in two passes. The first fills the main form and then
         * each sub-notice form in order from getSubNoticesReply, using j as the next unused reply.
         * The second pass matches section-question forms by qid. It runs after the first because
         * filling a choice or comment may create section question views that are not yet in
         * formData.
         */
        private void handleNoticeReply(NoticeReply noticeReply1) {
            formData.get(0).fillWith(noticeReply1);
            for (int i = 1, j = 0; i < formData.size(); i++) {
                NoticeReplyFormAdapter formAdapter = formData.get(i);
                // Example: formData [main, sub A, question 12, sub B] gives sub A reply 0 and sub
                // B reply 1, while question 12 waits for the second loop.
                if (formAdapter.getQuestionId() == 0) {
                    List<NoticeReply> subNotices = noticeReply1
                            .getSubNoticesReply();
                    if (subNotices != null && subNotices.size() > 0) {
                        formAdapter.fillWith(subNotices.get(j));
                        j++;
                    }
                }
            }

            for (int i = 1; i < formData.size(); i++) {
                NoticeReplyFormAdapter formAdapter = formData.get(i);
                int questionId = formAdapter.getQuestionId();
                if (questionId != 0) {
                    List<NoticeReply> replies = noticeReply1.getSectionReply();
                    if (replies != null && replies.size() > 0) {
                        for (int j = 0; j < replies.size(); j++) {
                            if (replies.get(j).getQid() == questionId) {
                                formAdapter.fillWith(replies.get(j));
                            }
                        }
                    }
                }
            }

            // The signing time is in seconds, like the notice dates.
            textViewSignedTime.setText(dateFormat.format(new Date(noticeReply1
                    .getTime() * 1000L)));
            loadingBar.setVisibility(View.GONE);
            updateRetryPaymentButton(noticeReply1.getTransactionStatus());
            noticeReply = noticeReply1;
            // The pending-payment dialog is shown now only for the visible page; other pages show
            // it later through setUserVisibleHint.
            if (isOnTop) {
                showPayPendingDialog(getActivity(), noticeReply);
            }
        }

        private void showSignConfirmDialog(String msg) {
            showSignConfirmDialog(msg, null, null);
        }

        /**
         * A null l1 makes OK sign with a progress dialog, and a null l2 makes Cancel re-enable the
         * sign button. Passing a listener replaces that default.
         */
        private void showSignConfirmDialog(String msg,
                DialogInterface.OnClickListener l1,
                DialogInterface.OnClickListener l2) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(
                            android.R.string.ok,
                            l1 == null ? new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    signNotice(true);

                                }
                            } : l1)
                    .setNegativeButton(
                            android.R.string.cancel,
                            l2 == null ? new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    buttonSign.setEnabled(true);
                                }
                            } : l2);
            dialog.show();
        }

        /**
         * Without payment this shows a confirmation. For enrollment it lists the chosen
         * activities, after an overlap warning when the view reports one. With payment the account
         * password must be entered first; a match records the sign time and signs.
         */
        private void showInputDialog() {
            if (notice.getHasPayment() == 0) {
                final boolean isECAneedChecked = componentList == null ? false
                        : notice.getNoticeType().equals(
                                Notice.NoticeType.ECAEnrollment);
                if (isECAneedChecked) {
                    if (((ExtraActivityView) componentList.get(0).get(0))
                            .isRejectChecked()) {
                        showSignConfirmDialog(getString(R.string.dialog_sign_notice));
                    } else {
                        // The overlap text comes from the view; an empty string means no clashing
                        // times and skips the extra warning step.
                        final String overlapStr = ((ExtraActivityView) componentList
                                .get(0).get(0)).calcuteActivityTimeOverlap();
                        List<String> applyActivity = ((ExtraActivityView) componentList
                                .get(0).get(0)).getApplyActivityNames();
                        StringBuilder str = new StringBuilder();
                        // Builds one line per chosen activity. Example: "Chess" and "Swim" give "-
                        // Chess\n- Swim\n" for the reminder text.
                        for (int i = 0; i < applyActivity.size(); i++) {
                            str.append("- " + applyActivity.get(i) + "\n");
                        }
                        final String selectedActivity = str.toString();
                        if (!TextUtils.isEmpty(overlapStr)) {
                            showSignConfirmDialog(overlapStr,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            showSignConfirmDialog(String.format(
                                                    getString(R.string.hint_extra_activity_selected_reminder),
                                                    selectedActivity));
                                        }
                                    }, null);
                        } else {
                            showSignConfirmDialog(String
                                    .format(getString(R.string.hint_extra_activity_selected_reminder),
                                            selectedActivity));
                        }
                    }
                } else {
                    showSignConfirmDialog(getString(R.string.dialog_sign_notice));
                }
            } else {
                showInputPasswordDialog(new DialogUtils.OptionClickListener() {
                    @Override
                    public void onOptionButtonClick(Dialog d, View view) {
                        EditText editText = (EditText) view;
                        // The typed text must equal the stored password exactly. A mismatch shows
                        // an alert and clears the field, leaving the dialog open.
                        if (ParentApp.getInstance().getMyself().getPassword()
                                .equals(editText.getText().toString())) {
                            ParentApp.putSignTimestamp(notice.getId(),
                                    child.getUserId(),
                                    System.currentTimeMillis());
                            signNotice(true);
                            DialogUtils.dismiss(d);
                        } else {
                            ParentApp.showAlert(getActivity(),
                                    R.string.alert_change_password_current_wrong, false);
                            editText.setText("");
                        }
                    }
                });
            }
        }

        /**
         * The dialog content is an inflated EditText. Buttons are cancel then confirm; cancel
         * re-enables the sign button, and confirm calls the caller's listener with that view.
         */
        private void showInputPasswordDialog(
                DialogUtils.OptionClickListener optionClickListener) {
            DialogUtils
                    .getConfirmDialog(
                            getActivity(),
                            getString(R.string.label_sign_confirm),
                            getActivity().getLayoutInflater().inflate(
                                    R.layout.edittext, null),
                            new String[] {
                                    getString(R.string.action_pay_cancel),
                                    getString(R.string.action_sign_confirm) },
                            new DialogUtils.OptionClickListener[] {
                                    new DialogUtils.OptionClickListener() {
                                        @Override
                                        public void onOptionButtonClick(
                                                Dialog dialog, View view) {
                                            DialogUtils.dismiss(dialog);
                                            buttonSign.setEnabled(true);
                                        }
                                    }, optionClickListener }).show();
        }

        /**
         * The pager makes only the shown page's menu visible, so this tracks which page is on top.
         * The work is posted to run after the current frame, and a pending clean-up beats
         * auto-read, which beats auto-sign.
         */
        @Override
        public void setMenuVisibility(boolean menuVisible) {
            super.setMenuVisibility(menuVisible);
            isOnTop = menuVisible;
            if (isOnTop) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldCleanUp) {
                            cleanUpNotice();
                        } else if (shouldAutoReadNotice()) {
                            readNotice();
                        } else if (shouldAutoSignNotice()) {
                            signNotice();
                        }
                    }
                });
            }
        }

        /**
         * Walks the quantity fields and, by the same index, the rows of layout, so the rows must
         * be the layout's first children in option order. Blank values, null ranges and a max of
         * -1 count as valid. Example: range 1 to 5 with 7 entered marks that row with the alert
         * background and stores false.
         */
        private void updateQuantityBackground(List<NumRange> numRanges, List<EditText> itemEditText, LinearLayout layout) {
            if(rangeIndicator == null){
                rangeIndicator = new SparseBooleanArray();
            }

            for (int i = 0; i < itemEditText.size(); i++) {
                String itemNumStr = itemEditText.get(i).getText().toString().trim();
                NumRange numRange = numRanges.get(i);

                View childView = layout.getChildAt(i);
                childView.setBackground(null);

                if (numRange == null || numRange.getMax() == -1 || TextUtils.isEmpty(itemNumStr)) {
                    rangeIndicator.put(childView.hashCode(), true);
                    continue;
                }

                int min = numRange.getMin();
                int max = numRange.getMax();
                int itemNum = Integer.parseInt(itemNumStr);

                if (itemNum < min || itemNum > max) {
                    childView.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_item_alert_bg));
                    rangeIndicator.put(childView.hashCode(), false);
                    continue;
                }else{
                    rangeIndicator.put(childView.hashCode(), true);
                }
            }
        }

        /**
         * Every inspector runs, with no early exit, so each block repaints its own background even
         * after an earlier one has failed.
         */
        private void updateSignButton() {
            if (inspectorData != null && inspectorData.size() > 0) {
                boolean isValid = true;
                for (int i = 0; i < inspectorData.size(); i++) {
                    NoticeDetailFragment.FormCompletionInspector inspector = inspectorData
                            .get(i);
                    isValid = !inspector.isFormCompleted() ? false : isValid;
                }
                buttonSign.setEnabled(isValid);
            }
        }

        /**
         * Sums a price for each form whose price list is non-empty, picking the rule from the
         * first input view: 1 quantity fields, 2 radio buttons, 3 check boxes, 4 no inputs, 0
         * anything else. Nothing is summed when the component and price lists differ in length.
         */
        private void calculateAmount() {
            if (componentList == null || notice == null) return;
            totalPrice = 0;
            if (totalPriceLayout.getVisibility() == View.GONE) {
                totalPriceLayout.setVisibility(View.VISIBLE);
            }
            int componentListSize = componentList.size();
            final int priceListSize = priceList.size();
            if (componentListSize == priceListSize) {
                for (int i = 0; i < priceListSize; i++) {
                    List<String> price = priceList.get(i);
                    if (price != null && price.size() > 0) {
                        int type;
                        if (componentList.get(i).size() == 0)
                            type = 4;
                        else if (componentList.get(i).get(0) instanceof EditText)
                            type = 1;
                        else if (componentList.get(i).get(0) instanceof RadioButton)
                            type = 2;
                        else if (componentList.get(i).get(0) instanceof CheckBox)
                            type = 3;
                        else
                            type = 0;
                        double temp = getSingleComponentAmount(type,
                                componentList.get(i), price);
                        totalPrice += temp;
                    }
                }
            }

            if (totalPrice == 0) { // Hide the amount layout if no price involved
                totalPriceLayout.setVisibility(View.GONE);
            } else if (notice.isReplied() && notice.getNoticeReply() != null &&
                    notice.getNoticeReply().getAmount() == 0f) {
                totalPriceLayout.setVisibility(View.GONE);
            }

            // The text is set even when the layout is hidden, so it always shows the latest
            // formatted total.
            textviewPaymentAmount.setText(getString(
                    R.string.label_notice_detail_hkd, CommonUtils
                            .digitsFormat(totalPrice)));
            // Auto-signed read-only notices keep the button as the layout defines it.
            if (notice.getNoticeType().equals(Notice.NoticeType.ReadOnly) &&
                    notice.isAutoSignReadOnly()) {
                return;
            }
            if (!notice.isReplied()) {
                if (notice.getHasPayment() == 0) {
                    buttonSign.setText(R.string.action_sign);
                    buttonSign.setVisibility(View.VISIBLE);
                } else if (notice.getHasPayment() == 1) {
                    buttonSign.setVisibility(View.VISIBLE);
                    if (totalPrice == 0) {
                        buttonSign.setText(R.string.action_sign);
                    } else {
                        buttonSign.setText(R.string.action_sign_and_pay);
                    }
                }
            }
        }

        /**
         * Returns 0 for the whole form when any price or count fails to parse. Example for check
         * boxes: prices ["10", "", "5"] with boxes 0 and 2 checked gives 15.
         */
        private double getSingleComponentAmount(int flag,
                ArrayList<? extends View> component, List<String> price) {
            double tempamount = 0;
            try {
                switch (flag) {
                case 1: // EditText
                    for (int i = 0; i < component.size(); i++) {
                        EditText temp = (EditText) component.get(i);
                        if (!TextUtils.isEmpty(temp.getText())) {
                            if (!price.get(i).equals("")) {
                                // Price times count per field. Example: price "12.5" with count 2
                                // adds 25.0; blank fields and "" prices add nothing.
                                tempamount += Double.parseDouble(price.get(
                                        i).toString())
                                        * Integer.parseInt(temp.getText()
                                                .toString());
                            }
                        }
                    }
                    break;
                case 2: // RadioButton
                    for (int i = 0; i < component.size(); i++) {
                        RadioButton temp = (RadioButton) component.get(i);
                        if (temp.isChecked()) {
                            // A radio group has at most one checked button, so the amount is
                            // assigned rather than added.
                            if (price.get(i).equals("")) {
                                tempamount = 0;
                            } else {
                                tempamount = Double.parseDouble(price.get(i)
                                        .toString());
                            }
                        }
                    }
                    break;
                case 3: // CheckBox
                    for (int i = 0; i < component.size(); i++) {
                        CheckBox temp = (CheckBox) component.get(i);
                        if (temp.isChecked()) {
                            if (!price.get(i).equals("")) {
                                tempamount += Double.parseDouble(price.get(i)
                                        .toString());
                            }
                        }
                    }
                    break;
                case 4: // no input component
                    // Flat charge for forms without inputs; calculateAmount only calls this when
                    // the price list is non-empty.
                    tempamount = Double.parseDouble(price.get(0).toString());
                    break;
                default:
                    break;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
            return tempamount;
        }

        /**
         * Appends the formatted price and the range's max to the option text. The option part is
         * bold, and the appended part is gray at 15 dp. A null price or range adds nothing for it.
         */
        private SpannableStringBuilder setExtraTextStyle(String optionText,
                String priceString, NumRange range) {
            String tempText = "";
            String tempExtraTest = "";
            if (priceString != null) {
                tempExtraTest += String.format(
                        getString(R.string.notice_reply_price_temp),
                        priceString);
            }
            if (range != null) {
                tempExtraTest += String.format(
                        getString(R.string.label_item_range),
                        String.valueOf(range.getMax()));
            }
            tempText = optionText + tempExtraTest;
            SpannableStringBuilder info = new SpannableStringBuilder(
                    tempText);
            ForegroundColorSpan gray = new ForegroundColorSpan(Color.GRAY);
            StyleSpan bold = new StyleSpan(Typeface.BOLD);
            AbsoluteSizeSpan dpSize = new AbsoluteSizeSpan(CommonUtils.dp2px(
                    getActivity(), 15));

            info.setSpan(gray, optionText.length(), info.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            info.setSpan(bold, 0, optionText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            info.setSpan(dpSize, optionText.length(), info.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return info;
        }

        /**
         * Wraps the formatted price in a gray paragraph; buildBody appends it after the body HTML.
         */
        private String setHtmlStyle(String price) {
            StringBuilder htmlText = new StringBuilder();
            String colorText = "#888888";
            htmlText.append("<p style=\"color:" + colorText + "\">");
            htmlText.append(String.format(
                    getActivity().getString(R.string.notice_reply_price_temp),
                    price));
            htmlText.append("</p>");
            return htmlText.toString();
        }

        /**
         * The third parameter is extra HTML appended after the body, such as setHtmlStyle's price
         * paragraph or "". Bodies with images, iframes or video get JavaScript, a script bridge
         * and URLs rewritten with the session id by constructHtml. If fetching the session id
         * fails, the raw body is shown instead.
         */
        private void buildBody(final WebView webView, final String body,
                final String totalPrice) {
            if (body.contains("<img") || body.contains("<iframe") || body.contains("<video")) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(new JavaScriptFunction(getActivity()), "JavaScriptInterface");
                if (TextUtils.isEmpty(mSid)) {
                    ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalCallback<String>() {
                        @Override
                        public void onSuccess(String sid) {
                            mSid = sid;
                            // Base64 encoding stops loadData from reading characters such as '#'
                            // and '%' in the HTML as URL syntax.
                            webView.loadData(CommonUtils.Base64EncodeHtml(
                                            UhubFileUtils.constructHtml(body, sid) + totalPrice),
                                    "text/html; charset=utf-8", "base64");
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage) {
                            webView.loadData(CommonUtils.Base64EncodeHtml(
                                    body + totalPrice),
                                    "text/html; charset=utf-8", "base64");
                        }
                    });
                } else {
                    webView.loadData(CommonUtils.Base64EncodeHtml(
                                    UhubFileUtils.constructHtml(body, mSid) + totalPrice),
                            "text/html; charset=utf-8", "base64");
                }
            } else {
                webView.loadData(CommonUtils.Base64EncodeHtml(
                        body + totalPrice),
                        "text/html; charset=utf-8", "base64");
            }
        }

        /**
         * Adds one tappable row per attachment with a type icon and a shortened name. A tap
         * downloads or plays the file using the session id. Nothing is added for a null or empty
         * list.
         */
        private void addAttachment(final LayoutInflater inflater,
                final List<Attachment> attachmentList,
                final ViewGroup layoutMain) {
            if (attachmentList == null || attachmentList.size() <= 0) {
                return;
            }
            LinearLayout layoutAttachment = (LinearLayout) inflater.inflate(
                    R.layout.layout_attachment, null);
            for (int i = 0; i < attachmentList.size(); i++) {
                Attachment attachment = attachmentList.get(i);
                View item = View.inflate(getActivity(),
                        R.layout.list_item_attachment, null);
                ImageView iv = (ImageView) item
                        .findViewById(R.id.image_file_type);
                TextView fileName = (TextView) item
                        .findViewById(R.id.text_file_name);
                // The icon is chosen by matching the type against R.array.file_type, in the order
                // audio, document, spreadsheet, PDF, presentation, text; anything else gets the
                // unknown icon.
                String type = CommonUtils.getFileType(getActivity(),
                        attachment.getFileSuffix());
                String[] fileType = getActivity().getResources()
                        .getStringArray(R.array.file_type);
                if (type.equals(fileType[0])) {
                    iv.setImageDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.filetype_audio));
                } else if (type.equals(fileType[1])) {
                    iv.setImageDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.filetype_doc));
                } else if (type.equals(fileType[2])) {
                    iv.setImageDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.filetype_xls));
                } else if (type.equals(fileType[3])) {
                    iv.setImageDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.filetype_pdf));
                } else if (type.equals(fileType[4])) {
                    iv.setImageDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.filetype_ppt));
                } else if (type.equals(fileType[5])) {
                    iv.setImageDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.filetype_txt));
                } else {
                    iv.setImageDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.filetype_unknown));
                }
                // Names whose part before the last dot is longer than 15 characters keep 12
                // characters, then "..", then the extension. Example: "annual_report_final.pdf"
                // becomes "annual_repor...pdf".
                int parentIdIndex = attachment.getFileName().lastIndexOf(".");
                String filename = parentIdIndex != -1 ? attachment.getFileName()
                        .substring(0, parentIdIndex) : attachment.getFileName();
                if (parentIdIndex != -1 && filename.length() > 15) {
                    StringBuffer tempFileName = new StringBuffer(attachment
                            .getFileName().subSequence(parentIdIndex,
                                    attachment.getFileName().length()));
                    tempFileName.insert(0, "..");
                    tempFileName.insert(0, filename.subSequence(0, 12));
                    fileName.setText(tempFileName.toString());
                } else {
                    fileName.setText(attachment.getFileName());
                }
                // The row's tag carries its attachment, and the click handler reads it back from
                // the clicked view.
                item.setTag(attachment);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Attachment attach = (Attachment) v.getTag();
                        if (attach == null) {
                            return;
                        }
                        final ProgressDialog pDialog = ProgressDialog.show(
                                getActivity(), null, null, true, false);
                        pDialog.setContentView(R.layout.progressdialog);

                        final String mimeType = MimeTypeMap
                                .getSingleton()
                                .getMimeTypeFromExtension(
                                        attach.getFileSuffix());
                        // Prefixing the notice id keeps same-named files from different notices
                        // apart in the download folder.
                        final String fileName = notice.getId()
                                + attach.getFileName();
                        String attachmentPath = attach.getPath();
                        // Outside production the URL is rewritten from https to http and ":8443/"
                        // is reduced to "/".
                        final String newUrl = !ParentApp.getInstance()
                                .isProductionEnvironment() ? attachmentPath
                                .replace("https://", "http://").replace(
                                        ":8443/", "/") : attachmentPath;

                        if (TextUtils.isEmpty(mSid)) {
                            ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalCallback<String>() {
                                @Override
                                public void onSuccess(String sid) {
                                    if (!TextUtils.isEmpty(sid)) {
                                        mSid = sid;
                                        onAttachmentClick(sid, newUrl, getActivity(), pDialog, mimeType, fileName);
                                    } else {
                                        DialogUtils.dismiss(pDialog);
                                    }
                                }

                                @Override
                                public void onFailure(int errorCode, String errorMessage) {
                                    DialogUtils.dismiss(pDialog);
                                    if (errorCode == -2) {
                                        ParentApp.showAlert(getActivity(), R.string.alert_get_notice_reply_server_no_response, false);
                                    } else if (errorCode == -1) {
                                        ParentApp.showAlert(getActivity(), R.string.alert_network_error, false);
                                    } else {
                                        ParentApp.showGeneralAlert(getActivity(), errorCode, errorMessage, false);
                                    }
                                }
                            });
                        } else {
                            onAttachmentClick(mSid, newUrl, getActivity(), pDialog, mimeType, fileName);
                        }
                    }
                });
                layoutAttachment.addView(item);
            }
            layoutMain.addView(layoutAttachment);
        }

        /**
         * Known audio types stream in the music player from the URL with the sid added. Other
         * known types are downloaded and opened. An unknown MIME type only shows an alert.
         */
        private void onAttachmentClick(String sid, String url,  final Context context, final Dialog pDialog, final String mimeType, final String fileName) {
            final String newUrl = UhubFileUtils.addParameter(url, new String[]{"sid"}, new String[]{sid}, true);

            if (mimeType != null) {
                DialogUtils.dismiss(pDialog);
                if (mimeType.split("/")[0].equals("audio")) {
                    Intent intent = new Intent(getActivity(),
                            MusicPlayerActivity.class);
                    intent.putExtra("music.name", fileName);
                    intent.putExtra("music.path", newUrl);
                    startActivity(intent);

                } else {
                    // The download runs on its own thread with a Looper, so the DownHandler
                    // created there has a message queue. Looper.loop keeps the thread alive until
                    // a handler branch calls quit.
                    downloadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            final Looper looper = Looper.myLooper();
                            DownloadService downloadService = new DownloadService(
                                    new DownHandler(context) {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            switch (msg.what) {
                                                case DownloadService.DOWNLOAD_STATE_ERROR: // Error
                                                case DownloadService.DOWNLOAD_STATE_EXCEPTION: // Error
                                                    DialogUtils.dismiss(pDialog);
                                                    ParentApp
                                                            .showAlert(
                                                                    context,
                                                                    R.string.alert_network_error,
                                                                    false);
                                                    looper.quit();
                                                    break;
                                                case DownloadService.DOWNLOAD_STATE_FINISH:
                                                case DownloadService.DOWNLOAD_STATE_EXIST:
                                                    Bundle bundle = msg.getData();
                                                    String filePath = bundle
                                                            .getString("download file path");
                                                    // The loop quits only when a file path came back; a
                                                    // finished message without one leaves the thread
                                                    // looping.
                                                    if (!TextUtils.isEmpty(filePath)) {
                                                        DialogUtils.dismiss(pDialog);
                                                        CommonUtils
                                                                .openFile(
                                                                        context,
                                                                        new File(
                                                                                filePath),
                                                                        mimeType);
                                                        looper.quit();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }

                                        }
                                    });
                            downloadService
                                    .download(newUrl, fileName, FileUtils
                                            .getInstance()
                                            .getFolderPath(
                                                    Environment.DIRECTORY_DOWNLOADS));

                            Looper.loop();
                        }
                    });
                    downloadThread.start();

                }
            } else {
                DialogUtils.dismiss(pDialog);
                ParentApp.showAlert(getActivity(), R.string.alert_open_file_unknown, false);
            }
        }

        /**
         * Handles three kinds of result: the activity detail screen (apply or favorite changes),
         * the payment screen (codes 3000 and 4000), and the image picker.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
            case Constants.REQUEST_CODE_EXTRA_ACTIVITY_DETAIL:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (componentList == null) {
                        break;
                    }
                    // Only the enrollment form's view is handled; its custom view is the first
                    // entry of componentList.
                    View eacView = componentList.get(0).get(0);
                    if (eacView instanceof ExtraActivityView) {
                        ExtraActivityView activityView = (ExtraActivityView) eacView;
                        int functionKey = data
                                .getIntExtra("key.operation", 0);
                        int activitiId = data.getIntExtra("key.activity.id", 0);
                        // Operation 2 means apply to the activity. Any other value is treated as a
                        // favorite change, and the favorite filter is reapplied.
                        if (functionKey == 2) {
                            activityView.setApply(activitiId, true);
                        } else {
                            activityView.setFavorite(activitiId, data
                                    .getBooleanExtra(
                                            "key.extra.activity.favority",
                                            false));
                            activityView.filterFavoriteActivity(activityView
                                    .isFilterFavorite());
                        }
                    }
                }
                break;
            case 3000:
            case 4000:
                // A completed payment closes the page with RESULT_OK so the caller can refresh; a
                // cancelled one closes without changing the result.
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().setResult(RESULT_OK);
                    getActivity().finish();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    getActivity().finish();
                }
                break;
            case Constants.REQUEST_CODE_PICK_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri selectedImageUri = data.getData();
                        File newFile;
                        // Up to Android 9 the Uri is resolved to a file directly; later versions
                        // copy the image into a swap file first.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            newFile = FileUtils.getInstance().getUriFile(getActivity(), selectedImageUri);
                        } else {
                            newFile = FileUtils.getInstance().saveSwapImage(ParentApp.getInstance(), selectedImageUri);
                        }
                        // The limit is 5 × 1024 × 1024 = 5,242,880 bytes; larger images only show
                        // a toast and are not stored.
                        if (newFile.length() > 5 * 1024 * 1024) {
                            Toast.makeText(getActivity(),
                                    R.string.alert_file_size_limit,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Routing order: a pending section question, then a pending
                            // sub-notice, otherwise the main notice. fillWith stores the path and
                            // re-checks the sign button.
                            if (selectUploadImagePathQuestionId != 0) {  //section question
                                for (int i = 0; i < formData.size(); i++) {
                                    if (formData.get(i).getQuestionId() == selectUploadImagePathQuestionId) {
                                        NoticeReply noticeReply = new NoticeReply(new String[]{newFile.getAbsolutePath()});
                                        formData.get(i).fillWith(noticeReply);
                                        selectUploadImagePathQuestionId = 0;
                                        break;
                                    }
                                }
                            } else if (isSubnotice.get()) {  //subnotice
                                if (hasSection(subnotice.getSections(), 0)) {
                                    int sectionId = Integer.valueOf(subnotice.getSections().get(0));
                                    SectionData section = findSection(sectionId);
                                    addSectionQuestionView(
                                            layoutReply
                                                    .indexOfChild(subnoticeLayoutReplyChild),
                                            section, subnoticeInflater, subnoticeIsNoticeFreezed, subnoticeView, formData, inspectorData);
                                }
                                // The flag is cleared before filling, so a later pick without a
                                // sub-notice click goes to the main notice.
                                isSubnotice.set(false);
                                for (int i = 0; i < formData.size(); i++) {
                                    if (formData.get(i).getSubnoticeId() == subnotice.getNoticeId()) {
                                        NoticeReply noticeReply = new NoticeReply(new String[]{newFile.getAbsolutePath()});
                                        formData.get(i).fillWith(noticeReply);
                                        break;
                                    }
                                }
                            } else {  //main notice
                                // Picking the main notice's image also reveals its index-0
                                // section, with the freeze flag recomputed from the notice.
                                if (hasSection(notice.getSections(), 0)) {
                                    int sectionId = Integer.valueOf(notice
                                            .getSections().get(0));
                                    SectionData section = findSection(sectionId);
                                    addSectionQuestionView(
                                            layoutReply.indexOfChild(layoutReplyFormRoot),
                                            section, getActivity().getLayoutInflater(),
                                            notice.isReplied() || notice.getNoticeStatus().equals(Notice.NoticeStatus.Overdue),
                                            null, formData, inspectorData);
                                }
                                NoticeReply noticeReply = new NoticeReply(new String[]{newFile.getAbsolutePath()});
                                formData.get(0).fillWith(noticeReply);
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
        }

        /**
         * Marks the notice read on the server, then signs it when auto-sign applies. Error 5308418
         * leads to the no-such-notice dialog; any other failure still tries the auto-sign.
         */
        private void readNotice() {
            if (child != null && notice != null) {
                ParentApp.getPortalAdapter().readNotice(child.getUserId(),
                        notice.getId(), new PortalCallback<Void>() {
                            @Override
                            public void onSuccess(Void data) {
                                getActivity().setResult(RESULT_OK);
                                notice.markRead();

                                if (shouldAutoSignNotice()) {
                                    signNotice();
                                }

                            }

                            @Override
                            public void onFailure(int errorCode,
                                    String errorMessage) {
                                if (errorCode == 5308418) {
                                    cleanUpNotice();
                                } else {
                                    if (shouldAutoSignNotice()) {
                                        signNotice();
                                    }
                                }
                            }
                        });
            }
        }

        private void signNotice() {
            signNotice(false);
        }

        /**
         * Builds the reply from every form: index 0 is the main reply, later forms with qid 0 are
         * sub-notice replies, and the rest are section answers. Both amounts are set to the
         * current total before the portal call.
         */
        private void signNotice(final boolean isShowDialog) {
            NoticeReply noticeReply = null;
            ArrayList<NoticeReply> subNotices = new ArrayList<>();
            ArrayList<NoticeReply> sectionReplies = new ArrayList<NoticeReply>();
            if (formData != null) {
                for (int i = 0; i < formData.size(); i++) {
                    if (i == 0) {
                        noticeReply = formData.get(i).buildFrom();
                    } else {
                        NoticeReply tempReply = formData.get(i).buildFrom();
                        if (tempReply.getQid() == 0) {
                            subNotices.add(tempReply);
                        } else {
                            sectionReplies.add(tempReply);
                        }
                    }
                }
            }
            if (noticeReply != null) {
                noticeReply.setSubNoticesReply(subNotices);
                noticeReply.setSectionReply(sectionReplies);
                noticeReply.setAmount(totalPrice);
                noticeReply.setAmountWithoutExtraSubsidy(totalPrice);
            }
            if (child != null && notice != null && formData != null) {
                if (isShowDialog) {
                    dialog = ProgressDialog.show(getActivity(), null, null,
                            true, false);
                    dialog.setContentView(R.layout.progressdialog);
                }

                ParentApp.getPortalAdapter().signNotice(child.getUserId(),
                        notice.getId(), noticeReply, notice.getSubsidyStatus(),  new PortalCallback<Void>() {
                            @Override
                            public void onSuccess(Void data) {
                                DialogUtils.dismiss(dialog);
                                getActivity().setResult(RESULT_OK);
                                notice.markReplied();
                                // With nothing to pay, a read-only notice stays open and tells the
                                // listener; any other type closes the screen.
                                if (notice.getHasPayment() == 0 || totalPrice == 0) {
                                    if (notice.getNoticeType().equals(Notice.NoticeType.ReadOnly)) {
                                        if (listener != null) listener.onNoticeSigned(notice);
                                    } else {
                                        getActivity().finish();
                                    }
                                } else if (notice.getHasPayment() == 1) {// pay
                                    // An auto-signed read-only notice that has payment does not
                                    // open payment here; the flag keeps the retry button hidden
                                    // too.
                                    if (notice.getNoticeType().equals(Notice.NoticeType.ReadOnly) && notice.isAutoSignReadOnly()) { //special rule for autosign
                                        isAutomaticeSign = true;
                                        if (listener != null) listener.onNoticeSigned(notice);
                                    } else {
                                        doPayment();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int errorCode,
                                    String errorMessage) {
                                DialogUtils.dismiss(dialog);
                                // Read-only notices, signed automatically, fail silently. Other
                                // types show an alert per code; 1615855617 shows nothing, and
                                // 1615855618 shows a fixed toast.
                                if (!notice.getNoticeType().equals(
                                        Notice.NoticeType.ReadOnly)) {
                                    if (errorCode == -2) {
                                        ParentApp
                                                .showAlert(
                                                        getActivity(),
                                                        R.string.alert_sign_notice_server_no_response,
                                                        true);
                                    } else if (errorCode == -1) {
                                        ParentApp.showAlert(getActivity(),
                                                R.string.alert_network_error,
                                                true);
                                    } else if (errorCode == 5308419) {
                                        onSigningOverdueNotice();
                                    } else if (errorCode == 5308418) {
                                        cleanUpNotice();
                                    } else if (errorCode != 1615855617) {
                                        if (errorCode == 1615855618) {
                                            Toast.makeText(getActivity(), " Invalid subnotice reply (for example, number of reply does not match number of subnotice)", Toast.LENGTH_SHORT).show();
                                        } else {
                                            switch (errorCode) {
                                                case 1014:
                                                    ParentApp.showAlert(getActivity(), R.string.alert_miss_attachment_for_main_notice, true);
                                                    break;
                                                case 1015:
                                                    ParentApp.showAlert(getActivity(), R.string.alert_attachment_upload_fail, true);
                                                    break;
                                                case 1016:
                                                    ParentApp.showAlert(getActivity(), R.string.alert_already_reply, true);
                                                    break;
                                                case 1017:
                                                    ParentApp.showAlert(getActivity(), R.string.alert_file_type_not_allow, true);
                                                    break;
                                                case 1018:
                                                    ParentApp.showAlert(getActivity(), R.string.alert_file_size_limit, true);
                                                    break;
                                                default:
                                                    ParentApp.showGeneralAlert(getActivity(),
                                                            errorCode, errorMessage, true);
                                            }
                                        }
                                    }
                                }
                            }
                        });
            }
        }

        /**
         * Both amount extras carry the same formatted total. The intent stays null if the fragment
         * is no longer attached.
         */
        private void constructPaymentIntent() {
            if (getActivity() != null) {
                paymentIntent = new Intent(getActivity(),
                        NoticePaymentActivity.class);
                paymentIntent.putExtra("key.child", child);
                paymentIntent.putExtra("key.notice", notice);
                paymentIntent.putExtra("key.user.id", child.getUserId());
                paymentIntent.putExtra("key.amount", CommonUtils
                        .digitsFormat(totalPrice));
                paymentIntent.putExtra("key.amount.without.extra.subsidy",
                        CommonUtils.digitsFormat(totalPrice));
            }
        }

        /**
         * A zero total skips the payment screen.
         */
        private void doPayment() {
            constructPaymentIntent();
            if (totalPrice != 0) {
                startActivityForResult(paymentIntent, 3000);
            }
        }

        /**
         * Shows a retry-payment button only for a notice that is not overdue, has payment, has
         * transaction status 0, was not auto-signed and whose isPaymentDeadline is false. It
         * replaces the sign click listener with confirm, then password, then payment with request
         * code 4000.
         */
        private void updateRetryPaymentButton(int transactionStatus) {
            if (notice.getNoticeStatus().equals(Notice.NoticeStatus.Overdue)) {
                return;
            }
            if (notice.getHasPayment() != 1
                    || transactionStatus != 0
                    || isAutomaticeSign
                    || notice.isPaymentDeadline()) {
                return;
            }

            buttonSign.setEnabled(true);
            buttonSign.setVisibility(View.VISIBLE);
            buttonSign.setText(R.string.action_retry_pay);
            notice.setTransactionStatus(transactionStatus);
            constructPaymentIntent();
            buttonSign.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonSign.setEnabled(false);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
                    dialog.setMessage(R.string.action_pay_now);
                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showInputPasswordDialog(new DialogUtils.OptionClickListener() {
                                @Override
                                public void onOptionButtonClick(Dialog d, View view) {
                                    EditText editText = (EditText) view;
                                    if (ParentApp.getInstance().getMyself().getPassword().equals(editText.getText().toString())) {
                                        ParentApp.putSignTimestamp(notice.getId(),
                                                child.getUserId(),
                                                System.currentTimeMillis());
                                        startActivityForResult(paymentIntent, 4000);
                                        DialogUtils.dismiss(d);
                                    } else {
                                        ParentApp.showAlert(getActivity(), R.string.alert_change_password_current_wrong, false);
                                        editText.setText("");
                                    }
                                }
                            });
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    buttonSign.setEnabled(true);
                                }
                            });
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
        }

        /**
         * The only way out of this dialog closes the page with RESULT_OK so the list can refresh.
         */
        private void onSigningOverdueNotice() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.dialog_notice_overdue);
            dialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().setResult(RESULT_OK);
                            getActivity().finish();
                        }
                    });
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * On OK the notice is dropped from the child's notice pool before closing, so the list no
         * longer shows it.
         */
        private void cleanUpNotice() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.dialog_no_such_notice);
            dialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ParentApp.getNoticePool(child).removeNotice(notice);
                            getActivity().setResult(RESULT_OK);
                            getActivity().finish();
                        }
                    });
            dialog.setCancelable(false);
            dialog.show();
        }

        // an unread notice
        private boolean shouldAutoReadNotice() {
            return notice.isUnread();
        }

        /**
         * True only for an unreplied, non-overdue read-only notice with no sub-notices at all that
         * the server marks for auto-sign.
         */
        private boolean shouldAutoSignNotice() {
            return !notice.isReplied()
                    && notice.getNoticeType().equals(Notice.NoticeType.ReadOnly) &&
                    !notice.getNoticeStatus().equals(Notice.NoticeStatus.Overdue) &&
                    isAllReadOnlyNotice(notice.getSubNotices()) &&
                    (notice.getSubNotices() == null || notice.getSubNotices().size() == 0) &&
                    notice.isAutoSignReadOnly();
        }

        /**
         * Null and empty both count as having no prices, which skips padding and price labels.
         */
        private boolean validatePrices(List<String> prices) {
            return prices != null && prices.size() > 0;
        }

        // for subnotice
        private void addSubNotice(final ArrayList<SubNotice> subNoticeList,
                final LayoutInflater inflater, final boolean isNoticeFreezed,
                final View view,
                final ArrayList<NoticeReplyFormAdapter> formData,
                final ArrayList<FormCompletionInspector> inspectorData) {
            // Builds one block per sub-notice and appends it to layoutReply, along with one entry
            // in each of the four parallel lists. The block's own index in layoutReply later
            // anchors its section questions.
            for (int i = 0; i < subNoticeList.size(); i++) {
                LinearLayout layoutSub = (LinearLayout) inflater.inflate(
                        R.layout.notice_detail_reply, null);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // 10 dp bottom margin separates consecutive sub-notice blocks.
                params.bottomMargin = CommonUtils.dp2px(getActivity(), 10);
                layoutSub.setLayoutParams(params);
                WebView webViewSubBody = (WebView) layoutSub
                        .findViewById(R.id.webView_notice_detail_body);
                LinearLayout layoutReplyChild = (LinearLayout) layoutSub
                        .findViewById(R.id.linearLayout_notice_detail_reply);
                final SubNotice subNotice = subNoticeList.get(i);
                final ArrayList<String> options = subNotice.getOptions();
                final ArrayList<String> prices = subNotice.getPrices();
                final ArrayList<NumRange> ranges = subNotice.getNumRangeList();
                final boolean isOptional = subNotice.getOptional() == 1 ? true : false;
                // Captured so listeners and inspectors keep the freeze state from the time the
                // view was built.
                final boolean isNoticeFreezedCopy = isNoticeFreezed;
                // Same price padding as the main notice: one price string per option.
                if (validatePrices(prices) && options.size() > prices.size()) {
                    for (int j = 0; j < (options.size() - prices.size()); j++) {
                        prices.add("");
                    }
                }
                switch (subNotice.getNoticeType()) {
                case ReadOnly:
                    componentList.add(new ArrayList<View>());
                    priceList.add(prices);
                    // Read-only sub-notices show prices[0] under their body when present.
                    String priceTemp = prices != null && prices.size() > 0 ? setHtmlStyle(prices.get(0)) : "";
                    buildBody(webViewSubBody, subNotice.getBody(), priceTemp);
                    layoutReply.addView(layoutSub);
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            return true;
                        }
                    });
                    // Read-only sub-notices send an empty reply tagged with the sub-notice id
                    // through getSubnoticeId.
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            return new NoticeReply();
                        }

                        @Override
                        public int getSubnoticeId() {
                            return subNotice.getNoticeId();
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            // do nothing
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }
                    });
                    break;
                // Same behavior as the main quantity form, except alerts repaint this sub-notice's
                // block and sections come from the sub-notice's list.
                case ItemQuantities: {
                    final ArrayList<EditText> itemEditTextList = new ArrayList<>();
                    for (int j = 0; j < options.size(); j++) {
                        LinearLayout layout = (LinearLayout) inflater.inflate(
                                R.layout.layout_notice_detail_reply_quantity,
                                null);
                        final TextView quantityText = (TextView) layout
                                .findViewById(R.id.textView_notice_detail_reply_quantity_item);
                        EditText quantity = (EditText) layout
                                .findViewById(R.id.editText_notice_detail_reply_quantity_item);
                        LinearLayout layoutSubInnerLayout = (LinearLayout) layout
                                .findViewById(R.id.ll_sub_layer);

                        quantityText.setText(options.get(j));
                        final int index = j;
                        // Same rules as the main watcher: 0 hides the option's section, other
                        // numbers show it, non-numeric text hides it.
                        quantity.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s,
                                    int start, int before, int count) {
                                if (hasSection(subNotice.getSections(), index)) {
                                    int sectionId = Integer.valueOf(subNotice
                                            .getSections().get(index));
                                    SectionData section = findSection(sectionId);
                                    try {
                                        int itemNumber = Integer.valueOf(s
                                                .toString());
                                        if (itemNumber == 0 && section != null) {
                                            removeSectionQuestionView(section.getQuestion());
                                        } else {
                                            if (section != null) {
                                                addSectionQuestionView(
                                                        layoutReply.indexOfChild(layoutSub),
                                                        section, inflater,
                                                        isNoticeFreezedCopy, view, formData, inspectorData);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (section != null && section.getQuestion() != null) {
                                            removeSectionQuestionView(section
                                                    .getQuestion());
                                        }
                                    }
                                }
                                updateSignButton();
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s,
                                    int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                calculateAmount();
                            }
                        });
                        TextView temp = quantityText;
                        LinearLayout tempLayout = layoutSubInnerLayout;
                        // Posted to run after layout, when the line count is known; three or more
                        // lines make the row wrap its content.
                        tempLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                if (temp.getLineCount() >= 3) {
                                    LayoutParams params = (LayoutParams) tempLayout
                                            .getLayoutParams();
                                    if (params == null) {
                                        params = new LayoutParams(
                                                LayoutParams.MATCH_PARENT,
                                                LayoutParams.WRAP_CONTENT);
                                        params.gravity = Gravity.CENTER_VERTICAL;
                                    }
                                    params.height = LayoutParams.WRAP_CONTENT;
                                    tempLayout.setLayoutParams(params);
                                }
                            }
                        });

                        if (isNoticeFreezed) {
                            quantity.setEnabled(false);
                        }
                        itemEditTextList.add(quantity);

                        layoutReplyChild.addView(layout);
                        boolean hasPrice = validatePrices(prices)
                                && !prices.get(j).equals("") ? true : false;
                        boolean hasRange = ranges != null ? true : false;
                        if (hasPrice && hasRange) {
                            if (ranges.get(j).getMax() != -1) {
                                quantityText.setText(setExtraTextStyle(
                                        quantityText.getText().toString(),
                                        prices.get(j), ranges.get(j)));
                            } else {
                                quantityText.setText(setExtraTextStyle(
                                        quantityText.getText().toString(),
                                        prices.get(j), null));
                            }
                        } else if (hasPrice) {
                            quantityText.setText(setExtraTextStyle(
                                    quantityText.getText().toString(),
                                    prices.get(j), null));
                        } else if (hasRange) {
                            if (ranges.get(j).getMax() != -1) {
                                quantityText.setText(setExtraTextStyle(
                                        quantityText.getText().toString(), null,
                                        ranges.get(j)));
                            } else {
                                quantityText.setText(setExtraTextStyle(
                                        quantityText.getText().toString(), null,
                                        null));
                            }

                        }
                    }
                    final ArrayList<NumRange> numRangeList = ranges;
                    if (componentList != null) {
                        componentList.add(itemEditTextList);
                        priceList.add(prices);
                    }
                    String price = "";
                    buildBody(webViewSubBody, subNotice.getBody(), price);
                    layoutReply.addView(layoutSub);

                    if (itemEditTextList.size() > 0) {
                        itemEditTextList.get(itemEditTextList.size() - 1).clearFocus();
                    }

                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            boolean isNull = false;
                            // Required quantities need every field filled unless frozen; range
                            // markers are refreshed only when nothing is blank.
                            if (!isOptional) {
                                layoutSub
                                        .setBackground(getActivity()
                                                .getResources()
                                                .getDrawable(
                                                        R.drawable.notice_detail_top_bg));
                                for (int k = 0; k < itemEditTextList.size(); k++) {
                                    String number = itemEditTextList.get(k)
                                            .getText().toString().trim();
                                    if (!isNoticeFreezedCopy
                                            && TextUtils.isEmpty(number)) {
                                        layoutSub
                                                .setBackground(getActivity()
                                                        .getResources()
                                                        .getDrawable(
                                                                R.drawable.notice_detail_top_alert_bg));
                                        isNull = true;
                                        break;
                                    }
                                }
                                if (isNull && numRangeList != null && !isNoticeFreezedCopy) {
                                    for (int m = 0; m < itemEditTextList.size(); m++) {
                                        layoutReplyChild.getChildAt(m).setBackground(null);
                                    }
                                    return false;
                                } else if (!isNull && numRangeList != null && !isNoticeFreezedCopy) {
                                    updateQuantityBackground(numRangeList,
                                            itemEditTextList, layoutReplyChild);
                                    return true;
                                }
                                return isNull == false || isNoticeFreezedCopy;
                            } else {
                                // Optional quantities never block signing but still mark
                                // out-of-range rows.
                                if (numRangeList != null && numRangeList.size() > 0) {
                                    updateQuantityBackground(numRangeList,
                                            itemEditTextList, layoutReplyChild);
                                }
                                return true;
                            }
                        }
                    });
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            // Blank or invalid counts become 0, as in the main form.
                            int[] temp = new int[itemEditTextList.size()];
                            for (int j = 0; j < temp.length; j++) {
                                int count;
                                try {
                                    count = Integer.parseInt(itemEditTextList
                                            .get(j).getText().toString());

                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    count = 0;
                                }
                                temp[j] = count;
                            }
                            return new NoticeReply(temp);
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            for (int i = 0; i < options.size(); i++) {
                                // Unlike the main form, a missing stored array leaves the fields
                                // untouched.
                                if (itemEditTextList.get(i) != null && noticeReply.getReplyIntegers() != null) {
                                    itemEditTextList.get(i)
                                            .setText(
                                                    ""
                                                            + noticeReply
                                                                    .getReplyIntegers()[i]);
                                }
                            }
                        }

                        @Override
                        public int getSubnoticeId() {
                            return subNotice.getNoticeId();
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }
                    });
                    // Sub-notice attachments are listed inside the sub-notice's own reply area.
                    addAttachment(inflater, subNotice.getAttachments(), layoutReplyChild);
                    break;
                }
                // Free-text sub-notice; non-blank text reveals the section at index 0 of its own
                // section list.
                case Comment:
                    final EditText replyText = (EditText) inflater.inflate(
                            R.layout.layout_notice_detail_reply_edittext, null);
                    final LinearLayout tempLayout = layoutSub;
                    final boolean isNoticeFreezedCopy1 = isNoticeFreezed;
                    replyText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
                            updateSignButton();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (hasSection(subNotice.getSections(), 0)) {
                                int sectionId = Integer.valueOf(subNotice
                                        .getSections().get(0));
                                SectionData section = findSection(sectionId);
                                // Without a matching section nothing is added or removed.
                                if (section == null) return;
                                try {
                                    String answer = s.toString().replace(" ",
                                            "");
                                    if (answer.length() == 0) {
                                        removeSectionQuestionView(section
                                                .getQuestion());
                                    } else {
                                        if (section != null) {
                                            addSectionQuestionView(
                                                    layoutReply
                                                            .indexOfChild(tempLayout),
                                                    section, inflater,
                                                    isNoticeFreezedCopy1, view,
                                                    formData, inspectorData);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    removeSectionQuestionView(section
                                            .getQuestion());
                                }
                            }
                        }
                    });
                    // Same touch hand-off as the main comment field, so the field can scroll
                    // inside the page.
                    if (view != null) {
                        replyText.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                boolean disallowScroll = event.getAction() == MotionEvent.ACTION_UP ? false
                                        : true;
                                ((ScrollView) view)
                                        .requestDisallowInterceptTouchEvent(disallowScroll);
                                return false;
                            }
                        });
                    }
                    componentList.add(new ArrayList<View>());
                    priceList.add(prices);
                    final boolean isOptionalInspect2 = isOptional;
                    final TextView replyTextViewSub = (TextView) inflater
                            .inflate(
                                    R.layout.layout_notice_detail_reply_textview,
                                    null);
                    // Frozen sub-notices show the stored answer as text instead of an editor.
                    layoutReplyChild
                            .addView(isNoticeFreezedCopy1 ? replyTextViewSub
                                    : replyText);
                    String commentPriceTemp = prices != null && prices.size() > 0 ? setHtmlStyle(prices.get(0)) : "";
                    buildBody(webViewSubBody, subNotice.getBody(),
                            commentPriceTemp);
                    layoutReply.addView(layoutSub);
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            if ((isNoticeFreezedCopy
                                    || isOptionalInspect2 || !TextUtils
                                        .isEmpty(replyText.getText().toString()
                                                .trim()))) {
                                // Optional comment blocks keep their background.
                                if (!isOptional) {
                                    tempLayout
                                            .setBackground(getActivity()
                                                    .getResources()
                                                    .getDrawable(
                                                            R.drawable.notice_detail_top_bg));
                                }
                                return true;
                            } else {
                                tempLayout
                                        .setBackground(getActivity()
                                                .getResources()
                                                .getDrawable(
                                                        R.drawable.notice_detail_top_alert_bg));
                                return false;
                            }
                        }
                    });
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            return new NoticeReply(replyText.getText()
                                    .toString());
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            // Blank answers show "N/A" and reveal no section; real answers
                            // re-create the index-0 section so its replies can be filled next.
                            String text = TextUtils.isEmpty(noticeReply
                                    .getReplyString()) ? "N/A" : noticeReply
                                    .getReplyString();
                            replyTextViewSub.setText(text);
                            if (hasSection(subNotice.getSections(), 0)) {
                                if (text == null || "N/A".equals(text)) return;
                                int sectionId = Integer.valueOf(subNotice
                                        .getSections().get(0));
                                SectionData section = findSection(sectionId);
                                addSectionQuestionView(
                                        layoutReply
                                                .indexOfChild(tempLayout),
                                        section, inflater,
                                        isNoticeFreezedCopy1, view, formData,
                                        inspectorData);
                            }
                        }

                        @Override
                        public int getSubnoticeId() {
                            return subNotice.getNoticeId();
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }
                    });
                    addAttachment(inflater, subNotice.getAttachments(), layoutReplyChild);
                    break;
                // Single choice inside a sub-notice. The button id again equals the option index.
                case Choice: {
                    final LinearLayout subLinearLayout2Copy = layoutSub;
                    final boolean isOptionalSub2 = isOptional;
                    final ArrayList<RadioButton> checkListReply = new ArrayList<>();
                    final RadioGroup checkboxLayout = (RadioGroup) inflater
                            .inflate(
                                    R.layout.layout_notice_detail_reply_radiogroup,
                                    null);

                    for (int j = 0; j < options.size(); j++) {
                        final RadioButton checkbox = (RadioButton) inflater
                                .inflate(
                                        R.layout.layout_notice_detail_reply_radiobutton,
                                        null);
                        checkbox.setText(options.get(j));
                        checkbox.setId(j);
                        if (isNoticeFreezed) {
                            checkbox.setClickable(false);
                        }
                        checkListReply.add(checkbox);
                        if (validatePrices(prices)
                                && !prices.get(j).equals("")) {
                            checkbox.setText(setExtraTextStyle(checkbox
                                    .getText().toString(), prices.get(j), null));
                        }
                        checkboxLayout.addView(checkbox);
                    }

                    if (componentList != null) {
                        componentList.add(checkListReply);
                        priceList.add(prices);
                    }
                    checkboxLayout
                            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group,
                                        int checkedId) {
                                    // Clears every section listed for this sub-notice before
                                    // revealing the one tied to the new choice.
                                    if (subNotice.getSections() != null && subNotice.getSections().size() > 0) {
                                        for (int i = 0; i < subNotice.getSections().size(); i++) {
                                            String temp = subNotice.getSections().get(i);
                                            if (!TextUtils.isEmpty(temp)) {
                                                int sectionId = Integer.parseInt(temp);
                                                SectionData section = findSection(sectionId);
                                                if (section != null && section.getQuestion() != null) {
                                                    removeSectionQuestionView(section.getQuestion());
                                                }
                                            }
                                        }
                                    }
                                    if (hasSection(subNotice.getSections(),
                                            checkedId)) {
                                        int sectionId = Integer.valueOf(subNotice
                                                .getSections().get(checkedId));
                                        SectionData section = findSection(sectionId);
                                        if (section != null) {
                                            addSectionQuestionView(
                                                    layoutReply.indexOfChild(subLinearLayout2Copy),
                                                    section, inflater, isNoticeFreezedCopy, view, formData, inspectorData);
                                        }
                                    }
                                    updateSignButton();
                                    calculateAmount();
                                }
                            });
                    layoutReplyChild.addView(checkboxLayout);
                    String choicePriceTemp = "";
                    buildBody(webViewSubBody, subNotice.getBody(),
                            choicePriceTemp);
                    layoutReply.addView(layoutSub);
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            if (isOptionalSub2) {
                                return true;
                            } else {
                                if (checkboxLayout.getCheckedRadioButtonId() > -1) {
                                    subLinearLayout2Copy
                                            .setBackground(getActivity()
                                                    .getResources()
                                                    .getDrawable(
                                                            R.drawable.notice_detail_top_bg));
                                    return true;
                                } else {
                                    subLinearLayout2Copy
                                            .setBackground(getActivity()
                                                    .getResources()
                                                    .getDrawable(
                                                            R.drawable.notice_detail_top_alert_bg));
                                    return false;
                                }

                            }
                        }
                    });
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            // Nothing chosen sends an empty reply rather than -1, unlike the main
                            // choice form.
                            if (checkboxLayout.getCheckedRadioButtonId() == -1) {
                                return new NoticeReply();
                            }
                            return new NoticeReply(
                                    new int[] { checkboxLayout
                                            .getCheckedRadioButtonId() });
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            // Empty stored answers only lock the group; otherwise the stored index
                            // is checked, which also fires the group listener and reveals its
                            // section.
                            if (noticeReply.getReplyIntegers() == null || noticeReply.getReplyIntegers().length == 0) {
                                checkboxLayout.setClickable(false);
                                return;
                            }
                            ((RadioButton) checkboxLayout.getChildAt(noticeReply
                                    .getReplyIntegers()[0])).setChecked(true);
                            checkboxLayout.setClickable(false);
                        }

                        @Override
                        public int getSubnoticeId() {
                            return subNotice.getNoticeId();
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }
                    });
                    addAttachment(inflater, subNotice.getAttachments(), layoutReplyChild);
                    break;
                }
                // Multiple choice inside a sub-notice; each option toggles its own section.
                case Choices: {
                    final boolean isOptionalSub3 = isOptional;
                    final LinearLayout layout1 = layoutSub;
                    final ArrayList<CheckBox> checkListReply = new ArrayList<>();
                    final LinearLayout checkboxLayout = (LinearLayout) inflater
                            .inflate(
                                    R.layout.layout_notice_detail_reply_checkgroup,
                                    null);

                    for (int j = 0; j < options.size(); j++) {
                        final CheckBox checkbox = (CheckBox) inflater.inflate(
                                R.layout.layout_notice_detail_reply_checkbox,
                                null);
                        checkbox.setText(options.get(j));
                        checkListReply.add(checkbox);

                        if (validatePrices(prices)
                                && !prices.get(j).equals("")) {
                            checkbox.setText(setExtraTextStyle(checkbox
                                    .getText().toString(), prices.get(j), null));
                        }
                        final int index = j;
                        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                if (hasSection(subNotice.getSections(), index)) {
                                    int sectionId = Integer.valueOf(subNotice
                                            .getSections().get(index));
                                    SectionData section = findSection(sectionId);
                                    if (isChecked) {
                                        addSectionQuestionView(
                                                layoutReply
                                                        .indexOfChild(layout1),
                                                section, inflater,
                                                isNoticeFreezedCopy, view,
                                                formData, inspectorData);
                                    } else {
                                        if (section != null) {
                                            removeSectionQuestionView(section
                                                    .getQuestion());
                                        }
                                    }
                                }
                                updateSignButton();
                                calculateAmount();
                            }
                        });

                        if (isNoticeFreezed) {
                            checkbox.setClickable(false);
                        }
                        checkboxLayout.addView(checkbox);
                    }
                    if (componentList != null) {
                        componentList.add(checkListReply);
                        priceList.add(prices);
                    }
                    layoutReplyChild.addView(checkboxLayout);
                    String choicesPriceTemp = "";
                    buildBody(webViewSubBody, subNotice.getBody(),
                            choicesPriceTemp);
                    layoutReply.addView(layoutSub);
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            if (isOptionalSub3) {
                                return true;
                            } else {
                                boolean isCheck = false;
                                for (int i = 0; i < checkboxLayout
                                        .getChildCount(); i++) {
                                    if (((CheckBox) checkboxLayout
                                            .getChildAt(i)).isChecked()) {
                                        isCheck = true;
                                        break;
                                    }
                                }
                                if (isCheck) {
                                    layout1
                                            .setBackground(getActivity()
                                                    .getResources()
                                                    .getDrawable(
                                                            R.drawable.notice_detail_top_bg));
                                    return true;
                                } else {
                                    layout1
                                            .setBackground(getActivity()
                                                    .getResources()
                                                    .getDrawable(
                                                            R.drawable.notice_detail_top_alert_bg));
                                    return false;
                                }
                            }
                        }
                    });
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            int[] temp = new int[checkboxLayout.getChildCount()];
                            int count = 0;
                            for (int i = 0; i < temp.length; i++) {
                                CheckBox item = (CheckBox) checkboxLayout
                                        .getChildAt(i);
                                if (item.isChecked()) {
                                    temp[count] = i;
                                    count++;
                                }
                            }
                            // An empty selection is sent as an empty reply rather than an empty
                            // array.
                            int[] array = Arrays.copyOf(temp, count);
                            if (array == null || array.length == 0) {
                                return new NoticeReply();
                            }
                            return new NoticeReply(array);
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            if (noticeReply.getReplyIntegers() == null || noticeReply.getReplyIntegers().length == 0)
                                return;
                            for (int i = 0; i < options.size(); i++) {
                                CheckBox checkbox = (CheckBox) checkboxLayout
                                        .getChildAt(i);
                                for (int j = 0; j < noticeReply
                                        .getReplyIntegers().length; j++) {
                                    if (noticeReply.getReplyIntegers()[j] == i) {
                                        checkbox.setChecked(true);
                                        break;
                                    }
                                }
                            }
                        }

                        @Override
                        public int getSubnoticeId() {
                            return subNotice.getNoticeId();
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }
                    });
                    addAttachment(inflater, subNotice.getAttachments(), layoutReplyChild);
                    break;
                }
                // Image upload inside a sub-notice. The preview and button are added to the block
                // itself, and the path is stored under the sub-notice id as text.
                case Attachment: {
                    String price = "";
                    if (prices != null && prices.size() > 0) {
                        price = setHtmlStyle(prices.get(0));
                    }
                    buildBody(webViewSubBody, subNotice.getBody(), price);

                    Button button = new Button(getActivity());
                    final ImageView iv = new ImageView(getActivity());
                    button.setText(R.string.label_choose_file);
                    componentList.add(new ArrayList<View>());
                    priceList.add(prices);
                    layoutSub.addView(iv);
                    layoutSub.addView(button);
                    layoutReply.addView(layoutSub);

                    final SubNotice subNoticeCopy = subNotice;
                    // Required uploads are complete once a path is stored for this sub-notice;
                    // this inspector never changes a background.
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            return isOptional || mUploadImagePathMap.containsKey(String
                                    .valueOf(subNoticeCopy.getNoticeId()));
                        }
                    });
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            NoticeReply noticeReply = new NoticeReply(
                                    new String[] { mUploadImagePathMap
                                            .get(String
                                                    .valueOf(subNoticeCopy
                                                            .getNoticeId())) });
                            // The reply carries the sub-notice id explicitly as well as through
                            // getSubnoticeId.
                            noticeReply.setSubNoticeId(subNoticeCopy
                                    .getNoticeId());
                            return noticeReply;
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            final String imgPath = noticeReply
                                    .getReplyStrings()[0];
                            if (TextUtils.isEmpty(imgPath)) {
                                return;
                            }
                            // http paths are stored replies loaded with the session id; other
                            // paths come from the picker and are stored for signing.
                            if (imgPath.startsWith("http")) {
                                if (!TextUtils.isEmpty(mSid)) {
                                    String finalUrl = UhubFileUtils.addParameter(imgPath, new String[] {"sid"}, new String[] {mSid}, true);
                                    CommonUtils.loadImage(getActivity(), iv, finalUrl, layoutReply.getWidth(), false, null);
                                } else {
                                    ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalCallback<String>() {
                                        @Override
                                        public void onSuccess(String sid) {
                                            mSid = sid;
                                            String finalUrl = UhubFileUtils.addParameter(imgPath, new String[] {"sid"}, new String[] {sid}, true);
                                            CommonUtils.loadImage(getActivity(), iv, finalUrl, layoutReply.getWidth(), false, null);
                                        }

                                        @Override
                                        public void onFailure(int errorCode, String errorMessage) {

                                        }
                                    });
                                }
                            } else {
                                CommonUtils.loadImage(getActivity(), iv, imgPath, layoutReply.getWidth(), true, null);
                                mUploadImagePathMap.put(String.valueOf(subNotice.getNoticeId()), imgPath);
                                updateSignButton();
                            }
                        }

                        @Override
                        public int getSubnoticeId() {
                            return subNoticeCopy.getNoticeId();
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }
                    });
                    if (!isNoticeFreezed) {
                        // Records which sub-notice started the pick and the context needed to add
                        // its section questions later, then opens the image picker.
                        button.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                if (Build.VERSION.SDK_INT < 19) {
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                } else {
                                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                                }
                                intent.setType("image/*");
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                isSubnotice.set(true);
                                subnotice = subNoticeCopy;
                                subnoticeLayoutReplyChild = layoutSub;
                                subnoticeInflater = inflater;
                                subnoticeIsNoticeFreezed = isNoticeFreezed;
                                subnoticeView = view;
                                startActivityForResult(intent, Constants.REQUEST_CODE_PICK_PHOTO);
                            }
                        });
                    } else {
                        // Frozen sub-notices add their index-0 section right away so stored
                        // section answers can be shown.
                        if (hasSection(subNotice.getSections(), 0)) {
                            int sectionId = Integer.valueOf(subNotice.getSections().get(0));
                            SectionData section = findSection(sectionId);
                            addSectionQuestionView(layoutReply.indexOfChild(layoutSub), section, inflater, isNoticeFreezed, view, formData, inspectorData);
                        }
                        button.setVisibility(View.GONE);
                    }
                    break;
                }
                default:
                    break;
                }
            }
            updateSignButton();
            calculateAmount();
        }

        /**
         * getSubnoticeId is non-zero only for sub-notice forms, and getQuestionId only for section
         * questions. signNotice and handleNoticeReply sort replies by these, and onActivityResult
         * finds the form for a picked image by them.
         */
        private interface NoticeReplyFormAdapter {
            public int getSubnoticeId();

            public int getQuestionId();

            public NoticeReply buildFrom();

            public void fillWith(NoticeReply noticeReply);
        }

        /**
         * Implementations may repaint their block's background while answering, so calling this
         * also updates the alert state on screen.
         */
        private interface FormCompletionInspector {
            public boolean isFormCompleted();
        }

        /**
         * Statuses 6 and 8 show a plain pending message. Status 7 with transaction data shows the
         * transaction details. Other statuses, or a dialog already open, show nothing.
         */
        private void showPayPendingDialog(Context context, NoticeReply reply) {
            if (reply != null && (reply.getTransactionStatus() == 6
                    || reply.getTransactionStatus() == 7
                    || reply.getTransactionStatus() == 8) && !isPaymentProcessDialogShowing) {
                if (reply.getTransactionStatus() == 6 ||
                        reply.getTransactionStatus() == 8) {
                    DialogUtils.getConfirmDialog(context, context.getString(R.string.label_payment_trade_pending),context.getString(android.R.string.ok) , (dialog, view) -> {
                        DialogUtils.dismiss(dialog);
                        isPaymentProcessDialogShowing = false;
                    }).show();
                    isPaymentProcessDialogShowing = true;
                } else {
                    if (reply.getTransactionData() != null && reply.getTransactionStatus() == 7) {
                        TransactionData transactionData = reply.getTransactionData();
                        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_payment_pending_content, null);

                        TextView textViewSchoolCode = dialogView.findViewById(R.id.textView_school_code);
                        TextView textViewParentAccount = dialogView.findViewById(R.id.textView_parent_account);
                        TextView textViewPaymentMethod = dialogView.findViewById(R.id.textView_payment_method);
                        TextView textViewTotal = dialogView.findViewById(R.id.textView_total);
                        TextView textViewDate = dialogView.findViewById(R.id.textView_date);
                        TextView textViewRefNo = dialogView.findViewById(R.id.textView_ref_no);

                        textViewSchoolCode.setText(TextUtils.isEmpty(transactionData.getScode()) ?  "" : transactionData.getScode());
                        textViewParentAccount.setText(TextUtils.isEmpty(transactionData.getParentaccount()) ? "" : transactionData.getParentaccount());
                        // Type 2 selects one payment-method label; every other type shows the
                        // other.
                        textViewPaymentMethod.setText(transactionData.getType() == 2 ? R.string.label_tap_n_go : R.string.label_alipay);
                        textViewTotal.setText(String.format(context.getString(R.string.label_notice_detail_hkd),transactionData.getAmount()));
                        String datePattern = "yyyy/MM/dd HH:mm";
                        SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.US);
                        // Paid time is in seconds; the pattern has no comma, unlike the page's own
                        // date format.
                        textViewDate.setText(sdf.format(new Date(transactionData.getPaid_time() * 1000L)));
                        textViewRefNo.setText(TextUtils.isEmpty(transactionData.getReference_id()) ? "" : transactionData.getReference_id());

                        DialogUtils.getConfirmDialog(context, "",dialogView, new String[] {context.getString(android.R.string.ok)},
                                new DialogUtils.OptionClickListener[] {
                                        (dialog, view) -> {
                                            DialogUtils.dismiss(dialog);
                                            isPaymentProcessDialogShowing = false;
                                        }
                                }).show();
                        isPaymentProcessDialogShowing = true;
                    }
                }
            }
        }

        /**
         * Null or empty lists count as all read-only. Types are compared by their string form.
         */
        private boolean isAllReadOnlyNotice(ArrayList<SubNotice> subNoticeList) {
            if (subNoticeList == null || subNoticeList.size() <= 0)
                return true;
            boolean isAllRead = true;
            for (int i = 0; i < subNoticeList.size(); i++) {
                if (!subNoticeList.get(i).getNoticeType().toString()
                        .equals(Notice.NoticeType.ReadOnly.toString())) {
                    isAllRead = false;
                }
            }
            return isAllRead;
        }

        /**
         * Linear search of the notice's section data by id; null when the notice, the data or a
         * match is missing.
         */
        private SectionData findSection(int id) {
            if (notice == null || notice.getSectionsData() == null) {
                return null;
            }
            List<SectionData> sectionsData = notice.getSectionsData();
            if (sectionsData == null || sectionsData.size() <= 0) {
                return null;
            } else {
                for (int i = 0; i < sectionsData.size(); i++) {
                    if (sectionsData.get(i).getId() == id)
                        return sectionsData.get(i);
                }
            }

            return null;
        }

        /**
         * Removes every shown question of the given section. Views, forms and inspectors are
         * collected by layoutReply index and removed as objects after the scan. componentList and
         * priceList are removed during the scan at i - j, where j counts earlier removals.
         * Example: matches at indexes 3 and 5 remove 3, then 4. Upload paths for those questions
         * are dropped too.
         */
        private void removeSectionQuestionView(List<SectionQuestion> questions) {
            List<View> tempViewList = new ArrayList<>();
            List<NoticeReplyFormAdapter> tempFormList = new ArrayList<>();
            List<FormCompletionInspector> tempInspectorList = new ArrayList<>();
            List<ArrayList<? extends View>> tempComponentList = new ArrayList<>();
            List<List<String>> tempPriceList = new ArrayList<>();
            ArrayList<Integer> uploadImagePathToRemoveQuestionIds = new ArrayList<>();

            for (int i = 0, j = 0; i < layoutReply.getChildCount(); i++) {
                View view = layoutReply.getChildAt(i);
                Object tag = view.getTag();
                if (tag == null) {
                    continue;
                }
                // Only section question blocks carry a tag, which is the question id set in
                // addSectionQuestionView.
                int questionId = (int) tag;
                for (int m = 0; m < questions.size(); m++) {
                    if (questionId == questions.get(m).getId()) {
                        tempViewList.add(layoutReply.getChildAt(i));
                        tempFormList.add(formData.get(i));
                        tempInspectorList.add(inspectorData.get(i));
                        componentList.remove(i - j);
                        priceList.remove(i - j);
                        uploadImagePathToRemoveQuestionIds.add(questionId);
                        j++;
                        break;
                    }
                }
            }

            if (tempViewList.size() > 0) {
                for (int k = 0; k < tempViewList.size(); k++) {
                    layoutReply.removeView(tempViewList.get(k));
                    formData.remove(tempFormList.get(k));
                    inspectorData.remove(tempInspectorList.get(k));
                }
                for (int k = 0; k < uploadImagePathToRemoveQuestionIds.size(); k++) {
                    mUploadImagePathMap.remove(String.valueOf(uploadImagePathToRemoveQuestionIds.get(k)));
                }
                updateSignButton();
                calculateAmount();
            }
        }

        // index after the section question views that follow the given child
        private int findLastInsertIndex(int index) {
            int nextIndex = index + 1;
            int count = nextIndex;
            // Scans forward past tagged children. Example: with the anchor at 2, children 3 and 4
            // tagged and 5 untagged, it returns 5. If tagged children run to the end, it returns
            // the child count, which appends.
            while (true) {
                if (nextIndex < layoutReply.getChildCount()) {
                    if (layoutReply.getChildAt(count).getTag() == null) {
                        break;
                    }
                    nextIndex++;
                    count++;
                } else {
                    break;
                }
            }
            return count;
        }

        /**
         * Callers pass an index within subs; a non-empty entry there is a section id in text form.
         */
        private boolean hasSection(ArrayList<String> subs, int index) {
            return subs != null && subs.size() > 0
                    && !TextUtils.isEmpty(subs.get(index));
        }

        /**
         * Used by addSectionQuestionView so repeated triggers, such as each keystroke, do not add
         * the same question twice.
         */
        private boolean questionExist(int questionId) {
            for (int i = 0; i < layoutReply.getChildCount(); i++) {
                View view = layoutReply.getChildAt(i);
                Object tag = view.getTag();
                if (tag != null) {
                    try {
                        int tempId = (Integer) tag;
                        if (tempId == questionId)
                            return true;
                    } catch (Exception e) {

                    }
                }
            }
            return false;
        }

        /**
         * For each question of the section not already shown, inflates a block tagged with the
         * question id and inserts it after the anchor and any section blocks already there. The
         * same index goes into layoutReply and all four lists. The insert index is recomputed per
         * question, so the questions keep their section order.
         */
        private void addSectionQuestionView(final int index,
                SectionData section, final LayoutInflater inflater,
                final boolean isNoticeFreezed, final View scrollView,
                final ArrayList<NoticeReplyFormAdapter> formData,
                final ArrayList<FormCompletionInspector> inspectorData) {
            List<SectionQuestion> sectionQuestions = section.getQuestion();
            for (int qIndex = 0; qIndex < sectionQuestions.size(); qIndex++) {
                final SectionQuestion temp = sectionQuestions.get(qIndex);
                if (questionExist(temp.getId())) continue;
                final int lastIndex = findLastInsertIndex(index);
                LinearLayout layoutSub = (LinearLayout) inflater.inflate(
                        R.layout.notice_detail_reply, null);
                // The tag marks the block as a section question for questionExist,
                // findLastInsertIndex and removeSectionQuestionView.
                layoutSub.setTag(temp.getId());
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.bottomMargin = CommonUtils.dp2px(getActivity(), 10);
                layoutSub.setLayoutParams(params);
                WebView webViewSubBody = (WebView) layoutSub.findViewById(R.id.webView_notice_detail_body);
                final LinearLayout layoutReplyChild = (LinearLayout) layoutSub.findViewById(R.id.linearLayout_notice_detail_reply);
                final List<String> options = temp.getOptions();
                final List<String> prices = temp.getPrices();
                final List<NumRange> ranges = temp.getNumrange();
                final boolean isOptional = temp.getOptional() == 1 ? true : false;
                // Pads prices to one entry per option, as for notices; nothing happens when
                // options is null.
                if (validatePrices(prices) && options != null && options.size() > prices.size()) {
                    for (int j = 0; j < (options.size() - prices.size()); j++) {
                        prices.add("");
                    }
                }
                switch (temp.getQtype()) {
                // Quantities for a section question; these fields do not reveal further sections.
                case ItemSet: {
                    final ArrayList<EditText> itemEditTextList = new ArrayList<>();
                    for (int j = 0; j < options.size(); j++) {
                        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_notice_detail_reply_quantity, null);
                        final TextView quantityText = (TextView) layout.findViewById(R.id.textView_notice_detail_reply_quantity_item);
                        EditText quantity = (EditText) layout.findViewById(R.id.editText_notice_detail_reply_quantity_item);
                        LinearLayout layoutSubInnerLayout = (LinearLayout) layout.findViewById(R.id.ll_sub_layer);
                        quantityText.setText(options.get(j));
                        quantity.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                updateSignButton();
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                calculateAmount();
                            }
                        });
                        TextView itemText = quantityText;
                        LinearLayout tempLayout = layoutSubInnerLayout;
                        tempLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                if (itemText.getLineCount() >= 3) {
                                    LayoutParams params = (LayoutParams) tempLayout.getLayoutParams();
                                    if (params == null) {
                                        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                        params.gravity = Gravity.CENTER_VERTICAL;
                                    }
                                    params.height = LayoutParams.WRAP_CONTENT;
                                    tempLayout.setLayoutParams(params);
                                }
                            }
                        });

                        if (isNoticeFreezed) {
                            quantity.setEnabled(false);
                        }
                        itemEditTextList.add(quantity);

                        layoutReplyChild.addView(layout);
                        boolean hasPrice = validatePrices(prices) && !prices.get(j).equals("") ? true : false;
                        boolean hasRange = ranges != null ? true : false;
                        if (hasPrice && hasRange) {
                            if (ranges.get(j).getMax() != -1) {
                                quantityText.setText(setExtraTextStyle(
                                        quantityText.getText().toString(),
                                        prices.get(j), ranges.get(j)));
                            } else {
                                quantityText.setText(setExtraTextStyle(
                                        quantityText.getText().toString(),
                                        prices.get(j), null));
                            }
                        } else if (hasPrice) {
                            quantityText.setText(setExtraTextStyle(
                                    quantityText.getText().toString(),
                                    prices.get(j), null));
                        } else if (hasRange) {
                            if (ranges.get(j).getMax() != -1) {
                                quantityText.setText(setExtraTextStyle(
                                        quantityText.getText().toString(), null,
                                        ranges.get(j)));
                            } else {
                                quantityText.setText(setExtraTextStyle(
                                        quantityText.getText().toString(), null,
                                        null));
                            }

                        }
                    }
                    if (componentList != null) {
                        // Inserted at the same index as the block so the lists stay aligned with
                        // layoutReply.
                        componentList.add(lastIndex, itemEditTextList);
                        priceList.add(lastIndex, prices);
                    }
                    String tempQuestionBody = temp.getContent();
                    String price = "";
                    buildBody(webViewSubBody, tempQuestionBody, price);
                    layoutReply.addView(layoutSub, lastIndex);

                    if (itemEditTextList.size() > 0) {
                        itemEditTextList.get(itemEditTextList.size() - 1).clearFocus();
                    }

                    inspectorData.add(lastIndex, new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            boolean isNull = false;
                            // Same completeness and range rules as the notice quantity forms,
                            // repainting this question's block.
                            if (!isOptional) {
                                layoutSub.setBackground(getActivity()
                                        .getResources().getDrawable(R.drawable.notice_detail_top_bg));
                                for (int k = 0; k < itemEditTextList.size(); k++) {
                                    String number = itemEditTextList.get(k)
                                            .getText().toString().trim();
                                    if (!isNoticeFreezed
                                            && TextUtils.isEmpty(number)) {
                                        layoutSub.setBackground(getActivity()
                                                .getResources()
                                                .getDrawable(R.drawable.notice_detail_top_alert_bg));
                                        isNull = true;
                                        break;
                                    }
                                }
                                if (isNull && ranges != null && !isNoticeFreezed) {
                                    for (int m = 0; m < itemEditTextList.size(); m++) {
                                        layoutReplyChild.getChildAt(m).setBackground(null);
                                    }
                                    return false;
                                } else if (!isNull && ranges != null && !isNoticeFreezed) {
                                    updateQuantityBackground(ranges, itemEditTextList, layoutReplyChild);
                                    return true;
                                }
                                return isNull == false || isNoticeFreezed;
                            } else {
                                if (ranges != null && ranges.size() > 0) {
                                    updateQuantityBackground(ranges, itemEditTextList, layoutReplyChild);
                                }
                                return true;
                            }
                        }
                    });
                    formData.add(lastIndex, new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            int[] counts = new int[itemEditTextList.size()];
                            for (int j = 0; j < counts.length; j++) {
                                int count;
                                try {
                                    count = Integer.parseInt(itemEditTextList
                                            .get(j).getText().toString());

                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    count = 0;
                                }
                                counts[j] = count;
                            }
                            NoticeReply noticeReply = new NoticeReply(
                                    counts);
                            // The qid marks this reply as a section answer in signNotice and lets
                            // handleNoticeReply match it.
                            noticeReply.setQid(temp.getId());
                            return noticeReply;
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            for (int i = 0; i < options.size(); i++) {
                                if (itemEditTextList.get(i) != null && noticeReply.getReplyIntegers() != null) {
                                    itemEditTextList.get(i)
                                            .setText(
                                                    ""
                                                            + noticeReply
                                                            .getReplyIntegers()[i]);
                                }
                            }
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            return temp.getId();
                        }
                    });
                    addAttachment(inflater, temp.getAttachments(), layoutReplyChild);
                    break;
                }
                // Free-text section question; text changes only refresh the sign button.
                case Feedback: {
                    final EditText replyText = (EditText) inflater.inflate(
                            R.layout.layout_notice_detail_reply_edittext, null);

                    replyText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            updateSignButton();
                        }
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    if (scrollView != null) {
                        replyText
                                .setOnTouchListener(new View.OnTouchListener() {
                                    public boolean onTouch(View v, MotionEvent event) {
                                        boolean disallowScroll = event.getAction() == MotionEvent.ACTION_UP ? false
                                                : true;
                                        ((ScrollView) scrollView).requestDisallowInterceptTouchEvent(disallowScroll);
                                        return false;
                                    }
                                });
                    }
                    // No priced inputs, so any price is charged flat by calculateAmount.
                    componentList.add(lastIndex, new ArrayList<View>());
                    priceList.add(lastIndex, prices);
                    final LinearLayout layoutReplyChild2 = layoutSub;
                    final boolean isOptionalInspect3 = isOptional;
                    final TextView replyTextView = (TextView) inflater.inflate(R.layout.layout_notice_detail_reply_textview, null);
                    layoutReplyChild.addView(isNoticeFreezed ? replyTextView : replyText);
                    layoutReply.addView(layoutSub, lastIndex);
                    inspectorData.add(lastIndex, new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // Blank text blocks signing only when the notice is editable and the
                            // question is required.
                            if (!isNoticeFreezed && !isOptionalInspect3
                                    && TextUtils.isEmpty(replyText.getText().toString().trim())) {
                                layoutReplyChild2.setBackground(getActivity()
                                        .getResources()
                                        .getDrawable(
                                                R.drawable.notice_detail_top_alert_bg));
                                return false;
                            } else {
                                if (!isOptionalInspect3) {
                                    layoutReplyChild2.setBackground(getActivity()
                                            .getResources()
                                            .getDrawable(
                                                    R.drawable.notice_detail_top_bg));
                                }
                                return true;
                            }
                        }
                    });
                    formData.add(lastIndex, new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            NoticeReply noticeReply = new NoticeReply(replyText.getText().toString());
                            noticeReply.setQid(temp.getId());
                            return noticeReply;
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            // Blank stored answers show "N/A".
                            String text = TextUtils.isEmpty(noticeReply.getReplyString()) ? "N/A" : noticeReply.getReplyString();
                            replyTextView.setText(text);
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            return temp.getId();
                        }
                    });
                    addAttachment(inflater, temp.getAttachments(), layoutReplyChild);
                    break;
                }
                // Single choice for a section question; button ids equal option indexes, and
                // choices do not open further sections.
                case Choice: {
                    ArrayList<RadioButton> checkListReply = new ArrayList<>();
                    final RadioGroup checkboxLayout = (RadioGroup) inflater.inflate(R.layout.layout_notice_detail_reply_radiogroup, null);

                    for (int j = 0; j < options.size(); j++) {
                        final RadioButton checkbox = (RadioButton) inflater.inflate(R.layout.layout_notice_detail_reply_radiobutton, null);
                        checkbox.setText(options.get(j));
                        checkbox.setId(j);
                        if (isNoticeFreezed) {
                            checkbox.setClickable(false);
                        }
                        checkListReply.add(checkbox);
                        if (validatePrices(prices) && !prices.get(j).equals("")) {
                            checkbox.setText(setExtraTextStyle(checkbox.getText().toString(), prices.get(j), null));
                        }
                        checkboxLayout.addView(checkbox);
                    }
                    if (componentList != null) {
                        componentList.add(lastIndex, checkListReply);
                        priceList.add(lastIndex, prices);
                    }
                    checkboxLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            updateSignButton();
                            calculateAmount();
                        }
                    });
                    int childCount = checkboxLayout.getChildCount();
                    layoutReplyChild.addView(checkboxLayout);
                    String tempQuestionBody = temp.getContent();
                    String price = "";
                    buildBody(webViewSubBody, tempQuestionBody, price);
                    layoutReply.addView(layoutSub, lastIndex);
                    inspectorData.add(lastIndex, new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            if (isOptional) {
                                return true;
                            } else {
                                layoutSub
                                        .setBackground(getActivity()
                                                .getResources()
                                                .getDrawable(
                                                        checkboxLayout
                                                                .getCheckedRadioButtonId() > -1 ? R.drawable.notice_detail_top_bg
                                                                : R.drawable.notice_detail_top_alert_bg));
                                return checkboxLayout
                                        .getCheckedRadioButtonId() > -1 ? true
                                        : false;

                            }
                        }
                    });
                    formData.add(lastIndex, new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            // No choice sends an empty reply that still carries the question id.
                            if (checkboxLayout.getCheckedRadioButtonId() == -1) {
                                NoticeReply noticeReply = new NoticeReply();
                                noticeReply.setQid(temp.getId());
                                return noticeReply;
                            }
                            NoticeReply noticeReply = new NoticeReply(new int[] { checkboxLayout.getCheckedRadioButtonId() });
                            noticeReply.setQid(temp.getId());
                            return noticeReply;
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            if (noticeReply.getReplyIntegers() == null || noticeReply.getReplyIntegers().length == 0) {
                                checkboxLayout.setClickable(false);
                                return;
                            }
                            ((RadioButton) checkboxLayout.getChildAt(noticeReply.getReplyIntegers()[0])).setChecked(true);
                            checkboxLayout.setClickable(false);
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            return temp.getId();
                        }
                    });
                    addAttachment(inflater, temp.getAttachments(), layoutReplyChild);
                    break;
                }
                // Multiple choice for a section question; toggles only refresh the sign button and
                // the total.
                case Choices: {
                    final boolean isOptionalSub3 = isOptional;
                    final ArrayList<CheckBox> checkListReply = new ArrayList<>();
                    final LinearLayout checkboxLayout = (LinearLayout) inflater
                            .inflate(
                                    R.layout.layout_notice_detail_reply_checkgroup,
                                    null);

                    for (int j = 0; j < options.size(); j++) {
                        final CheckBox checkbox = (CheckBox) inflater.inflate(
                                R.layout.layout_notice_detail_reply_checkbox,
                                null);
                        checkbox.setText(options.get(j));
                        checkListReply.add(checkbox);

                        if (validatePrices(prices)
                                && !prices.get(j).equals("")) {
                            checkbox.setText(setExtraTextStyle(checkbox
                                    .getText().toString(), prices.get(j), null));
                        }

                        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                updateSignButton();
                                calculateAmount();
                            }
                        });

                        if (isNoticeFreezed) {
                            checkbox.setClickable(false);
                        }
                        checkboxLayout.addView(checkbox);
                    }
                    if (componentList != null) {
                        componentList.add(lastIndex, checkListReply);
                        priceList.add(lastIndex, prices);
                    }
                    layoutReplyChild.addView(checkboxLayout);
                    String tempQuestionBody = temp.getContent();
                    String price = "";
                    buildBody(webViewSubBody, tempQuestionBody, price);
                    layoutReply.addView(layoutSub, lastIndex);
                    inspectorData.add(lastIndex,
                            new FormCompletionInspector() {
                                @Override
                                public boolean isFormCompleted() {
                                    if (isOptionalSub3) {
                                        return true;
                                    } else {
                                        boolean isCheck = false;
                                        for (int i = 0; i < checkboxLayout.getChildCount(); i++) {
                                            if (((CheckBox) checkboxLayout.getChildAt(i)).isChecked()) {
                                                isCheck = true;
                                                break;
                                            }
                                        }
                                        if (isCheck) {
                                            layoutSub.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg));
                                            return true;
                                        } else {
                                            layoutSub.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_alert_bg));
                                            return false;
                                        }
                                    }
                                }
                            });
                    formData.add(lastIndex, new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            int[] checked = new int[checkboxLayout.getChildCount()];
                            int count = 0;
                            for (int i = 0; i < checked.length; i++) {
                                CheckBox item = (CheckBox) checkboxLayout.getChildAt(i);
                                if (item.isChecked()) {
                                    checked[count] = i;
                                    count++;
                                }
                            }
                            // An empty selection sends an empty reply tagged with the question id.
                            int[] array = Arrays.copyOf(checked, count);
                            if (array == null || array.length == 0) {
                                NoticeReply noticeReply = new NoticeReply();
                                noticeReply.setQid(temp.getId());
                                return noticeReply;
                            }
                            NoticeReply noticeReply = new NoticeReply(array);
                            noticeReply.setQid(temp.getId());
                            return noticeReply;
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            if (noticeReply.getReplyIntegers() == null || noticeReply.getReplyIntegers().length == 0)
                                return;
                            for (int i = 0; i < options.size(); i++) {
                                CheckBox checkbox = (CheckBox) checkboxLayout.getChildAt(i);
                                for (int j = 0; j < noticeReply.getReplyIntegers().length; j++) {
                                    if (noticeReply.getReplyIntegers()[j] == i) {
                                        checkbox.setChecked(true);
                                        break;
                                    }
                                }
                            }
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            return temp.getId();
                        }
                    });
                    addAttachment(inflater, temp.getAttachments(), layoutReplyChild);
                    break;
                }
                // Image upload for a section question; the path is stored under the question id as
                // text.
                case Attachment: {
                    Button button = new Button(getActivity());
                    final ImageView iv = new ImageView(getActivity());
                    button.setText(R.string.label_choose_file);
                    componentList.add(lastIndex, new ArrayList<View>());
                    priceList.add(lastIndex, prices);
                    layoutReplyChild.addView(iv);
                    layoutReplyChild.addView(button);
                    final LinearLayout layoutReplyChild2 = layoutSub;
                    final boolean isOptionalInspect3 = isOptional;
                    inspectorData.add(lastIndex, new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // Frozen or optional questions always count as complete and show the
                            // normal background.
                            if (isOptionalInspect3 || isNoticeFreezed) {
                                layoutReplyChild2
                                        .setBackground(getActivity()
                                                .getResources()
                                                .getDrawable(
                                                        R.drawable.notice_detail_top_bg));
                                return true;
                            } else {
                                boolean isContain = mUploadImagePathMap
                                        .containsKey(String.valueOf(temp
                                                .getId()));
                                layoutReplyChild2
                                        .setBackground(isContain ? getActivity()
                                                .getResources()
                                                .getDrawable(
                                                        R.drawable.notice_detail_top_bg)
                                                : getActivity()
                                                        .getResources()
                                                        .getDrawable(
                                                                R.drawable.notice_detail_top_alert_bg));
                                return isContain;
                            }
                        }
                    });
                    formData.add(lastIndex, new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            NoticeReply noticeReply = new NoticeReply(
                                    new String[] { mUploadImagePathMap
                                            .get(String.valueOf(temp.getId())) });
                            noticeReply.setQid(temp.getId());
                            return noticeReply;
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            final String imgPath = noticeReply
                                    .getReplyStrings()[0];
                            if (!TextUtils.isEmpty(imgPath)) {
                                // http paths are stored replies, loaded with the session id; other
                                // paths come from the picker, are recorded for signing and
                                // re-check the sign button.
                                if (imgPath.startsWith("http")) {
                                    if (!TextUtils.isEmpty(mSid)) {
                                        String finalUrl = UhubFileUtils.addParameter(imgPath, new String[]{"sid"}, new String[]{mSid}, true);
                                        CommonUtils.loadImage(getActivity(), iv, finalUrl, layoutReplyForm.getWidth(), false, null);
                                    } else {
                                        ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalCallback<String>() {
                                            @Override
                                            public void onSuccess(String sid) {
                                                mSid = sid;
                                                String finalUrl = UhubFileUtils.addParameter(imgPath, new String[]{"sid"}, new String[]{sid}, true);
                                                CommonUtils.loadImage(getActivity(), iv, finalUrl, layoutReplyForm.getWidth(), false, null);
                                            }

                                            @Override
                                            public void onFailure(int errorCode, String errorMessage) {
                                                Log.d(TAG, "onFailure: getuHubSid");
                                            }
                                        });
                                    }
                                } else {
                                    CommonUtils.loadImage(getActivity(), iv, imgPath, layoutReplyForm.getWidth(), true, null);
                                    mUploadImagePathMap.put(String.valueOf(temp.getId()), imgPath);
                                    updateSignButton();
                                }
                            }
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            return temp.getId();
                        }
                    });
                    if (!isNoticeFreezed) {
                        button.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                if (Build.VERSION.SDK_INT < 19) {
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                } else {
                                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                                }
                                intent.setType("image/*");
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                // Lets onActivityResult route the picked image to this question's
                                // form.
                                selectUploadImagePathQuestionId = temp.getId();
                                startActivityForResult(intent, Constants.REQUEST_CODE_PICK_PHOTO);
                            }
                        });
                    } else {
                        button.setVisibility(View.GONE);
                    }
                    // Inserted after the lists were updated, at the same index.
                    layoutReply.addView(layoutSub, lastIndex);
                    break;
                }
                default:
                    break;
                }
                String price = "";
                // Loads the question body again, now with the price paragraph for Feedback and
                // Attachment questions. This load replaces the body set inside the case.
                if ((temp.getQtype().equals(SectionQuestion.SectionQuestionType.Feedback) || temp.getQtype().equals(SectionQuestion.SectionQuestionType.Attachment))
                        && prices != null && prices.size() > 0) {
                    price = setHtmlStyle(prices.get(0));
                }
                buildBody(webViewSubBody, temp.getContent(), price);
            }
            // Refreshed once after all questions are inserted, so new required questions can
            // disable the sign button at once.
            updateSignButton();
            calculateAmount();
        }
    }

    /**
     * Called after a read-only notice is signed, where the page stays open instead of finishing.
     */
    public interface NoticeDetailFragmentListener {
        public void onNoticeSigned(Notice notice);
    }

    /**
     * Registers for session events, then takes arguments from the saved state or, on first start,
     * the intent. A message item opens a one-notice list; otherwise the pool list for the mode
     * index is used, and the pager starts at the notice's position.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParentApp.getInstance().addListener(this);
        setContentView(R.layout.fragment_pager_detail);
        Bundle args = savedInstanceState != null ? savedInstanceState
                : getIntent().getExtras();

        Child child = args.getParcelable("key.child");
        if (child != null) {
            // The title and up button are set only when a child was passed.
            getActionBar().setTitle(child.getName());
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ArrayList<Notice> noticeList;
        int selectionIndex = 0;
        if (args.getBoolean("key.is.message.item", false)) {
            modeIndex = 0;
            Notice notice = args.getParcelable("key.notice");
            noticeList = new ArrayList<>();
            noticeList.add(notice);
        } else {
            Notice notice = args.getParcelable("key.notice");
            int modeTagIndex = args.getInt("key.mode.index");
            modeIndex = modeTagIndex;
            noticeList = ParentApp.getNoticePool(child).getList(
                    modeTagIndex);
            // indexOf returns -1 when the notice is not in the pool list; the pager then stays on
            // its first page.
            selectionIndex = noticeList.indexOf(notice);
        }

        adapter = new NoticeDetailFragmentAdapter(getFragmentManager(),
                noticeList, child);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        if (selectionIndex >= 0) {
            pager.setCurrentItem(selectionIndex);
        }
    }

    /**
     * Unregisters from session events and interrupts the shared download thread, clearing the
     * reference.
     */
    @Override
    protected void onDestroy() {
        ParentApp.getInstance().removeListener(this);
        if (downloadThread != null) {
            downloadThread.interrupt();
            downloadThread = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the currently shown notice, so a recreated activity reopens on that page; the
        // message-item flag is copied from the original intent.
        Notice notice = adapter.getNotice(pager.getCurrentItem());
        Child child = adapter.getChild();
        if (notice != null && child != null) {
            outState.putParcelable("key.notice",
                    adapter.getNotice(pager.getCurrentItem()));
            outState.putParcelable("key.child", adapter.getChild());
            outState.putInt("key.mode.index", modeIndex);
            outState.putBoolean("key.is.message.item", getIntent().getBooleanExtra("key.is.message.item", false));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up button just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        // A failed session renewal closes the screen with RESULT_CANCELED.
        if (!success) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onNoRelation(Child child) {
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        // Lets the app show its upgrade dialog over this screen.
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }
}
