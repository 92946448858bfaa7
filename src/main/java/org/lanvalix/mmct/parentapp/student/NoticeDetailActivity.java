/*
 * Shows a swipeable pager of school notices for one child. On each page it builds a reply form
 * from the notice's type, its sub-notices and any section questions that an answer unlocks.
 * NoticeDetailActivity reads the child, notice and mode index, takes the matching list from the
 * notice pool and hands it to NoticeDetailFragmentAdapter, which creates one NoticeDetailFragment
 * per notice. Each fragment grows and shrinks four lists together by position alongside the reply
 * boxes in layoutReply: formData reads and refills answers, inspectorData checks completeness, and
 * componentList with priceList feed calculateAmount. Replied notices are refilled from a cached or
 * fetched reply, and attachments open through a download thread.
 */
package org.lanvalix.mmct.parentapp.student;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.orhanobut.logger.Logger;
import com.pccw.hktedu.parentapp.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lanvalix.mmct.parentapp.ExtraCurriculumActivityDetailActivity;
import org.lanvalix.mmct.parentapp.MusicPlayerActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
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
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.teacher.BaseActivity;
import org.lanvalix.mmct.parentapp.ui.ExtraActivityView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.Constants;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.DownHandler;
import org.lanvalix.mmct.parentapp.utils.DownloadService;
import org.lanvalix.mmct.parentapp.utils.FileUtils;
import org.lanvalix.mmct.parentapp.utils.UhubFileUtils;

public class NoticeDetailActivity extends BaseActivity implements ParentApp.ParentAppListener {

    /**
     * Static, so the running download can be reached after the page that started it is gone and
     * interrupted from onDestroy. Each new non-audio attachment open replaces the reference with a
     * fresh thread.
     */
    private static Thread downloadThread;
    private ViewPager pager;
    /**
     * Selects which of the notice pool's lists backs the pager. onSaveInstanceState saves it again
     * so a recreated activity reads the same list.
     */
    private int modeIndex;
    private NoticeDetailFragmentAdapter adapter;

    @Override
    protected int setLayoutId() {
        // The layout must contain the pager view that onCreate looks up by id.
        return R.layout.fragment_pager_teacher_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the session, relation and upgrade callbacks
        // below reach this activity only while it exists.
        ParentApp.getInstance().addListener(this);

        // On a fresh start the intent extras carry the same three keys that onSaveInstanceState
        // writes, so a single read path serves both sources.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        // A notice that is not found in the pooled list makes indexOf below return -1, which
        // leaves the pager on its first page.
        Child child = savedInstanceState.getParcelable("key.child");
        Notice notice = savedInstanceState.getParcelable("key.notice");
        modeIndex = savedInstanceState.getInt("key.mode.index");

        // The pool is looked up with child before the child null check below. The adapter keeps
        // this same list reference, so page count and page order follow it.
        ArrayList<Notice> noticeList = ParentApp.getNoticePool(child).getList(modeIndex);

        if (child != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            tvActionBarTitle.setText(child.getName());
        }

        // Uses the platform FragmentManager because the pages are android.app.Fragment subclasses,
        // which is what the legacy FragmentPagerAdapter expects.
        adapter = new NoticeDetailFragmentAdapter(getFragmentManager(), noticeList, child);
        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // indexOf compares with Notice.equals. A result of -1 skips setCurrentItem and keeps the
        // default first page.
        int index = noticeList.indexOf(notice);

        if (index >= 0) {
            pager.setCurrentItem(index);
        }
    }

    @Override
    protected void onDestroy() {
        ParentApp.getInstance().removeListener(this);
        // interrupt only sets the thread's interrupt flag. Clearing the static reference lets a
        // later page start a new download thread.
        if (downloadThread != null) {
            downloadThread.interrupt();
            downloadThread = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // getNotice returns null for an empty list. In that case none of the three keys is
        // written, and onCreate then reads a null notice and child and a mode index of 0 from the
        // saved bundle.
        Notice notice = adapter.getNotice(pager.getCurrentItem());
        Child child = adapter.getChild();
        if (notice != null && child != null) {
            // Saves the notice of the current page rather than the one from the intent, so the
            // pager reopens on the page the user last viewed.
            outState.putParcelable("key.notice", adapter.getNotice(pager.getCurrentItem()));
            outState.putParcelable("key.child", adapter.getChild());
            outState.putInt("key.mode.index", modeIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes the activity, and the call still falls through to the superclass
        // handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        // Only a failed renewal acts. It reports RESULT_CANCELED to whoever started this activity
        // for a result before closing.
        if (!success) {
            setResult(RESULT_CANCELED);
            finish();  // No more login
        }
    }

    @Override
    public void onNoRelation(Child child) {
        // If the child does not belong to this parent anymore, this activity should be finished.
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        // Delegates to the app singleton, with this activity as the context for the upgrade
        // dialog.
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }

    /**
     * One page of the pager. onCreateView builds the header rows, the body web views and a form
     * specific to the notice type, then addSubNotice and addSectionQuestionView append or insert
     * more reply boxes. Each reply box contributes one NoticeReplyFormAdapter to formData, one
     * FormCompletionInspector to inspectorData and one entry each to componentList and priceList.
     * Any new box must be added to all four lists at the position of its view in layoutReply.
     */
    public static class NoticeDetailFragment extends Fragment {

        /**
         * Set only in newInstance. onSaveInstanceState stores child and notice but not this
         * listener.
         */
        private NoticeDetailFragmentListener listener;
        private Notice notice;

        private TableRow tableRowDeadline;
        private TableRow tableRowSignedTime;
        private TableRow tableRowPaymentDeadline;
        private TextView textViewTitle;
        private TextView textViewIssueDate;
        private TextView textViewDeadline;
        private TextView textViewSignedTime;
        private TextView textViewSignedTimeCaption;
        private TextView textViewPaymentDeadline;
        private WebView webViewIntroductoryBody;
        private WebView webViewBody;
        private LinearLayout layoutIntro;
        private LinearLayout layoutReply;
        private LinearLayout layoutMainNoticeAttachment;
        private ProgressBar loadingBar;
        /**
         * Set by a sub-notice attachment button just before it launches the image picker.
         * onActivityResult reads and clears it to decide whether the picked file belongs to that
         * sub-notice. The four subnotice fields below are captured at the same moment.
         */
        private AtomicBoolean isSubnotice = new AtomicBoolean(false);
        private SubNotice subnotice;
        LinearLayout subnoticeLayoutReplyChild;
        boolean subnoticeIsNoticeFreezed;
        LayoutInflater subnoticeInflater;
        View subnoticeView;
        /**
         * Question id of the section Attachment question whose picker is open. A value of 0 sends
         * the pick to the main notice or a sub-notice, and onActivityResult resets it to 0 after
         * filling the matching form.
         */
        private int selectUploadImagePathQuestionId;
        /**
         * Answer readers, one per reply box. Index 0 is the main notice; later entries are
         * sub-notices in order, or section questions inserted beside the box that owns them.
         */
        private ArrayList<NoticeReplyFormAdapter> formData;
        /**
         * Completeness checks kept at the same positions as formData. Several also repaint their
         * reply box with the alert or normal background as a side effect.
         */
        private ArrayList<FormCompletionInspector> inspectorData;
        private Child child;
        /**
         * Mirrors the visibility flag from setMenuVisibility, so the notice-removal dialog appears
         * only for the page being shown.
         */
        private boolean isOnTop;
        /**
         * Set when the reply fetch reports the error that leads to cleanUpNotice while this page
         * is off screen. setMenuVisibility shows the dialog once the page becomes visible.
         */
        private boolean shouldCleanUp;

        /**
         * Locale.US keeps digits and separators fixed whatever the device locale is. Every
         * timestamp formatted with this object arrives in seconds and is multiplied by 1000L
         * first.
         */
        private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd, HH:mm", Locale.US);

        private LinearLayout layoutReplyFormRoot;
        private LinearLayout layoutReplyForm;
        /**
         * Input views per reply box, which calculateAmount reads to find the current selection. An
         * empty list marks a box priced as one flat amount.
         */
        private ArrayList<ArrayList<? extends View>> componentList;
        /**
         * Price strings per reply box, at the same positions as componentList. An empty string
         * means the option has no price.
         */
        private ArrayList<List<String>> priceList;
        private TextView textViewPaymentAmount;
        private LinearLayout totalPriceLayout;

        public Notice getNotice() {
            return notice;
        }

        private double totalPrice;
        /**
         * Picked image paths. The key is "attach" for the main notice, the sub-notice id for
         * sub-notices and the question id for section questions. The attachment completeness
         * checks only test whether the key is present.
         */
        private HashMap<String, String> mUploadImagePathMap = new HashMap<>();
        /**
         * Cached result of getuHubSid, shared by body loading, image previews and attachment
         * opening. Once it is filled, later loads skip the portal call.
         */
        private String mSid = "";
        /**
         * Per-row range result keyed by the row view's hashCode: true for rows in range or not
         * checked, false for rows out of range. updateQuantityBackground creates it lazily.
         */
        private SparseBooleanArray rangeIndicator;

        /**
         * Fields are set directly instead of through fragment arguments. After the system
         * recreates the fragment, only child and notice come back, through onSaveInstanceState.
         */
        public static Fragment newInstance(Notice notice, Child child,
                NoticeDetailFragmentListener listener) {
            NoticeDetailFragment fragment = new NoticeDetailFragment();
            fragment.notice = notice;
            fragment.child = child;
            fragment.listener = listener;

            return fragment;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stores the two Parcelables that onCreateView needs to rebuild the page without the
            // adapter.
            outState.putParcelable("key.child", child);
            outState.putParcelable("key.notice", notice);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Restore the state when the fragment is recreated
            if (savedInstanceState != null) {
                child = savedInstanceState.getParcelable("key.child");
                notice =  savedInstanceState.getParcelable("key.notice");
            }
            // Logs the notice id and sequence, or {NULL} when no notice is available. In that case
            // the rest of this method builds no form.
            Logger.d("onCreateView="+((notice!=null)? (notice.getId() + "|" + notice.getSequence()) : "{NULL}"));

            // Inflated without a parent. The text fields' touch listeners later cast this root to
            // ScrollView, so the layout's root must stay a ScrollView.
            View view = inflater.inflate(R.layout.activity_notice_detail, null);

            tableRowDeadline = view.findViewById(R.id.tableRow_notice_detail_deadline);
            tableRowSignedTime = view.findViewById(R.id.tableRow_notice_detail_signed);
            tableRowPaymentDeadline  = view.findViewById(R.id.tableRow_notice_detail_payment_deadline);
            textViewTitle = view.findViewById(R.id.textView_notice_detail_title);
            textViewIssueDate = view.findViewById(R.id.textView_notice_detail_issue);
            textViewDeadline = view.findViewById(R.id.textView_notice_detail_deadline);
            textViewPaymentDeadline = view.findViewById(R.id.textView_notice_detail_payment_deadline);
            textViewSignedTime = view.findViewById(R.id.textView_notice_detail_signed);
            textViewSignedTimeCaption = view.findViewById(R.id.textView_notice_detail_signed_caption);
            layoutIntro = view.findViewById(R.id.linearLayout_notice_detail_upper);
            layoutReply = view.findViewById(R.id.linearLayout_notice_detail_lower);
            View noticeDetailSign = view.findViewById(R.id.button_notice_detail_sign);
            // The layout's sign button is hidden unconditionally, and nothing in this fragment
            // shows it again.
            noticeDetailSign.setVisibility(View.GONE);
            textViewPaymentAmount = view.findViewById(R.id.textview_payment_amount);
            totalPriceLayout = view.findViewById(R.id.linearLayout_total_price);
            layoutMainNoticeAttachment = view.findViewById(R.id.linearLayout_main_notice_attachment);
            // Shown while a previous reply is being loaded, and hidden when it arrives or the
            // fetch fails.
            loadingBar = view.findViewById(R.id.pb_retrypay);
            //initial component list
            componentList = new ArrayList<>();
            // Both price lists are recreated on every onCreateView, so a rebuilt page starts its
            // price bookkeeping from empty lists.
            priceList = new ArrayList<>();
            // With no notice the method returns the bare layout, with no form, title or dates
            // filled in.
            if (notice != null) {
                //Introductory Body of School Notice
                if (!notice.getIntroduction().isEmpty()) {
                    // Inflating with a parent attaches the layout to layoutIntro and returns
                    // layoutIntro itself, so the lookup below searches the whole intro area.
                    LinearLayout noticeInfoBox = (LinearLayout) inflater.inflate(R.layout.notice_introductory_box, layoutIntro);

                    //Introductory Body
                    webViewIntroductoryBody = noticeInfoBox.findViewById(R.id.webView_notice_introductory_body);
                    // setLoadWithOverviewMode zooms out so a wide page fits the view width, and
                    // TEXT_AUTOSIZING enlarges text that would then be too small to read.
                    webViewIntroductoryBody.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                    webViewIntroductoryBody.getSettings().setLoadWithOverviewMode(true);
                }

                // Attaches and returns the parent in the same way as the intro, so replyBox is
                // layoutReply. The inflated reply layout becomes the box for the main notice's
                // form.
                LinearLayout replyBox = (LinearLayout) inflater.inflate(R.layout.notice_detail_reply, layoutReply);
                //Main Body of School Notice
                webViewBody = replyBox.findViewById(R.id.webView_notice_detail_body);
                layoutReplyForm = replyBox.findViewById(R.id.linearLayout_notice_detail_reply);
                // The index of layoutReplyFormRoot inside layoutReply is the anchor after which
                // the main notice's section questions are inserted.
                layoutReplyFormRoot = replyBox.findViewById(R.id.ll_root_detail_reply);


                formData = new ArrayList<>();
                inspectorData = new ArrayList<>();
                // A replied or overdue notice is frozen. Every input built below is then made
                // unclickable or disabled, or is replaced by a read-only text view.
                final boolean isNoticeFreezed = notice.isReplied() || notice.getNoticeStatus().equals(Notice.NoticeStatus.Overdue);
                ArrayList<String> options = notice.getOptions();
                final ArrayList<String> priceValue = notice.getPrices();
                final ArrayList<NumRange> numRanges = notice.getNumRangeList();
                // Prices are optional. When they are present, the list is extended with empty
                // strings, which the later checks treat as unpriced options.
                if (validatePrices(priceValue) && options.size() > priceValue.size()) {
                    for (int i = 0; i < options.size() - priceValue.size(); i++)
                        priceValue.add("");
                }

                // Each branch below builds the main notice's inputs and adds the main entry to
                // componentList, priceList, inspectorData and formData. This keeps index 0 of each
                // list for the main notice.
                switch (notice.getNoticeType()) {
                case Choice: {
                    ArrayList<View> radioButtons = new ArrayList<>();

                    //Setup the group of choice (radio buttons) for selection
                    final RadioGroup radioGroup = (RadioGroup) inflater.inflate(R.layout.layout_notice_detail_reply_radiogroup, null);

                    //Add radio buttons to radio group
                    for (int i = 0; i < options.size(); i++) {
                        // Each button is inflated detached, then added to the group by hand.
                        RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.layout_notice_detail_reply_radiobutton, null);
                        radioButton.setText(options.get(i));
                        // The id is the option index. getCheckedRadioButtonId therefore returns
                        // the chosen index directly, or -1 when nothing is chosen, and buildFrom
                        // and fillWith rely on this.
                        radioButton.setId(i);
                        radioButtons.add(radioButton);

                        // User cannot modify the form in the end
                        if (isNoticeFreezed) {
                            radioButton.setClickable(false);
                        }

                        // Priced options get the price appended in grey. An empty price keeps the
                        // plain label.
                        if (validatePrices(priceValue) && !priceValue.get(i).equals("")) {
                            radioButton.setText(setExtraTextStyle(radioButton.getText().toString(), priceValue.get(i), null));
                        }
                        radioGroup.addView(radioButton);
                    }

                    // The button list and price list are paired for calculateAmount, which counts
                    // a radio component as the price of its single checked button.
                    componentList.add(radioButtons);
                    priceList.add(priceValue);

                    radioGroup
                            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    // Any change first removes the question boxes of every section
                                    // the notice lists. For example, switching from option 1 to
                                    // option 2 drops option 1's questions before option 2's are
                                    // added.
                                    if (notice.getSections() != null && notice.getSections().size() > 0) {
                                        for (int i = 0; i < notice.getSections().size(); i++) {
                                            String s = notice.getSections().get(i);
                                            // An empty entry means the option has no section. Ids
                                            // that fail to parse are logged and skipped, so the
                                            // remaining sections are still removed.
                                            if (TextUtils.isEmpty(s))
                                                continue;
                                            try {
                                                SectionData sectionData = findSection(Integer.parseInt(s));
                                                if (sectionData != null) {
                                                    removeSectionQuestionView(sectionData.getQuestion());
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // checkedId equals the option index because of setId above, so
                                    // it indexes the notice's sections list directly.
                                    if (hasSection(notice.getSections(), checkedId)) {
                                        //load section
                                        String sectionId = notice.getSections().get(checkedId);
                                        SectionData sectionData = findSection(Integer.valueOf(sectionId));
                                        if (sectionData != null) {
                                            // The anchor is looked up at change time because
                                            // earlier insertions or removals shift child
                                            // positions.
                                            int replyformIndex = layoutReply.indexOfChild(layoutReplyFormRoot);
                                            addSectionQuestionView(replyformIndex, sectionData,
                                                    inflater, isNoticeFreezed, view,
                                                    formData, inspectorData);
                                        }
                                    }
                                    // Recomputed after the form changes shape, so the total
                                    // includes any priced section questions just added and drops
                                    // those just removed.
                                    calculateAmount();
                                }
                            });

                    layoutReplyForm.addView(radioGroup);

                    // A choice is complete once any button is checked.
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            return radioGroup.getCheckedRadioButtonId() > -1;
                        }
                    });

                    // buildFrom sends the chosen index as a one-element array, which holds -1 when
                    // nothing is chosen.
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            return new NoticeReply(new int[]{radioGroup.getCheckedRadioButtonId()});
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
                            // A stored -1 means no choice was saved, so no button is checked. A
                            // valid index selects the child at that position, which is the option
                            // with that index.
                            if (formData.getReplyIntegers()[0] >= 0) {
                                ((RadioButton) radioGroup.getChildAt(formData.getReplyIntegers()[0])).setChecked(true);
                            }
                            // Makes the group itself unclickable. The buttons were already made
                            // unclickable at build time, since fillWith here runs only for
                            // replied, and so frozen, notices.
                            radioGroup.setClickable(false);
                        }

                        // Main-notice adapters return 0 for both ids. onActivityResult and the
                        // reply restore look at these ids to tell sub-notice and section entries
                        // apart from the main one.
                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }
                    });

                    break;
                }

                case Choices:
                    ArrayList<View> checkBoxes = new ArrayList<>();
                    // Check boxes share a plain LinearLayout, so a child's position equals its
                    // option index.
                    final LinearLayout checkGroupLayout = (LinearLayout) inflater.inflate(R.layout.layout_notice_detail_reply_checkgroup, null);
                    for (int i = 0; i < options.size(); i++) {
                        CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.layout_notice_detail_reply_checkbox, null);
                        checkBox.setText(options.get(i));
                        checkBoxes.add(checkBox);

                        if (validatePrices(priceValue) && !priceValue.get(i).equals(""))
                            checkBox.setText(setExtraTextStyle(checkBox.getText().toString(), priceValue.get(i), null));

                        // Final copy of the loop index for the listener, which needs the option's
                        // position in the sections list.
                        final int index = i;
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Unlike the radio case, only this option's own section is added
                                // or removed, because several boxes can be checked at once.
                                if (hasSection(notice.getSections(), index)) {
                                    String sectionId = notice.getSections().get(index);
                                    SectionData sectionData = findSection(Integer.valueOf(sectionId));
                                    if (isChecked) {
                                        int replyformIndex = layoutReply.indexOfChild(layoutReplyFormRoot);
                                        addSectionQuestionView(replyformIndex, sectionData,
                                                inflater, isNoticeFreezed, view,
                                                formData, inspectorData);
                                    } else {
                                        if (sectionData != null)
                                            removeSectionQuestionView(sectionData.getQuestion());
                                    }
                                }

                                calculateAmount();

                            }
                        });

                        // User cannot modify the form in the end
                        if (isNoticeFreezed) {
                            checkBox.setClickable(false);
                        }

                        checkGroupLayout.addView(checkBox);
                    }

                    componentList.add(checkBoxes);
                    priceList.add(priceValue);

                    layoutReplyForm.addView(checkGroupLayout);

                    // Complete when at least one box is checked. Unchecking every box makes the
                    // form incomplete again.
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            int count = checkGroupLayout.getChildCount();
                            for (int i = 0; i < count; i++) {
                                CheckBox checkedBox = (CheckBox) checkGroupLayout.getChildAt(i);
                                if (checkedBox.isChecked()) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    });

                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            // Collects checked positions into an array sized for every box, then
                            // trims it. For example, boxes 0 and 2 checked out of 4 give [0, 2].
                            int count = checkGroupLayout.getChildCount();
                            int[] realAns = new int[count];
                            int index = 0;
                            for (int i = 0; i < count; i++) {
                                CheckBox checkedBox = (CheckBox) checkGroupLayout.getChildAt(i);
                                if (checkedBox.isChecked()) {
                                    realAns[index++] = i;
                                }
                            }
                            return new NoticeReply(Arrays.copyOf(realAns, index));
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
                            // Each saved index checks the box at that position. Options absent
                            // from the reply stay unchecked.
                            for (int i = 0; i < options.size(); i++) {
                                CheckBox checkedBox = (CheckBox) checkGroupLayout.getChildAt(i);
                                for (int j = 0; j < formData.getReplyIntegers().length; j++) {
                                    if (formData.getReplyIntegers()[j] == i) {
                                        checkedBox.setChecked(true);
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
                            return 0;
                        }
                    });

                    break;
                case Comment:
                    // Free-text reply field. It is shown only while the notice can still be
                    // edited; otherwise the read-only textView below takes its place.
                    final EditText editText = (EditText) inflater.inflate(R.layout.layout_notice_detail_reply_edittext, null);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // A comment has one answer, so its section is always looked up at
                            // position 0. An unknown section id leaves sectionData null, and then
                            // nothing is added or removed.
                            if (hasSection(notice.getSections(), 0)) {
                                String sectionId = notice.getSections().get(0);
                                SectionData sectionData = findSection(Integer.valueOf(sectionId));
                                try {
                                    // Spaces are stripped before the length test, so a reply of
                                    // only spaces counts as empty and removes the section. Other
                                    // whitespace, such as line breaks, is not stripped.
                                    if (s.toString().replace(" ", "").length() == 0) {
                                        if (sectionData != null)
                                            removeSectionQuestionView(sectionData.getQuestion());
                                    } else {
                                        //load section
                                        if (sectionData != null) {
                                            // Typing more after the section is shown is harmless,
                                            // because addSectionQuestionView skips any question
                                            // whose box is already present.
                                            int replyformIndex = layoutReply.indexOfChild(layoutReplyFormRoot);
                                            addSectionQuestionView(replyformIndex, sectionData,
                                                    inflater, isNoticeFreezed, view,
                                                    formData, inspectorData);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any failure while changing the form falls back to removing
                                    // the section's question boxes.
                                    e.printStackTrace();
                                    if (sectionData != null)
                                        removeSectionQuestionView(sectionData.getQuestion());
                                }
                            }
                        }
                    });
                    // Keep the enclosing scroll view from stealing the touch while editing
                    editText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent motionEvent) {
                            ((ScrollView) view).requestDisallowInterceptTouchEvent(
                                    motionEvent.getAction() != MotionEvent.ACTION_UP);
                            // Returning false lets the EditText still handle the event, for cursor
                            // placement and focus.
                            return false;
                        }
                    });
                    // An empty view list marks the box as a flat-price component, so
                    // calculateAmount adds the first entry of priceValue whenever the list is
                    // non-empty.
                    componentList.add(new ArrayList<View>());
                    priceList.add(priceValue);

                    // Read-only counterpart of the edit field. fillWith puts the saved text in it,
                    // or N/A.
                    final TextView textView = (TextView) inflater.inflate(R.layout.layout_notice_detail_reply_textview, null);

                    // User cannot modify the form
                    layoutReplyForm.addView(!isNoticeFreezed ? editText : textView);

                    // The main comment is optional, so this check always passes.
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            return true;
                        }
                    });

                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            return new NoticeReply(editText.getText().toString());
                        }

                        @Override
                        public void fillWith(NoticeReply reply) {
                            // An empty stored reply displays N/A. The section is loaded only for a
                            // non-empty reply, which matches what the edit path does while the
                            // user types.
                            String s = TextUtils.isEmpty(reply.getReplyString())? "N/A": reply.getReplyString();
                            textView.setText(s);
                            if (hasSection(notice.getSections(), 0)) {
                                if (!"N/A".equals(s)) {
                                    String sectionId = notice.getSections().get(0);
                                    SectionData sectionData = findSection(Integer.valueOf(sectionId));
                                    int replyformIndex = layoutReply.indexOfChild(layoutReplyFormRoot);
                                    addSectionQuestionView(replyformIndex, sectionData,
                                            inflater, isNoticeFreezed, view,
                                            formData, inspectorData);
                                }
                            }
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }
                    });

                    break;
                case ItemQuantities:

                    // Holds the quantity fields in option order. buildFrom, fillWith and the range
                    // check all read this list.
                    ArrayList<EditText> itemEditTextList = new ArrayList<>();

                    for (int i = 0; i < options.size(); i++) {

                        LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.layout_notice_detail_reply_quantity, null);
                        final TextView itv = (TextView) itemLayout.findViewById(R.id.textView_notice_detail_reply_quantity_item);
                        final EditText itemEdit = (EditText) itemLayout.findViewById(R.id.editText_notice_detail_reply_quantity_item);
                        // Row container whose height is adjusted for long labels by the posted
                        // runnable below.
                        final LinearLayout subLayer = itemLayout.findViewById(R.id.ll_sub_layer);

                        // Makes the option name bold across its full length before any price or
                        // range suffix is added.
                        SpannableStringBuilder style = new SpannableStringBuilder(options.get(i));
                        style.setSpan(new StyleSpan(Typeface.BOLD), 0, options.get(i).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        itv.setText(style);

                        final int index = i;
                        itemEdit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Each quantity field controls the section at its own option
                                // index.
                                if (hasSection(notice.getSections(), index)) {
                                    String sectionId = notice.getSections().get(index);
                                    SectionData sectionData = findSection(Integer.valueOf(sectionId));
                                    try {
                                        // A zero quantity removes the section and any other number
                                        // adds it. Text that fails to parse, such as a field left
                                        // empty after deleting its digits, throws and also removes
                                        // the section.
                                        if (Integer.valueOf(s.toString()) == 0) {
                                            if (sectionData != null)
                                                removeSectionQuestionView(sectionData.getQuestion());
                                        } else {
                                            if (sectionData != null) {
                                                int replyformIndex = layoutReply.indexOfChild(layoutReplyFormRoot);
                                                addSectionQuestionView(replyformIndex, sectionData,
                                                        inflater, isNoticeFreezed, view,
                                                        formData, inspectorData);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (sectionData != null && sectionData.getQuestion() != null)
                                            removeSectionQuestionView(sectionData.getQuestion());
                                    }

                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Recomputes the total after every edit. calculateAmount skips
                                // empty fields.
                                calculateAmount();
                            }
                        });

                        // Posted so it runs after layout, when getLineCount reflects the real
                        // wrapping. A label of three or more lines switches the row's height to
                        // WRAP_CONTENT.
                        subLayer.post(new Runnable() {
                            @Override
                            public void run() {
                                if (itv.getLineCount() >= 3) {
                                    LayoutParams params =
                                            (LayoutParams) subLayer.getLayoutParams();
                                    // When the row has no LayoutParams, a full-width, vertically
                                    // centred default is created before its height is set.
                                    if (params == null) {
                                        params = new LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params.gravity = Gravity.CENTER_VERTICAL;
                                    }

                                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    subLayer.setLayoutParams(params);
                                }
                            }
                        });


                        // User cannot modify the form in the end
                        if (isNoticeFreezed) {
                            // The fields are disabled, not just made unclickable, so their text
                            // cannot be edited on a frozen notice.
                            itemEdit.setEnabled(false);
                        }
                        boolean hasPrice = false;
                        if (validatePrices(priceValue) && !priceValue.get(i).equals(""))
                            hasPrice = true;

                        // Any non-null range list counts here, even when this row's entry has no
                        // maximum.
                        boolean hasRange = false;
                        if (numRanges != null)
                            hasRange = true;

                        if (hasPrice && hasRange) {
                            // A maximum of -1 means no upper bound, so the range suffix is left
                            // out. A maximum of 10 adds the range text showing 10.
                            if (numRanges.get(i).getMax() != -1)
                                itv.setText(setExtraTextStyle(itv.getText().toString(), priceValue.get(i), numRanges.get(i)));
                            else
                                itv.setText(setExtraTextStyle(itv.getText().toString(), priceValue.get(i), null));
                        } else if (hasPrice) {
                            itv.setText(setExtraTextStyle(itv.getText().toString(), priceValue.get(i), null));
                        } else if (hasRange) {
                            if (numRanges.get(i).getMax() != -1)
                                itv.setText(setExtraTextStyle(itv.getText().toString(), null, numRanges.get(i)));
                            else
                                itv.setText(setExtraTextStyle(itv.getText().toString(), null, null));
                        }

                        itemEditTextList.add(itemEdit);
                        layoutReplyForm.addView(itemLayout);
                    }

                    componentList.add(itemEditTextList);
                    priceList.add(priceValue);

                    if (itemEditTextList.size() > 0)
                        itemEditTextList.get(itemEditTextList.size()-1).clearFocus();

                    // Main item quantities never block submission. When ranges exist and the form
                    // can be edited, the check repaints rows whose value is out of range.
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            if (numRanges != null && !isNoticeFreezed) {
                                updateQuantityBackground(numRanges, itemEditTextList, layoutReplyForm);
                            }
                            return true;
                        }
                    });

                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            // Empty or non-numeric fields become 0. For example, fields "2", ""
                            // and "5" give [2, 0, 5].
                            int count = itemEditTextList.size();
                            int[] itemQuantities = new int[count];
                            for (int i = 0; i < count; i++) {
                                EditText editText = itemEditTextList.get(i);
                                int quant = 0;
                                try {
                                    quant = Integer.parseInt(editText.getText().toString());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                itemQuantities[i] = quant;
                            }
                            return new NoticeReply(itemQuantities);
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
                            // Writes each saved quantity into its field in option order. The reply
                            // must carry one integer per option.
                            for (int i = 0; i < options.size(); i++) {
                                itemEditTextList.get(i).setText("" + formData.getReplyIntegers()[i]);
                            }
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }
                    });

                    break;

                case ECAEnrollment:
                    // Created in code and invisible at first. The WebViewClient set further down
                    // shows it when the notice body finishes loading.
                    final ExtraActivityView extraActivityView = new ExtraActivityView(getActivity());

                    extraActivityView.setVisibility(View.INVISIBLE);
                    if (notice.getECA_activities().size() > 0) {
                        for (int i = 0; i < notice.getECA_activities().size(); i++) {
                            ExtraCurriculumActivity eca = notice.getECA_activities().get(i);
                            // Apply flags are reset before the activities are added, so the view
                            // starts with nothing applied. Saved choices come back through
                            // fillWith.
                            eca.setApply(false);
                            extraActivityView.addSelectionItem(eca);
                        }
                    }
                    extraActivityView.setExt(notice.getECAext(), notice.isReplied());
                    extraActivityView.setOnItemChanged(new ExtraActivityView.OnChangeListener() {
                        @Override
                        public void onFavoriteCheckedChanged() {

                        }

                        @Override
                        public void onItemClick(View v, ExtraCurriculumActivity activity) {

                            // Opens the activity detail for a result. onActivityResult, under
                            // REQUEST_CODE_EXTRA_ACTIVITY_DETAIL, applies the returned favorite or
                            // apply change to this view.
                            Intent intent = new Intent(getActivity(), ExtraCurriculumActivityDetailActivity.class);
                            intent.putExtra("key.extra.activity", activity);
                            intent.putExtra("key.child", child);
                            intent.putExtra("key.notice", notice);

                            // The favorite state is sent only when the clicked row has a favorite
                            // checkbox.
                            CheckBox favorite = v.findViewById(R.id.cb_activity_favorite);
                            if (favorite != null)
                                intent.putExtra("key.extra.activity.favority", favorite.isChecked());
                            startActivityForResult(intent, Constants.REQUEST_CODE_EXTRA_ACTIVITY_DETAIL);
                        }
                    });

                    // User cannot modify the form in the end
                    if (isNoticeFreezed) {
                        extraActivityView.setDisable();
                    }

                    // Stored as a one-view component. calculateAmount matches no price type for it
                    // and adds nothing, and onActivityResult reads it back from componentList
                    // position 0.
                    ArrayList<View> extraActivityViews = new ArrayList<>();
                    extraActivityViews.add(extraActivityView);
                    componentList.add(extraActivityViews);
                    priceList.add(priceValue);

                    layoutReplyForm.addView(extraActivityView);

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
                            // A rejection sends an empty ECAReply array; otherwise the activities
                            // applied in the view are sent.
                            if (extraActivityView.isRejectChecked()) {
                                noticeReply.setReplyObjects(new ECAReply[0]);   // Empty
                            } else {
                                noticeReply.setReplyObjects(extraActivityView.getApply());
                            }
                            return noticeReply;
                        }

                        @Override
                        public void fillWith(NoticeReply noticeReply) {
                            Object[] reply = noticeReply.getReplyObjects();
                            // A missing or empty reply is read back as a rejection, the
                            // counterpart of the empty array that buildFrom sends.
                            if (reply == null || reply.length == 0) {
                                extraActivityView.setRejectChecked(true);
                                return;
                            }
                            for (int i = 0; i < reply.length; i++) {
                                // Entries that are not ECAReply are ignored. Each ECAReply
                                // restores the priority of its activity.
                                if (reply[i] instanceof ECAReply) {
                                    extraActivityView.fillData(
                                            ((ECAReply) reply[i]).getActivityid(),
                                            ((ECAReply) reply[i]).getPriority());
                                }
                            }
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }
                    });

                    // This client reveals the enrollment view once the body page loads. buildBody
                    // runs only after the switch, so the client is in place before loading starts.
                    webViewBody.setWebViewClient(new WebViewClient(){
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            extraActivityView.setVisibility(View.VISIBLE);
                        }
                    });

                    break;
                case ECAAck:
                    // Acknowledgement form built the same way as the Choice case, as one radio
                    // group whose button ids are option indexes.
                    ArrayList<View> senderViews = new ArrayList<>();

                    //Setup the group of choice (radio buttons) for senderViews
                    final RadioGroup ackRadioGroup = (RadioGroup) inflater.inflate(R.layout.layout_notice_detail_reply_radiogroup, null);

                    //Add radio buttons to radio group
                    for (int i = 0; i < options.size(); i++) {
                        RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.layout_notice_detail_reply_radiobutton, null);
                        radioButton.setText(options.get(i));
                        radioButton.setId(i);
                        senderViews.add(radioButton);

                        // User cannot modify the form in the end
                        if (isNoticeFreezed) {
                            radioButton.setClickable(false);
                        }

                        if (validatePrices(priceValue) && !priceValue.get(i).equals(""))
                            radioButton.setText(setExtraTextStyle(radioButton.getText().toString(), priceValue.get(i), null));
                        ackRadioGroup.addView(radioButton);
                    }

                    componentList.add(senderViews);
                    priceList.add(priceValue);

                    ackRadioGroup
                            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    // Same section swap as the Choice case: every listed section
                                    // is removed, then the section of the checked option is added.
                                    if (notice.getSections() != null && notice.getSections().size() > 0) {
                                        for (int i = 0; i < notice.getSections().size(); i++) {
                                            String s = notice.getSections().get(i);
                                            if (TextUtils.isEmpty(s))
                                                continue;
                                            try {
                                                SectionData sectionData = findSection(Integer.parseInt(s));
                                                if (sectionData != null) {
                                                    removeSectionQuestionView(sectionData.getQuestion());
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (hasSection(notice.getSections(), checkedId)) {
                                        //load section
                                        String sectionId = notice.getSections().get(checkedId);
                                        SectionData sectionData = findSection(Integer.valueOf(sectionId));
                                        if (sectionData != null) {
                                            int replyformIndex = layoutReply.indexOfChild(layoutReplyFormRoot);
                                            addSectionQuestionView(replyformIndex, sectionData,
                                                    inflater, isNoticeFreezed, view,
                                                    formData, inspectorData);
                                        }
                                    }
                                    calculateAmount();
                                }
                            });

                    layoutReplyForm.addView(ackRadioGroup);

                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            return ackRadioGroup.getCheckedRadioButtonId() > -1;
                        }
                    });

                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            return new NoticeReply(new int[]{ackRadioGroup.getCheckedRadioButtonId()});
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
                            if (formData.getReplyIntegers()[0] >= 0) {
                                ((RadioButton) ackRadioGroup.getChildAt(formData.getReplyIntegers()[0])).setChecked(true);
                            }
                            ackRadioGroup.setClickable(false);
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }
                    });

                    break;
                case ReadOnly:

                    // Only read-only notices that are neither auto-signed nor replied get the sign checkbox
                    if ((!notice.isAutoSignReadOnly() && !notice.isReplied())) {
                        // buildFrom below returns an empty reply whether or not this box is
                        // ticked.
                        CheckBox noticeSign = (CheckBox) inflater.inflate(R.layout.layout_notice_detail_auto_reply_checkbox, null);
                        layoutReplyForm.addView(noticeSign);
                    }

                    // ReadOnly main notices are flat-price components, so calculateAmount adds
                    // their first price when one is set.
                    componentList.add(new ArrayList<View>());
                    priceList.add(priceValue);

                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            return true;
                        }
                    });

                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            return new NoticeReply();  // Empty
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }
                    });

                    break;
                case Attachment:

                    // The preview image and picker button are created in code and added to the
                    // main form. fillWith fills the image after a pick or from a saved reply.
                    final Button chooseFileBtn = new Button(getActivity());
                    final ImageView imageView = new ImageView(getActivity());

                    chooseFileBtn.setText(R.string.label_choose_file);
                    componentList.add(new ArrayList<View>());
                    priceList.add(priceValue);
                    layoutReplyForm.addView(imageView);
                    layoutReplyForm.addView(chooseFileBtn);

                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // Complete only once a path is stored under "attach". fillWith stores
                            // one only for local paths, so a saved remote path is displayed but
                            // does not set the key.
                            return mUploadImagePathMap.containsKey("attach");
                        }
                    });

                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            return new NoticeReply(new String[]{mUploadImagePathMap.get("attach")});
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
                            // A local path comes from the picker and is recorded for submission. A
                            // path starting with http is a saved upload, shown with the sid
                            // parameter added; mSid is fetched first when it is empty.
                            String path = formData.getReplyStrings()[0];
                            if (!TextUtils.isEmpty(path)) {
                                if (!path.startsWith("http")) {
                                    CommonUtils.loadImage(getActivity(), imageView, path, layoutReplyForm.getWidth(), true, null);
                                    mUploadImagePathMap.put("attach", path);
                                } else {
                                    if (!TextUtils.isEmpty(mSid)) {
                                        String url = UhubFileUtils.addParameter(path, new String[]{"sid"}, new String[]{mSid}, true);
                                        CommonUtils.loadImage(getActivity(), imageView, url, layoutReplyForm.getWidth(), false, null);
                                    } else {
                                        // On success mSid is cached for later loads. On failure
                                        // the preview stays empty.
                                        ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalAdapter.PortalCallback<String>() {
                                            @Override
                                            public void onSuccess(String result) {
                                                mSid = result;
                                                String url = UhubFileUtils.addParameter(path, new String[]{"sid"}, new String[]{mSid}, true);
                                                CommonUtils.loadImage(getActivity(), imageView, url, layoutReplyForm.getWidth(), false, null);
                                            }

                                            @Override
                                            public void onFailure(int errorCode, String msg) {
                                            }
                                        });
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
                            return 0;
                        }
                    });

                    if (!isNoticeFreezed) {
                        chooseFileBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                // ACTION_OPEN_DOCUMENT exists only from API 19, so older devices
                                // fall back to ACTION_GET_CONTENT. Both ask for openable images.
                                if (Build.VERSION.SDK_INT < 19) {
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                } else {
                                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                                }
                                intent.setType("image/*");
                                intent.addCategory(Intent.CATEGORY_OPENABLE);

                                // Started from the fragment so the result arrives in this
                                // fragment's onActivityResult. There, a
                                // selectUploadImagePathQuestionId of 0 and a false isSubnotice
                                // route it to formData index 0.
                                startActivityForResult(intent, Constants.REQUEST_CODE_PICK_PHOTO);
                            }
                        });
                    } else {
                        // A frozen attachment has no picker and shows its section questions at
                        // once. view is null here, so Feedback questions built this way get no
                        // touch listener.
                        chooseFileBtn.setVisibility(View.GONE);
                        if (hasSection(notice.getSections(), 0)) {
                            String sectionId = notice.getSections().get(0);
                            SectionData sectionData = findSection(Integer.valueOf(sectionId));
                            int replyformIndex = layoutReply.indexOfChild(layoutReplyFormRoot);
                            addSectionQuestionView(replyformIndex, sectionData,
                                    getActivity().getLayoutInflater(), isNoticeFreezed, null,
                                    formData, inspectorData);
                        }
                    }

                    break;
                }//switch

                //add layout
                addAttachment(inflater, notice.getAttachments(), layoutMainNoticeAttachment);
                // addSubNotice recomputes the total itself at its end, so only the path without
                // sub-notices needs this call.
                if (notice.getSubNotices() != null) {
                    addSubNotice(notice.getSubNotices(), inflater, isNoticeFreezed, view, formData, inspectorData);
                } else {
                    calculateAmount();
                }

                // Comment, read-only and attachment notices show their price below the body
                String noticeHtmlStyle = "";
                // Only these three types price the notice as a whole, so their first price is
                // shown under the body. Choice and quantity types price each option instead.
                if ((notice.getNoticeType().equals(Notice.NoticeType.Comment) ||
                        notice.getNoticeType().equals(Notice.NoticeType.ReadOnly) ||
                        notice.getNoticeType().equals(Notice.NoticeType.Attachment)) &&
                                priceValue != null &&
                                priceValue.size() > 0) {
                    noticeHtmlStyle = setHtmlStyle(priceValue.get(0));
                }

                // webViewIntroductoryBody exists only when the introduction is non-empty, so the
                // intro body is loaded only in this branch.
                if (!notice.getIntroduction().isEmpty()) {
                    buildBody(webViewIntroductoryBody, notice.getIntroduction(), "");
                    buildBody(webViewBody, notice.getBody(), noticeHtmlStyle);
                } else {
                    buildBody(webViewBody, notice.getBody(), noticeHtmlStyle);
                }

                textViewTitle.setText(notice.getTitle());
                // Issue time is in seconds. Multiplying by 1000L produces a long millisecond value
                // for Date.
                textViewIssueDate.setText(dateFormat.format(new Date(notice.getIssueStart() * 1000L)));

                // Add the deadline row only when a deadline has been defined
                if (notice.getDeadline() > 0) {
                    tableRowDeadline.setVisibility(View.VISIBLE);
                    textViewDeadline.setText(dateFormat.format(new Date(notice.getDeadline() * 1000L)));
                }

                // Add the payment deadline row only when a payment deadline has been defined
                if (notice.getPaymentDeadline() > 0) {
                    tableRowPaymentDeadline.setVisibility(View.VISIBLE);
                    textViewPaymentDeadline.setText(dateFormat.format(new Date(
                            notice.getPaymentDeadline() * 1000L)));
                }

                // Add the signed time row only for signed notices
                if (notice.isReplied() && formData != null) {
                    // The signed row and the loading bar are shown first. The loading bar is
                    // hidden again once the reply is applied or the fetch fails.
                    tableRowSignedTime.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);

                    // For signed readonly main notice with only readonly subnotices, display "Read:"
                    textViewSignedTimeCaption.setText(
                            notice.getNoticeType().equals(Notice.NoticeType.ReadOnly)
                            && isAllReadOnlyNotice(notice.getSubNotices())
                                    ? R.string.label_notice_detail_read : R.string.label_notice_detail_signed);

                    // A reply cached on the notice is used directly; otherwise it is fetched from
                    // the portal for this child.
                    NoticeReply reply = notice.getNoticeReply();
                    if (reply != null) {    // Construct from cache
                        // Cached replies are applied by position: index 0 gets the main reply, and
                        // indexes 1 to n get the sub-notice replies in list order.
                        formData.get(0).fillWith(reply);
                        //fill sub notice reply data
                        if (reply.getSubNoticesReply() != null && reply.getSubNoticesReply().size() > 0) {
                            int subNoticeLength = reply.getSubNoticesReply().size();
                            for (int i=1; i<=subNoticeLength; i++) {
                                formData.get(i).fillWith(reply.getSubNoticesReply().get(i - 1));
                            }
                        }

                        textViewSignedTime.setText(dateFormat.format(new Date(reply.getTime() * 1000L)));
                        loadingBar.setVisibility(View.GONE);
                    } else {    // Construct from network
                        if (child != null) {
                            ParentApp.getPortalAdapter().getNoticeReply(child.getUserId(), notice.getId(), new PortalAdapter.PortalCallback<NoticeReply>() {
                                @Override
                                public void onFailure(int errorCode, String msg) {
                                    loadingBar.setVisibility(View.GONE);
                                    // -2 and -1 select the no-response and network alerts. The
                                    // next code triggers the notice-removal dialog, and any other
                                    // code gets the general alert with the server message.
                                    if (errorCode == -2) {
                                        ParentApp.showAlert(getActivity(), R.string.alert_get_notice_reply_server_no_response, false);
                                    } else if (errorCode == -1) {
                                        ParentApp.showAlert(getActivity(), R.string.alert_network_error, false);
                                    } else if (errorCode == 5308418) {
                                        // Showing the dialog now on a hidden neighbouring page
                                        // would prompt about a page the user is not viewing, so
                                        // shouldCleanUp defers it.
                                        if (isOnTop) {      // Only pop-up when user can see the UI
                                            cleanUpNotice();
                                        } else {    // Postpone it by setting a flag
                                            shouldCleanUp = true;
                                        }
                                    } else {
                                        ParentApp.showGeneralAlert(getActivity(), errorCode, msg, false);
                                    }
                                }

                                @Override
                                public void onSuccess(NoticeReply reply) {
                                    // Unlike the cache path, the network path matches by kind.
                                    // Entries with question id 0 take the sub-notice replies in
                                    // order, then section entries take the section reply whose qid
                                    // equals their question id.
                                    formData.get(0).fillWith(reply);
                                    int formIndex;
                                    int subFormIndex = 0;
                                    // The counter advances only when a sub-notice reply is
                                    // applied. For example, with formData [main, sub A, question
                                    // 7, sub B], sub A gets reply 0, sub B gets reply 1 and
                                    // question 7 is skipped.
                                    for (formIndex = 1; formIndex < formData.size(); formIndex++) {
                                        NoticeReplyFormAdapter dataHolder = formData.get(formIndex);
                                        if (dataHolder.getQuestionId() == 0) {
                                            List<NoticeReply> subReplies = reply.getSubNoticesReply();
                                            if (subReplies != null && subReplies.size() > 0) {
                                                dataHolder.fillWith(subReplies.get(subFormIndex++));
                                            }
                                        }
                                    }

                                    for (formIndex = 1; formIndex < formData.size(); formIndex++) {
                                        NoticeReplyFormAdapter dataHolder = formData.get(formIndex);
                                        int questionId = dataHolder.getQuestionId();
                                        if (questionId != 0) {
                                            List<NoticeReply> sectionReply = reply.getSectionReply();
                                            if (sectionReply != null && sectionReply.size() > 0) {
                                                // Scans every section reply, so if several replies
                                                // share a qid, the last one wins.
                                                for (int i = 0; i < sectionReply.size(); i++) {
                                                    if (sectionReply.get(i).getQid() == questionId)
                                                        dataHolder.fillWith(sectionReply.get(i));
                                                }
                                            }
                                        }
                                    }
                                    textViewSignedTime.setText(dateFormat.format(new Date(reply.getTime()*1000L)));
                                    loadingBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            }// if(notice!=null)

            return view;
        }

        @Override
        public void setMenuVisibility(boolean menuVisible) {
            // FragmentPagerAdapter calls this with true for the page it makes primary and false
            // for the others, so the value also serves as an on-screen flag.
            super.setMenuVisibility(menuVisible);

            isOnTop = menuVisible;
            if (menuVisible) {
                // Posting defers the pending dialog until the pager finishes its current page
                // change.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldCleanUp) {    // Check is this activity is waiting for clean up
                            cleanUpNotice();
                        }
                    }
                });
            }
        }

        /**
         * Row i of the item list is matched to child i of the layout passed in. The form must
         * therefore contain only the quantity rows, in order, for the highlight to land on the
         * right row.
         */
        private void updateQuantityBackground(List<NumRange> numRanges, List<EditText> itemEditTexts, LinearLayout layoutReplyForm) {
            if (rangeIndicator == null)
                rangeIndicator = new SparseBooleanArray();

            for (int i = 0; i < itemEditTexts.size(); i++) {
                String value = itemEditTexts.get(i).getText().toString().trim();
                NumRange range = numRanges.get(i);
                View rootView = layoutReplyForm.getChildAt(i);
                // Each call first clears the highlight, so a corrected value loses its alert
                // background on the next check.
                rootView.setBackground(null);
                // Rows without a range, with an unbounded maximum of -1, or still empty are
                // recorded as in range.
                if (range == null || range.getMax() == -1 || TextUtils.isEmpty(value)) {
                    rangeIndicator.put(rootView.hashCode(), true);
                    continue;
                }
                int min = range.getMin();
                int max = range.getMax();
                int intValue = Integer.parseInt(value);

                // Bounds are inclusive. With min 1 and max 5, values 1 through 5 pass, while 0 or
                // 6 get the alert background.
                if (intValue < min || intValue > max) {
                    rootView.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_item_alert_bg));
                    rangeIndicator.put(rootView.hashCode(), false);
                } else {
                    rangeIndicator.put(rootView.hashCode(), true);
                }
            }
        }

        private void calculateAmount() {
            // Returns without change until onCreateView has created componentList and a notice is
            // present.
            if (componentList == null || notice == null)
                return;
            totalPrice = 0;

            // The total row is shown before summing and hidden again below when nothing is
            // payable, so choosing a priced option brings the row back.
            if (totalPriceLayout.getVisibility() == View.GONE)
                totalPriceLayout.setVisibility(View.VISIBLE);

            int count = componentList.size();
            // Totals are summed only while the two lists have the same length. A mismatch leaves
            // totalPrice at 0, which hides the row.
            if (count == priceList.size()) {
                // Sum up the entire fee of this notice
                for (int i = 0; i < count; i++) {
                    List<String> prices = priceList.get(i);
                    if (prices == null || prices.size() == 0)
                        continue;

                    // Type codes for getSingleComponentAmount: 4 is a flat price, 1 is quantity
                    // fields, 2 is radio buttons, 3 is check boxes. 0 is anything else, such as
                    // the enrollment view, and adds nothing.
                    int componentType = 0;
                    if (componentList.get(i).size() == 0) { // No input views: fixed price
                        componentType = 4;
                    } else if (componentList.get(i).get(0) instanceof EditText) {
                        componentType = 1;
                    } else if (componentList.get(i).get(0) instanceof RadioButton) {
                        componentType = 2;
                    } else if (componentList.get(i).get(0) instanceof CheckBox) {
                        componentType = 3;
                    }
                    // Example: a radio option priced 20, plus quantity fields priced 3 and 2 with
                    // quantities 4 and 1, gives 20 + 12 + 2 = 34.
                    totalPrice += getSingleComponentAmount(componentType, componentList.get(i), prices);
                }
            }

            // Hide total amount only if the notice itself is not payable
            if (totalPrice == 0 ||
                    notice.isReplied() &&
                            notice.getNoticeReply() != null &&
                            notice.getNoticeReply().getAmount() == 0) {
                // Because && binds tighter than ||, the row hides when the total is 0, or when the
                // notice is replied and its cached reply records an amount of 0.
                totalPriceLayout.setVisibility(View.GONE);
            }

            // The text is updated even while the row is hidden, so the row shows the current
            // amount as soon as it reappears.
            textViewPaymentAmount.setText(
                    getString(R.string.label_notice_detail_hkd, CommonUtils.digitsFormat(totalPrice)));
        }

        /**
         * Returns the amount for one component. Any price or quantity that fails to parse makes
         * the whole component count as 0 instead of failing the total.
         */
        private double getSingleComponentAmount(int type, ArrayList<? extends View> views, List<String> prices) {
            double unitPrice = 0;
            try {
                if (type == 4) {
                    // A flat price uses only the first entry. An empty string fails to parse and
                    // yields 0 through the catch below.
                    unitPrice = Double.parseDouble(prices.get(0));
                    return unitPrice;
                } else {
                    for (int i = 0; i < views.size(); i++) {
                        switch (type) {
                        case 1:

                            // Each row adds its quantity times its unit price, and empty fields
                            // and unpriced rows add nothing. For example, price 2.5 with quantity
                            // 4 adds 10.
                            EditText editText = (EditText) views.get(i);
                            if (!TextUtils.isEmpty(editText.getText())) {
                                if(!prices.get(i).equals(""))
                                    unitPrice += Double.parseDouble(prices.get(i)) * Integer.parseInt(editText.getText().toString());
                            }
                            break;
                        case 2:
                            // Only one button in a group is checked, so assignment rather than +=
                            // gives that button's price. An unpriced choice gives 0.
                            if (((RadioButton) views.get(i)).isChecked()) {
                                if(prices.get(i).equals(""))
                                    unitPrice = 0;
                                else
                                    unitPrice = Double.parseDouble(prices.get(i));
                            }
                            break;
                        case 3:

                            // Checked boxes add their prices. For example, prices 5, empty and 7
                            // with boxes 0 and 2 checked give 12.
                            if (((CheckBox) views.get(i)).isChecked()) {
                                if(!prices.get(i).equals(""))
                                    unitPrice += Double.parseDouble(prices.get(i));
                            }
                            break;
                        }
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }

            return unitPrice;
        }

        //Set additional text for quantity, price, range
        private SpannableStringBuilder setExtraTextStyle(String itemName, String itemPrice, NumRange numRange) {
            // Builds the name followed by optional price and range suffixes. A null argument
            // leaves the matching suffix out.
            String extraText = "";

            if (itemPrice != null) {
                extraText = String.format(getString(R.string.notice_reply_price_temp),itemPrice);
            }
            if (numRange != null) {
                // Only the range maximum is shown, formatted into the range template.
                extraText += String.format(getString(R.string.label_item_range), String.valueOf(numRange.getMax()));
            }

            SpannableStringBuilder itemNameStyle = new SpannableStringBuilder(itemName + extraText);
            ForegroundColorSpan priceStyle = new ForegroundColorSpan(Color.GRAY);
            StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
            AbsoluteSizeSpan absoluteSizeStyle = new AbsoluteSizeSpan(CommonUtils.dp2px(getActivity(), 15));
            // The suffix, from the end of the name to the end of the text, is grey and sized 15dp,
            // and the name itself is bold. With no suffix, the grey and size spans cover an empty
            // range.
            itemNameStyle.setSpan(priceStyle, itemName.length(), itemNameStyle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemNameStyle.setSpan(boldStyle, 0, itemName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemNameStyle.setSpan(absoluteSizeStyle, itemName.length(), itemNameStyle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return itemNameStyle;
        }

        //Set price style in html
        private String setHtmlStyle(String content) {

            // Uses the same price template as setExtraTextStyle, so body prices read like option
            // prices.
            String priceTemp = String.format(getActivity().getString(R.string.notice_reply_price_temp), content);

            // Grey paragraph that buildBody appends after the body HTML.
            return "<p style=\"color:#888888\">" + priceTemp + "</p>";
        }


        private void buildBody(WebView webView, String html, String priceStyle){
            // Bodies with media need JavaScript and the session id for embedded resources
            if (html.contains("<img")
                    || html.contains("<iframe")
                    || html.contains("<video")) {
                // Media is detected by a plain case-sensitive substring test on the raw HTML. Only
                // bodies that match get JavaScript and the bridge below.
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                // The bridge is registered under the name JavaScriptInterface, and only on web
                // views that run JavaScript here.
                webView.addJavascriptInterface(new JavaScriptFunction(getActivity()), "JavaScriptInterface");
                if (TextUtils.isEmpty(mSid)) {
                    // The first media body fetches mSid. On success the HTML is rewritten with it
                    // through constructHtml and the value is cached; on failure the HTML loads
                    // unchanged.
                    ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalAdapter.PortalCallback<String>() {

                        @Override
                        public void onSuccess(String result) {
                            mSid = result;
                            // Base64 encoding means characters such as '#' and '%' in the HTML
                            // need no URL escaping, which plain loadData would require.
                            webView.loadData(CommonUtils.Base64EncodeHtml(UhubFileUtils.constructHtml(html, result) + priceStyle), "text/html; charset=utf-8", "base64");
                        }

                        @Override
                        public void onFailure(int errorCode, String msg) {
                            webView.loadData(CommonUtils.Base64EncodeHtml(html + priceStyle), "text/html; charset=utf-8", "base64");
                        }
                    });
                } else {
                    webView.loadData(CommonUtils.Base64EncodeHtml(UhubFileUtils.constructHtml(html, mSid) + priceStyle), "text/html; charset=utf-8", "base64");
                }
            } else {
                webView.loadData(CommonUtils.Base64EncodeHtml(html + priceStyle), "text/html; charset=utf-8", "base64");
            }
        }

        /**
         * Builds one clickable row per attachment into a fresh container and adds that container
         * to viewGroup. A null or empty list adds nothing.
         */
        private void addAttachment(LayoutInflater inflater, final List<Attachment> attachments, ViewGroup viewGroup) {
            if (attachments != null && attachments.size() > 0) {

                View view = inflater.inflate(R.layout.layout_attachment, null);
                LinearLayout layout = (LinearLayout) view;
                for (int i = 0; i < attachments.size(); i++) {
                    final Attachment attachment = attachments.get(i);
                    View attachmentView = View.inflate(getActivity(), R.layout.list_item_attachment, null);
                    ImageView imageViewFileType = attachmentView.findViewById(R.id.image_file_type);
                    TextView textViewFileName = attachmentView.findViewById(R.id.text_file_name);

                    //select different drawable according to file type
                    String fileType = CommonUtils.getFileType(getActivity(), attachment.getFileSuffix());
                    // Entries 0 to 5 of the file_type array select the audio, doc, xls, pdf, ppt
                    // and txt icons. Any other type gets the unknown icon.
                    String[] types = getActivity().getResources().getStringArray(R.array.file_type);
                    if (fileType.equals(types[0])) {
                        imageViewFileType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_audio));
                    } else if (fileType.equals(types[1])) {
                        imageViewFileType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_doc));
                    } else if (fileType.equals(types[2])) {
                        imageViewFileType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_xls));
                    } else if (fileType.equals(types[3])) {
                        imageViewFileType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_pdf));
                    } else if (fileType.equals(types[4])) {
                        imageViewFileType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_ppt));
                    } else if (fileType.equals(types[5])) {
                        imageViewFileType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_txt));
                    } else {
                        imageViewFileType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_unknown));
                    }

                    //shorten long file names
                    int index = attachment.getFileName().lastIndexOf(".");
                    // Only names with an extension are shortened. A base name longer than 15
                    // characters keeps its first 12, then "..", then the extension, so
                    // AnnualReportFinal.pdf becomes AnnualReport...pdf.
                    String name = index != -1 ? attachment.getFileName().substring(0,index) : attachment.getFileName();
                    if(index != -1 && name.length() > 15) {
                        StringBuffer buffer =
                                new StringBuffer(attachment.getFileName().
                                        subSequence(index, attachment.getFileName().length()));
                        buffer.insert(0, "..");
                        buffer.insert(0, name.subSequence(0,12));//keep the first 12 characters of the base name
                        textViewFileName.setText(buffer.toString());
                    } else {
                        textViewFileName.setText(attachment.getFileName());
                    }

                    // The attachment is stored in the view's tag, so the shared click handler
                    // reads it from whichever row was tapped.
                    attachmentView.setTag(attachment);
                    attachmentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Attachment tag = (Attachment) v.getTag();
                            if (tag == null)
                                return;

                            // Progress dialog that cannot be cancelled. Every branch below
                            // dismisses it, either here or inside onAttachmentClick and its
                            // download handler.
                            final ProgressDialog pDialog = ProgressDialog.show(getActivity(), null, null, true, false);
                            pDialog.setContentView(R.layout.progressdialog);
                            // A suffix that MimeTypeMap does not know yields null, which
                            // onAttachmentClick turns into the unknown-file alert.
                            final String attachmentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(tag.getFileSuffix());
                            // Prefixing the notice id keeps same-named files from different
                            // notices apart in the download folder.
                            final String fileName = notice.getId() + tag.getFileName();
                            // Outside production the path is rewritten to plain http without the
                            // :8443 port segment. Production uses the path as given.
                            final String attachMentUrl = ParentApp.getInstance().isProductionEnvironment()
                                    ? tag.getPath()
                                    : tag.getPath().replace("https://", "http://").replace(":8443/", "/");
                            if (TextUtils.isEmpty(mSid)) {
                                ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalAdapter.PortalCallback<String>() {
                                    @Override
                                    public void onSuccess(String result) {
                                        // An empty sid is handled like a failure, except that no
                                        // alert is shown.
                                        if (!TextUtils.isEmpty(result)) {
                                            mSid = result;
                                            onAttachmentClick(
                                                    mSid,
                                                    attachMentUrl,
                                                    getActivity(),
                                                    pDialog,
                                                    attachmentType,
                                                    fileName);
                                        } else {
                                            DialogUtils.dismiss(pDialog);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int errorCode, String msg) {
                                        DialogUtils.dismiss(pDialog);
                                        if (errorCode == -2) {
                                            ParentApp.showAlert(getActivity(), R.string.alert_get_notice_reply_server_no_response, false);
                                        } else if (errorCode == -1) {
                                            ParentApp.showAlert(getActivity(), R.string.alert_network_error, false);
                                        } else {
                                            ParentApp.showGeneralAlert(getActivity(), errorCode, msg, false);
                                        }
                                    }
                                });
                            } else {
                                onAttachmentClick(
                                        mSid,
                                        attachMentUrl,
                                        getActivity(),
                                        pDialog,
                                        attachmentType,
                                        fileName);
                            }

                        }
                    });
                    layout.addView(attachmentView);
                }
                viewGroup.addView(layout);
            }
        }

        /**
         * Opens one attachment once its URL is known. Audio streams in MusicPlayerActivity, other
         * known types download to the folder from FileUtils and open through CommonUtils.openFile,
         * and unknown types show an alert.
         */
        private void onAttachmentClick(String sid, String path, final Context context, final Dialog pDialog, final String mimeType, final String fileName) {
            // The sid is added as a query parameter for both the player and the download.
            String url = UhubFileUtils.addParameter(path, new String[]{"sid"}, new String[]{sid}, true);
            if (mimeType != null) {
                DialogUtils.dismiss(pDialog);
                // Audio types stream in the player instead of downloading. For example, audio/mpeg
                // splits to "audio".
                if (mimeType.split("/")[0].equals("audio")) {
                    Intent intent = new Intent(getActivity(), MusicPlayerActivity.class);
                    intent.putExtra("music.name", fileName);
                    intent.putExtra("music.path", url);
                    startActivity(intent);
                } else {
                    // The download runs on its own thread with a message loop. The static
                    // reference lets the activity interrupt it in onDestroy.
                    downloadThread = new Thread(new Runnable() {
                        public void run() {
                            // Looper.prepare must run before the handler is created. Looper.loop
                            // at the end then blocks the thread until a handler branch calls quit.
                            Looper.prepare();
                            final Looper looper = Looper.myLooper();
                            DownloadService downloadService = new DownloadService(new DownHandler(context) {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    switch (msg.what) {
                                    case DownloadService.DOWNLOAD_STATE_FINISH:
                                    // A file that already exists takes the same path as a finished
                                    // download and opens directly.
                                    case DownloadService.DOWNLOAD_STATE_EXIST:
                                        String filePath = msg.getData().getString("download file path");
                                        if (!TextUtils.isEmpty(filePath)) {
                                            DialogUtils.dismiss(pDialog);
                                            File file = new File(filePath);
                                            CommonUtils.openFile(context, file, mimeType);
                                            // Quitting ends Looper.loop, so the thread's run
                                            // method can return.
                                            looper.quit();
                                        }
                                        break;
                                    case DownloadService.DOWNLOAD_STATE_ERROR:
                                    case DownloadService.DOWNLOAD_STATE_EXCEPTION:
                                        DialogUtils.dismiss(pDialog);
                                        ParentApp.showAlert(context, R.string.alert_network_error, false);
                                        looper.quit();
                                        break;
                                    }
                                }
                            });
                            downloadService.download(url,fileName,FileUtils.getInstance().getFolderPath(Environment.DIRECTORY_DOWNLOADS));

                            Looper.loop();
                        }
                    });

                    downloadThread.start();
                }
            } else {
                DialogUtils.dismiss(pDialog);
                // Incapable of handling unknown file extension
                ParentApp.showAlert(getActivity(), R.string.alert_open_file_unknown, false);
            }

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            File file;
            switch (requestCode) {
            // Image picks for the main notice, a sub-notice and a section question all share this
            // request code. The fields set before the picker launched decide which form receives
            // the file.
            case Constants.REQUEST_CODE_PICK_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null)
                        return;
                    //Uri handling for different version sdk
                    Uri uri = data.getData();
                    // Up to API 28 the file is resolved from the Uri by getUriFile; newer devices
                    // go through saveSwapImage.
                    if (Build.VERSION.SDK_INT <= 28) {
                        file = FileUtils.getInstance().getUriFile(getActivity(), uri);
                    } else {
                        file = FileUtils.getInstance().saveSwapImage(ParentApp.getInstance(), uri);
                    }
                    // Maximum upload size is 5MB

                    if (file.length() > 5242880) {
                        // 5242880 bytes is 5 × 1024 × 1024. A larger file shows a toast and
                        // returns before any form changes.
                        Toast.makeText(getActivity(), R.string.alert_file_size_limit, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //Set different upload imageView for section questions and notice
                    if (selectUploadImagePathQuestionId != 0) {
                        // Section question picks are checked first. The matching form's fillWith
                        // stores the path under the question id and shows the preview.
                        for (int i = 0; i < formData.size(); i++) {
                            if (formData.get(i).getQuestionId() == selectUploadImagePathQuestionId) {
                                formData.get(i).fillWith(new NoticeReply(new String[]{file.getAbsolutePath()}));
                                selectUploadImagePathQuestionId = 0;
                                return;
                            }
                        }
                    } else {
                        // isSubnotice is reset only after the sub-notice's sections are added, and
                        // the sub-notice form is then found by its notice id.
                        if (isSubnotice.get()) {
                            // The sub-notice's section questions are added on each pick, using the
                            // inflater, frozen flag and root view captured when its button was
                            // pressed.
                            if (hasSection(subnotice.getSections(), 0)) {
                                String sectionId = subnotice.getSections().get(0);
                                SectionData sectionData = findSection(Integer.valueOf(sectionId));
                                int replyformIndex = layoutReply.indexOfChild(subnoticeLayoutReplyChild);
                                addSectionQuestionView(replyformIndex, sectionData,
                                        subnoticeInflater, subnoticeIsNoticeFreezed, subnoticeView,
                                        formData, inspectorData);
                            }

                            isSubnotice.set(false);
                            for (int i = 0; i < formData.size(); i++) {
                                if (formData.get(i).getSubnoticeId() == subnotice.getNoticeId()) {
                                    formData.get(i).fillWith(new NoticeReply(new String[]{file.getAbsolutePath()}));
                                    return;
                                }
                            }
                        } else {
                            // Picks for the main notice also unlock its first section. The frozen
                            // flag is recomputed from the notice because the one from onCreateView
                            // is not stored, and the null view means Feedback fields get no touch
                            // listener.
                            if (hasSection(notice.getSections(), 0)) {
                                String sectionId = notice.getSections().get(0);
                                SectionData sectionData = findSection(Integer.valueOf(sectionId));
                                int replyformIndex = layoutReply.indexOfChild(layoutReplyFormRoot);
                                addSectionQuestionView(replyformIndex, sectionData,
                                        getActivity().getLayoutInflater(), notice.isReplied()
                                                || notice.getNoticeStatus().equals(Notice.NoticeStatus.Overdue),
                                        null, formData, inspectorData);
                            }
                            // formData index 0 is the main Attachment form, whose fillWith stores
                            // the path under "attach".
                            formData.get(0).fillWith(new NoticeReply(new String[]{file.getAbsolutePath()}));
                        }
                    }
                }
                break;
            case Constants.REQUEST_CODE_EXTRA_ACTIVITY_DETAIL:
                if (resultCode == Activity.RESULT_OK) {
                    // For ECAEnrollment notices, componentList position 0 holds the enrollment
                    // view. Any other kind of first component makes this result a no-op.
                    if (data == null || componentList == null) {
                        return;
                    }
                    ExtraActivityView extraActivityView = null;


                    View view = componentList.get(0).get(0);
                    if (view instanceof ExtraActivityView)
                        extraActivityView = (ExtraActivityView) view;
                    else
                        return;

                    int operationType = data.getIntExtra("key.operation", 0);
                    int activityId = data.getIntExtra("key.activity.id", 0);

                    // Operation type 2 marks the activity as applied. Any other value updates its
                    // favorite flag and reapplies the current favorite filter.
                    if (operationType != 2) {
                        extraActivityView.setFavorite(activityId, data.getBooleanExtra("key.extra.activity.favority", false));
                        extraActivityView.filterFavoriteActivity(extraActivityView.isFilterFavorite());
                    } else {
                        extraActivityView.setApply(activityId, true);
                    }
                }
                break;
            }
        }

        private void cleanUpNotice() {
            // The dialog cannot be dismissed without OK. OK removes the notice from this child's
            // pool, returns RESULT_OK and closes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).
                    setMessage(R.string.dialog_no_such_notice).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ParentApp.getNoticePool(child).removeNotice(notice);
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    });
            builder.setCancelable(false);
            builder.show();
        }

        private boolean validatePrices(List<String> priceValue) {
            // A null list and an empty list both mean there are no prices.
            if (priceValue != null && priceValue.size() > 0)
                return true;

            return false;
        }

        private void addSubNotice(final ArrayList<SubNotice> subNotices, final LayoutInflater inflater, final boolean isNoticeFreezed,
                                  final View view, final ArrayList<NoticeReplyFormAdapter> formData, final ArrayList<FormCompletionInspector> inspectorData) {
            // Sub-notices are appended after the main reply box in list order, each adding one
            // entry to the parallel lists. Their section questions are inserted later, right after
            // the sub-notice's own box.
            for (int i = 0; i < subNotices.size(); i++) {
                // Inflated detached and given full width with a 10dp bottom margin before it is
                // added to layoutReply.
                LinearLayout replyBox = (LinearLayout) inflater.inflate(R.layout.notice_detail_reply, null);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.bottomMargin = CommonUtils.dp2px(getActivity(),10);
                replyBox.setLayoutParams(layoutParams);
                final WebView webViewSubNoticeBody = replyBox.findViewById(R.id.webView_notice_detail_body);
                LinearLayout subLayoutReplyForm = replyBox.findViewById(R.id.linearLayout_notice_detail_reply);
                final LinearLayout layoutReplyChild = replyBox;
                final SubNotice subNotice = subNotices.get(i);
                final ArrayList<String> optionsSub = subNotice.getOptions();
                final ArrayList<String> priceValue = subNotice.getPrices();
                final ArrayList<NumRange> numRanges = subNotice.getNumRangeList();
                // Optional Choice, Choices, Comment and ItemQuantities sub-notices pass their
                // completeness checks without an answer, and their box does not get the alert
                // background.
                final boolean isOptional = subNotice.getOptional() == 1;
                if (validatePrices(priceValue) && optionsSub.size() > priceValue.size()) {
                    for (int size = 0; size < optionsSub.size() - priceValue.size(); size++)
                        priceValue.add("");
                }

                switch (subNotice.getNoticeType()) {
                case Choice: {
                    ArrayList<View> radioButtons = new ArrayList<>();

                    final RadioGroup radioGroupSub = (RadioGroup) inflater.inflate(R.layout.layout_notice_detail_reply_radiogroup, null);
                    for (int j = 0; j < optionsSub.size(); j++) {
                        RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.layout_notice_detail_reply_radiobutton, null);
                        radioButton.setText(optionsSub.get(j));
                        radioButton.setId(j);
                        //select choice
                        if (isNoticeFreezed) {
                            radioButton.setClickable(false);
                        }
                        radioButtons.add(radioButton);

                        if (validatePrices(priceValue) && !priceValue.get(j).equals(""))
                            radioButton.setText(setExtraTextStyle(radioButton.getText().toString(), priceValue.get(j), null));
                        radioGroupSub.addView(radioButton);
                    }

                    if (componentList != null) {
                        componentList.add(radioButtons);
                        priceList.add(priceValue);
                    }

                    radioGroupSub
                            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {

                                    // Every section the sub-notice lists is removed before the
                                    // section of the checked option is added, the same swap the
                                    // main choice uses.
                                    if (subNotice.getSections() != null && subNotice.getSections().size() > 0) {
                                        for (int i = 0; i < subNotice.getSections().size(); i++) {
                                            String s = subNotice.getSections().get(i);
                                            if (TextUtils.isEmpty(s))
                                                continue;
                                            SectionData sectionData = findSection(Integer.parseInt(s));
                                            if (sectionData != null && sectionData.getQuestion() != null)
                                                removeSectionQuestionView(sectionData.getQuestion());
                                        }

                                    }
                                    if (hasSection(subNotice.getSections(), checkedId)) {
                                        //load section
                                        String sectionId = subNotice.getSections().get(checkedId);
                                        SectionData sectionData = findSection(Integer.valueOf(sectionId));
                                        if (sectionData != null) {
                                            // Anchored at this sub-notice's own box, so its
                                            // questions appear directly after it.
                                            int replyformIndex = layoutReply.indexOfChild(layoutReplyChild);
                                            addSectionQuestionView(replyformIndex, sectionData,
                                                    inflater, isNoticeFreezed, view,
                                                    formData, inspectorData);
                                        }

                                    }
                                    calculateAmount();
                                }
                            });

                    int count = radioGroupSub.getChildCount();
                    //add choices
                    subLayoutReplyForm.addView(radioGroupSub);
                    // Choice sub-notice bodies get no price suffix, because prices appear on the
                    // options instead.
                    buildBody(webViewSubNoticeBody, subNotice.getBody(), "");
                    layoutReply.addView(layoutReplyChild);

                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // No need to handle optional notice
                            if (isOptional) {
                                return true;
                            }
                            // Answered boxes get the normal background and unanswered ones the
                            // alert background, so running the check also marks what still needs
                            // an answer.
                            boolean hasAns = radioGroupSub.getCheckedRadioButtonId() > -1;
                            layoutReplyChild.setBackground(getActivity().getResources().getDrawable(
                                    hasAns ? R.drawable.notice_detail_top_bg : R.drawable.notice_detail_top_alert_bg));
                            return hasAns;
                        }
                    });

                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            // Nothing selected
                            if (radioGroupSub.getCheckedRadioButtonId() == -1) {
                                // An unanswered optional choice is sent as an empty reply rather
                                // than as -1.
                                return new NoticeReply();     // Empty
                            }
                            return new NoticeReply(new int[]{radioGroupSub.getCheckedRadioButtonId()});
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
                            // An empty saved reply, as buildFrom sends when nothing is chosen,
                            // only locks the group.
                            if (formData.getReplyIntegers() == null || formData.getReplyIntegers().length == 0) {
                                // No choice was replied
                                radioGroupSub.setClickable(false);
                                return;
                            }
                            ((RadioButton) radioGroupSub.getChildAt(formData.getReplyIntegers()[0])).setChecked(true);
                            radioGroupSub.setClickable(false);
                        }

                        @Override
                        public int getSubnoticeId() {
                            // The sub-notice id is how onActivityResult finds this entry after an
                            // image pick, and how the network restore tells it apart from section
                            // entries.
                            return subNotice.getNoticeId();
                        }

                        @Override
                        public int getQuestionId() {
                            return 0;
                        }
                    });

                    //subnotice attachment
                    addAttachment(inflater, subNotice.getAttachments(), subLayoutReplyForm);
                    break;
                }

                case Choices: {
                    ArrayList<View> checkBoxes = new ArrayList<>();
                    final LinearLayout checkGroupLayout = (LinearLayout) inflater.inflate(R.layout.layout_notice_detail_reply_checkgroup, null);
                    for (int j = 0; j < optionsSub.size(); j++) {
                        CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.layout_notice_detail_reply_checkbox, null);
                        checkBox.setText(optionsSub.get(j));
                        checkBoxes.add(checkBox);


                        if (validatePrices(priceValue) && !priceValue.get(j).equals(""))
                            checkBox.setText(setExtraTextStyle(checkBox.getText().toString(), priceValue.get(j), null));
                        //Choices select
                        final int index = j;
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (hasSection(subNotice.getSections(), index)) {
                                    String sectionId = subNotice.getSections().get(index);
                                    SectionData sectionData = findSection(Integer.valueOf(sectionId));
                                    if (isChecked) {
                                        int replyformIndex = layoutReply.indexOfChild(layoutReplyChild);
                                        addSectionQuestionView(replyformIndex, sectionData,
                                                inflater, isNoticeFreezed, view,
                                                formData, inspectorData);
                                    } else {
                                        if (sectionData != null)
                                            removeSectionQuestionView(sectionData.getQuestion());
                                    }
                                }
                                calculateAmount();
                            }
                        });

                        if (isNoticeFreezed) {
                            checkBox.setClickable(false);
                        }
                        checkGroupLayout.addView(checkBox);
                    }

                    if (componentList != null) {
                        componentList.add(checkBoxes);
                        priceList.add(priceValue);
                    }
                    subLayoutReplyForm.addView(checkGroupLayout);
                    buildBody(webViewSubNoticeBody, subNotice.getBody(), "");
                    layoutReply.addView(layoutReplyChild);

                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // No need to handle optional notice
                            if (isOptional) {
                                return true;
                            }
                            int count = checkGroupLayout.getChildCount();
                            for (int i = 0; i < count; i++) {
                                CheckBox checkedBox = (CheckBox) checkGroupLayout.getChildAt(i);
                                if (checkedBox.isChecked()) {
                                    layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg));
                                    return true;
                                }
                            }
                            layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_alert_bg));
                            return false;
                        }
                    });

                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            int count = checkGroupLayout.getChildCount();
                            int[] realAns = new int[count];
                            int index = 0;
                            for (int i = 0; i < count; i++) {
                                CheckBox checkedBox = (CheckBox) checkGroupLayout.getChildAt(i);
                                if (checkedBox.isChecked()) {
                                    realAns[index++] = i;
                                }
                            }
                            // Trimmed to the checked count. Nothing checked sends an empty reply.
                            realAns = Arrays.copyOf(realAns, index);
                            // Nothing selected
                            if (realAns == null || realAns.length == 0) {
                                return new NoticeReply();     // Empty
                            }
                            return new NoticeReply(realAns);
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
                            if (formData.getReplyIntegers() == null || formData.getReplyIntegers().length == 0) {
                                // No choice was replied
                                return;
                            }
                            for (int i = 0; i < optionsSub.size(); i++) {
                                CheckBox checkedBox = (CheckBox) checkGroupLayout.getChildAt(i);
                                for (int j = 0; j < formData.getReplyIntegers().length; j++) {
                                    if (formData.getReplyIntegers()[j] == i) {
                                        checkedBox.setChecked(true);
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

                    //subnotice attachment
                    addAttachment(inflater, subNotice.getAttachments(), subLayoutReplyForm);
                    break;
                }

                case Comment: {
                    final EditText editText = (EditText) inflater.inflate(R.layout.layout_notice_detail_reply_edittext, null);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Only a sub-notice with a section at position 0 reacts here. An
                            // unknown section id returns before any form change.
                            if (hasSection(subNotice.getSections(), 0)) {
                                String sectionId = subNotice.getSections().get(0);
                                SectionData sectionData = findSection(Integer.valueOf(sectionId));
                                if (sectionData == null)
                                    return;
                                try {
                                    if (s.toString().replace(" ", "").length() == 0) {
                                        removeSectionQuestionView(sectionData.getQuestion());
                                    } else {
                                        //load section
                                        if (sectionData != null) {
                                            int replyformIndex = layoutReply.indexOfChild(layoutReplyChild);
                                            addSectionQuestionView(replyformIndex, sectionData,
                                                    inflater, isNoticeFreezed, view,
                                                    formData, inspectorData);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    removeSectionQuestionView(sectionData.getQuestion());
                                }
                            }
                        }
                    });
                    // Keep the enclosing scroll view from stealing the touch while editing
                    editText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent motionEvent) {
                            ((ScrollView) view).requestDisallowInterceptTouchEvent(
                                    motionEvent.getAction() != MotionEvent.ACTION_UP);
                            return false;
                        }
                    });


                    if (componentList != null) {
                        componentList.add(new ArrayList<View>());
                        priceList.add(priceValue);
                    }
                    final TextView textView = (TextView) inflater.inflate(R.layout.layout_notice_detail_reply_textview, null);

                    subLayoutReplyForm.addView(!isNoticeFreezed ? editText : textView);
                    // Comment sub-notices show their flat price as grey HTML under the body.
                    String s = (priceValue != null && priceValue.size() > 0) ? setHtmlStyle(priceValue.get(0)) : "";
                    buildBody(webViewSubNoticeBody, subNotice.getBody(), s);

                    layoutReply.addView(layoutReplyChild);

                    // A blank required comment on an editable notice fails and paints the box with
                    // the alert background. Otherwise a required box is repainted normal.
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // No need to handle optional notice
                            if (!isNoticeFreezed && !isOptional && TextUtils.isEmpty(editText.getText().toString().trim())) {
                                layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_alert_bg));
                                return false;
                            }
                            if (!isOptional)
                                layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg));
                            return true;
                        }
                    });

                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            return new NoticeReply(editText.getText().toString());
                        }

                        @Override
                        public void fillWith(NoticeReply reply) {
                            String s = TextUtils.isEmpty(reply.getReplyString()) ? "N/A" : reply.getReplyString();
                            textView.setText(s);
                            if (hasSection(subNotice.getSections(), 0)) {
                                if (!"N/A".equals(s)) {
                                    String sectionId = subNotice.getSections().get(0);
                                    SectionData sectionData = findSection(Integer.valueOf(sectionId));
                                    int replyformIndex = layoutReply.indexOfChild(layoutReplyChild);
                                    addSectionQuestionView(replyformIndex, sectionData,
                                            inflater, isNoticeFreezed, view,
                                            formData, inspectorData);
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

                    //subnotice attachment
                    addAttachment(inflater, subNotice.getAttachments(), subLayoutReplyForm);
                    break;
                }

                case ItemQuantities:

                    ArrayList<EditText> itemEditTextList = new ArrayList<>();

                    for (int ii = 0; ii < optionsSub.size(); ii++) {
                        LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.layout_notice_detail_reply_quantity, null);
                        final TextView itv = (TextView) itemLayout.findViewById(R.id.textView_notice_detail_reply_quantity_item);
                        EditText itemEdit = (EditText) itemLayout.findViewById(R.id.editText_notice_detail_reply_quantity_item);
                        final LinearLayout subLayer = (LinearLayout) itemLayout.findViewById(R.id.ll_sub_layer);
                        // When neither a price nor a range applies, the label stays plain, unlike
                        // the bold labels of the main notice.
                        itv.setText(optionsSub.get(ii));
                        final int index = ii;
                        itemEdit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                                if (hasSection(subNotice.getSections(), index)) {
                                    String sectionId = subNotice.getSections().get(index);
                                    SectionData sectionData = findSection(Integer.valueOf(sectionId));
                                    try {
                                        if (Integer.valueOf(s.toString()) == 0) {
                                            if (sectionData != null) {
                                                removeSectionQuestionView(sectionData.getQuestion());
                                            }
                                        } else {
                                            if (sectionData != null) {
                                                //load section
                                                int replyformIndex = layoutReply.indexOfChild(layoutReplyChild);
                                                addSectionQuestionView(replyformIndex, sectionData,
                                                        inflater, isNoticeFreezed, view,
                                                        formData, inspectorData);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (sectionData != null && sectionData.getQuestion() != null)
                                            removeSectionQuestionView(sectionData.getQuestion());
                                    }
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                calculateAmount();
                            }
                        });

                        subLayer.post(new Runnable() {
                            @Override
                            public void run() {
                                if (itv.getLineCount() >= 3) {
                                    LayoutParams params =
                                            (LayoutParams) subLayer.getLayoutParams();
                                    if (params == null) {
                                        params = new LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params.gravity = Gravity.CENTER_VERTICAL;
                                    }

                                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    subLayer.setLayoutParams(params);
                                }
                            }
                        });


                        if (isNoticeFreezed) {
                            itemEdit.setEnabled(false);
                        }
                        itemEditTextList.add(itemEdit);
                        subLayoutReplyForm.addView(itemLayout);

                        boolean hasPrice = false;
                        if (validatePrices(priceValue) && !priceValue.get(ii).equals(""))
                            hasPrice = true;

                        boolean hasRange = false;
                        if (numRanges != null)
                            hasRange = true;

                        if (hasPrice && hasRange) {
                            if (numRanges.get(ii).getMax() != -1)
                                itv.setText(setExtraTextStyle(itv.getText().toString(), priceValue.get(ii), numRanges.get(ii)));
                            else
                                itv.setText(setExtraTextStyle(itv.getText().toString(), priceValue.get(ii), null));
                        } else if (hasPrice) {
                            itv.setText(setExtraTextStyle(itv.getText().toString(), priceValue.get(ii), null));
                        } else if (hasRange) {
                            if (numRanges.get(ii).getMax() != -1)
                                itv.setText(setExtraTextStyle(itv.getText().toString(), null, numRanges.get(ii)));
                            else
                                itv.setText(setExtraTextStyle(itv.getText().toString(), null, null));
                        }

                    }
                    final ArrayList<EditText> itemEditTexts = itemEditTextList;
                    if (componentList != null) {
                        componentList.add(itemEditTexts);
                        priceList.add(priceValue);
                    }
                    buildBody(webViewSubNoticeBody, subNotice.getBody(), "");
                    layoutReply.addView(layoutReplyChild);

                    if (itemEditTexts.size() > 0)
                        itemEditTexts.get(itemEditTexts.size()-1).clearFocus();

                    // Required quantity lists need every field filled. An editable list with an
                    // empty field paints the box red and clears the row highlights, while a full
                    // list is range-checked and passes even if a row is out of range.
                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // No need to handle optional notice
                            if (isOptional) {
                                if (numRanges != null && numRanges.size() > 0) {
                                    updateQuantityBackground(numRanges, itemEditTexts, subLayoutReplyForm);
                                }
                                return true;
                            }

                            layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg));
                            boolean hasEmptyBox = false;
                            for (int i = 0; i < itemEditTexts.size(); i++) {
                                if (!isNoticeFreezed && TextUtils.isEmpty(itemEditTexts.get(i).getText().toString().trim())) {
                                    hasEmptyBox = true;
                                    layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_alert_bg));
                                    break;
                                }
                            }
                            if (hasEmptyBox && numRanges != null && !isNoticeFreezed) {
                                for (int i = 0; i < itemEditTexts.size(); i++) {
                                    View rootView = subLayoutReplyForm.getChildAt(i);
                                    rootView.setBackground(null);
                                }
                            } else if (!hasEmptyBox && numRanges != null && !isNoticeFreezed) {
                                updateQuantityBackground(numRanges, itemEditTexts, subLayoutReplyForm);
                                return true;
                            }

                            // It will be true only if there is no blank box in a non-optional notice
                            return !hasEmptyBox || isNoticeFreezed;
                        }
                    });

                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            int count = itemEditTexts.size();
                            int[] itemQuantities = new int[count];
                            for (int i = 0; i < count; i++) {
                                EditText editText = itemEditTexts.get(i);
                                int quant = 0;
                                try {
                                    quant = Integer.parseInt(editText.getText().toString());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                itemQuantities[i] = quant;
                            }
                            return new NoticeReply(itemQuantities);
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
                            // Rows are filled only when the reply carries integers. A null list
                            // leaves every field as built.
                            for (int i = 0; i < optionsSub.size(); i++) {
                                if (itemEditTexts.get(i) == null || formData.getReplyIntegers() == null)
                                    continue;
                                itemEditTexts.get(i).setText("" + formData.getReplyIntegers()[i]);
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

                    //subnotice attachment
                    addAttachment(inflater, subNotice.getAttachments(), subLayoutReplyForm);
                    break;
                case ReadOnly: {

                    // ReadOnly sub-notices add an empty component so calculateAmount counts their
                    // flat price.
                    if (componentList != null)
                        componentList.add(new ArrayList<View>());
                    priceList.add(priceValue);

                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            return true;
                        }
                    });
                    // ReadOnly subnotice has reply class
                    formData.add(new NoticeReplyFormAdapter() {

                        @Override
                        public NoticeReply buildFrom() {
                            return new NoticeReply();
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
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

                    String s = (priceValue != null && priceValue.size() > 0) ? setHtmlStyle(priceValue.get(0)) : "";
                    buildBody(webViewSubNoticeBody, subNotice.getBody(), s);

                    layoutReply.addView(layoutReplyChild);
                    break;
                }
                case Attachment:

                    // The body of an Attachment sub-notice carries its price suffix. The preview
                    // and button are appended to the reply box itself rather than to its inner
                    // form.
                    String s = "";
                    if (priceValue != null && priceValue.size() > 0) {
                        s = setHtmlStyle(priceValue.get(0));
                    }
                    buildBody(webViewSubNoticeBody, subNotice.getBody(), s);

                    final Button chooseFileBtn = new Button(getActivity());
                    final ImageView imageViewSubnotice = new ImageView(getActivity());
                    chooseFileBtn.setText(R.string.label_choose_file);
                    if (componentList != null) {
                        componentList.add(new ArrayList<View>());
                        priceList.add(priceValue);
                    }
                    layoutReplyChild.addView(imageViewSubnotice);
                    layoutReplyChild.addView(chooseFileBtn);
                    layoutReply.addView(layoutReplyChild);

                    inspectorData.add(new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // This check ignores the optional flag: the box is complete only once
                            // a path is stored under this sub-notice's id.
                            return mUploadImagePathMap.containsKey(String.valueOf(subNotice.getNoticeId()));
                        }
                    });
                    formData.add(new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            NoticeReply reply = new NoticeReply(new String[]{mUploadImagePathMap.get(String.valueOf(subNotice.getNoticeId()))});
                            reply.setSubNoticeId(subNotice.getNoticeId());
                            return reply;
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {

                            String path = formData.getReplyStrings()[0];
                            if (!TextUtils.isEmpty(path)) {
                                if (!path.startsWith("http")) {
                                    CommonUtils.loadImage(getActivity(), imageViewSubnotice, path, layoutReply.getWidth(),true, null);
                                    mUploadImagePathMap.put(String.valueOf(subNotice.getNoticeId()), path);
                                } else {
                                    if (!TextUtils.isEmpty(mSid)) {
                                        String url = UhubFileUtils.addParameter(path, new String[]{"sid"}, new String[]{mSid}, true);
                                        CommonUtils.loadImage(getActivity(), imageViewSubnotice, url, layoutReply.getWidth(),false, null);
                                    } else {
                                        ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalAdapter.PortalCallback<String>() {
                                            @Override
                                            public void onSuccess(String result) {
                                                mSid = result;
                                                String url = UhubFileUtils.addParameter(path, new String[]{"sid"}, new String[]{mSid}, true);
                                                CommonUtils.loadImage(getActivity(), imageViewSubnotice, url, layoutReply.getWidth(),false, null);
                                            }

                                            @Override
                                            public void onFailure(int errorCode, String msg) {
                                            }
                                        });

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

                    if (!isNoticeFreezed) {
                        chooseFileBtn.setOnClickListener(new View.OnClickListener() {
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
                                // Captures everything onActivityResult needs to rebuild this
                                // sub-notice's sections and find its form, because the picker
                                // result arrives without any of it.
                                isSubnotice.set(true);
                                subnotice = subNotice;
                                subnoticeLayoutReplyChild = layoutReplyChild;
                                subnoticeInflater = inflater;
                                subnoticeIsNoticeFreezed = isNoticeFreezed;
                                subnoticeView = view;
                                startActivityForResult(intent, Constants.REQUEST_CODE_PICK_PHOTO);

                            }
                        });
                    } else {
                        // Frozen sub-notice attachments show their section questions at once
                        // instead of waiting for a pick.
                        if (hasSection(subNotice.getSections(), 0)) {
                            String sectionId = subNotice.getSections().get(0);
                            SectionData sectionData = findSection(Integer.valueOf(sectionId));
                            int replyformIndex = layoutReply.indexOfChild(layoutReplyChild);
                            addSectionQuestionView(replyformIndex, sectionData,
                                    inflater, isNoticeFreezed, view,
                                    formData, inspectorData);
                        }
                        chooseFileBtn.setVisibility(View.GONE);
                    }
                    break;
                }
            }

            // One total once all sub-notices are built. Later changes recompute it through the
            // listeners.
            calculateAmount();
        }

        /**
         * Returns true when there are no sub-notices or every one is ReadOnly. The enum values are
         * compared through toString.
         */
        private boolean isAllReadOnlyNotice(ArrayList<SubNotice> subNotices) {
            boolean isAllReadOnly = true;
            if (subNotices != null && subNotices.size() > 0) {
                for (int i = 0; i < subNotices.size(); i++) {
                    if (!subNotices.get(i).getNoticeType().toString().equals(Notice.NoticeType.ReadOnly.toString())) {
                        isAllReadOnly = false;
                    }
                }
            }
            return isAllReadOnly;
        }

        /**
         * Section data always comes from the main notice, even for section ids listed by a
         * sub-notice. A linear scan returns the first match, or null.
         */
        private SectionData findSection(int sectionId) {
            if (notice == null || notice.getSectionsData() == null) {
                return null;
            }
            List<SectionData> list = notice.getSectionsData();
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getId() == sectionId) {
                        return list.get(i);
                    }
                }
            }
            return null;
        }

        /**
         * Removes every reply box whose tag equals one of the given question ids, together with
         * the matching entries in the four parallel lists and any stored image paths for those
         * questions.
         */
        private void removeSectionQuestionView(List<SectionQuestion> questions) {
            List<View> removes = new ArrayList<>();
            List<NoticeReplyFormAdapter> formRemoves = new ArrayList<>();
            List<FormCompletionInspector> inspectorRemoves = new ArrayList<>();
            List<ArrayList<? extends View>> componentRemoves = new ArrayList<>();
            List<List<String>> pricelistRemoves = new ArrayList<>();
            List<Integer> questionIdRemoves = new ArrayList<>();
            // Counts the removals made so far. componentList and priceList shrink at once, so
            // later indexes shift by this count, while layout children, formData and inspectorData
            // keep their indexes until the second loop.
            int index = 0;
            for (int i = 0; i < layoutReply.getChildCount(); i++) {
                View childAt = layoutReply.getChildAt(i);
                if (childAt.getTag() != null) {
                    // Tags are set only on section question boxes, and hold the question id as an
                    // Integer.
                    int qid = (int) childAt.getTag();
                    for (int j = 0; j < questions.size(); j++) {
                        if (qid == questions.get(j).getId()) {
                            removes.add(layoutReply.getChildAt(i));
                            formRemoves.add(formData.get(i));
                            inspectorRemoves.add(inspectorData.get(i));
                            // Example: matches at children 2 and 3 remove list index 2 twice,
                            // first the old entry 2 and then the old entry 3, which has moved into
                            // its place.
                            componentList.remove(i - index);
                            priceList.remove(i - index);
                            questionIdRemoves.add(qid);
                            index++;
                            break;
                        }
                    }
                }
            }
            if (removes.size() > 0) {
                for (int i = 0; i < removes.size(); i++) {
                    // Removing by object rather than by index keeps these removals from shifting
                    // one another.
                    layoutReply.removeView(removes.get(i));
                    formData.remove(formRemoves.get(i));
                    inspectorData.remove(inspectorRemoves.get(i));
                }
                for (int i = 0; i < questionIdRemoves.size(); i++) {
                    // Image paths for section questions are keyed by question id, so removing a
                    // question also drops its picked image.
                    mUploadImagePathMap.remove(String.valueOf(questionIdRemoves.get(i)));
                }
                calculateAmount();
            }
        }

        /**
         * Returns the first index after startIndex whose child has no tag, or the child count if
         * there is none. New section questions therefore go after any question boxes that already
         * follow their owner box.
         */
        private int findLastInsertIndex(int startIndex) {
            int index = 0;
            int j = 0;
            // Example: children [main, question, question, sub-notice] with startIndex 0 give 3,
            // which places the new box before the sub-notice.
            for (j = startIndex + 1, index = startIndex + 1; j < layoutReply.getChildCount(); j++, index++) {
                if (layoutReply.getChildAt(index).getTag() != null) {
                } else {
                    break;
                }
            }
            return index;
        }

        private boolean hasSection(ArrayList<String> sections, int position) {
            // position must be a valid index whenever the list is non-empty. An empty string at
            // that position means no section.
            return sections != null && sections.size() > 0 && !TextUtils.isEmpty(sections.get(position));
        }

        private boolean questionExist(int qid) {
            for (int i = 0; i < layoutReply.getChildCount(); i++) {
                Object tag = layoutReply.getChildAt(i).getTag();
                if (tag == null)
                    continue;
                try {
                    // A tag that is not an Integer throws on the cast and is skipped.
                    if ((int) tag == qid)
                        return true;
                } catch (Exception e) {
                }
            }
            return false;
        }

        private void addSectionQuestionView(int replyformIndex, SectionData sectionData,
                                            final LayoutInflater inflater,
                                            final boolean isNoticeFreezed, final View view,
                                            final ArrayList<NoticeReplyFormAdapter> formData,
                                            final ArrayList<FormCompletionInspector> inspectorData) {
            // Each question of the section gets one box. Questions already on screen are skipped,
            // which makes repeated triggers from typing harmless.
            List<SectionQuestion> questionList = sectionData.getQuestion();
            for (int i = 0; i < questionList.size(); i++) {
                final SectionQuestion sectionQuestion = questionList.get(i);
                if (questionExist(sectionQuestion.getId()))
                    continue;
                // Recomputed for each question, so each new box lands after the one inserted just
                // before it.
                final int position = findLastInsertIndex(replyformIndex);
                LinearLayout replyBox = (LinearLayout) inflater.inflate(R.layout.notice_detail_reply, null);
                // The tag marks the box as a section question and carries its id for removal,
                // duplicate checks and insert positions.
                replyBox.setTag(sectionQuestion.getId());
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.bottomMargin = CommonUtils.dp2px(getActivity(),10);
                replyBox.setLayoutParams(layoutParams);
                final WebView webViewSubNoticeBody = replyBox.findViewById(R.id.webView_notice_detail_body);
                LinearLayout subLayoutReplyForm = replyBox.findViewById(R.id.linearLayout_notice_detail_reply);
                final LinearLayout layoutReplyChild = replyBox;
                List<String> optionsSub = sectionQuestion.getOptions();
                List<String> priceValue = sectionQuestion.getPrices();
                List<NumRange> sectionsNumRanges = sectionQuestion.getNumrange();
                final boolean isOptional = sectionQuestion.getOptional() == 1;
                // Unlike the notice-level padding, this one also requires a non-null options list.
                if (validatePrices(priceValue) && optionsSub != null && optionsSub.size() > priceValue.size()) {
                    for (int size = 0; size < optionsSub.size() - priceValue.size(); size++)
                        priceValue.add("");
                }

                switch (sectionQuestion.getQtype()) {
                case Choice: {
                    ArrayList<View> radioButtons = new ArrayList<>();

                    //Setup the group of choice (radio buttons) for selection
                    final RadioGroup radioGroupSub = (RadioGroup) inflater.inflate(R.layout.layout_notice_detail_reply_radiogroup, null);

                    //Add radio buttons to radio group
                    for (int j = 0; j < optionsSub.size(); j++) {
                        RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.layout_notice_detail_reply_radiobutton, null);
                        radioButton.setText(optionsSub.get(j));
                        radioButton.setId(j);

                        // User cannot modify the form in the end
                        if (isNoticeFreezed) {
                            radioButton.setClickable(false);
                        }

                        radioButtons.add(radioButton);

                        if (validatePrices(priceValue) && !priceValue.get(j).equals(""))
                            radioButton.setText(setExtraTextStyle(radioButton.getText().toString(), priceValue.get(j), null));
                        radioGroupSub.addView(radioButton);
                    }

                    // Inserted at the same position as the box, formData and inspectorData below,
                    // so removeSectionQuestionView can pair them by index.
                    if (componentList != null) {
                        componentList.add(position, radioButtons);
                        priceList.add(position, priceValue);
                    }

                    radioGroupSub
                            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    // Choices in a section question only update the total and do
                                    // not unlock further sections.
                                    calculateAmount();
                                }
                            });

                    int count = radioGroupSub.getChildCount();

                    subLayoutReplyForm.addView(radioGroupSub);
                    buildBody(webViewSubNoticeBody, sectionQuestion.getContent(), "");

                    layoutReply.addView(layoutReplyChild, position);

                    inspectorData.add(position, new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // No need to handle optional question
                            if (isOptional) {
                                return true;
                            }

                            boolean hasAns = radioGroupSub.getCheckedRadioButtonId() > -1;
                            layoutReplyChild
                                    .setBackground(getActivity().getResources()
                                            .getDrawable(hasAns ? R.drawable.notice_detail_top_bg
                                                    : R.drawable.notice_detail_top_alert_bg));
                            return hasAns;
                        }
                    });

                    formData.add(position, new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            // Nothing selected
                            if (radioGroupSub.getCheckedRadioButtonId() == -1) {
                                // Even an empty answer carries the question id, so the reply can
                                // be matched to its question.
                                NoticeReply noticeReply = new NoticeReply();     // Empty
                                noticeReply.setQid(sectionQuestion.getId());
                                return noticeReply;
                            }
                            NoticeReply noticeReply = new NoticeReply(
                                    new int[] { radioGroupSub.getCheckedRadioButtonId() });
                            noticeReply.setQid(sectionQuestion.getId());
                            return noticeReply;
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
                            if (formData.getReplyIntegers() == null || formData.getReplyIntegers().length == 0) {
                                // No choice was replied
                                radioGroupSub.setClickable(false);
                                return;
                            }
                            ((RadioButton) radioGroupSub
                                    .getChildAt(formData.getReplyIntegers()[0]))
                                    .setChecked(true);
                            radioGroupSub.setClickable(false);
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            // Other code compares question ids with 0 to tell section entries from
                            // notice and sub-notice entries.
                            return sectionQuestion.getId();
                        }
                    });

                    //question attachment
                    addAttachment(inflater, sectionQuestion.getAttachments(), subLayoutReplyForm);
                    break;
                }

                case Choices: {
                    ArrayList<View> checkBoxes = new ArrayList<>();
                    final LinearLayout checkGroupLayout = (LinearLayout) inflater
                            .inflate(R.layout.layout_notice_detail_reply_checkgroup,
                                    null);
                    for (int j = 0; j < optionsSub.size(); j++) {
                        CheckBox checkBox = (CheckBox) inflater
                                .inflate(R.layout.layout_notice_detail_reply_checkbox, null);
                        checkBox.setText(optionsSub.get(j));
                        checkBoxes.add(checkBox);

                        if (validatePrices(priceValue) && !priceValue.get(j).equals(""))
                            checkBox.setText(setExtraTextStyle(checkBox.getText().toString(), priceValue.get(j), null));

                        checkBox.setOnCheckedChangeListener(
                                new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        calculateAmount();
                                    }
                                });

                        if (isNoticeFreezed) {
                            checkBox.setClickable(false);
                        }

                        checkGroupLayout.addView(checkBox);
                    }

                    if (componentList != null) {
                        componentList.add(position, checkBoxes);
                        priceList.add(position, priceValue);
                    }

                    subLayoutReplyForm.addView(checkGroupLayout);

                    buildBody(webViewSubNoticeBody, sectionQuestion.getContent(), "");

                    layoutReply.addView(layoutReplyChild, position);

                    inspectorData.add(position, new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // No need to handle optional question
                            if (isOptional) {
                                return true;
                            }

                            int count = checkGroupLayout.getChildCount();
                            for (int i = 0; i < count; i++) {
                                CheckBox checkedBox = (CheckBox) checkGroupLayout
                                        .getChildAt(i);
                                if (checkedBox.isChecked()) {
                                    layoutReplyChild.setBackground(getActivity()
                                            .getResources()
                                            .getDrawable(R.drawable.notice_detail_top_bg));
                                    return true;
                                }
                            }
                            layoutReplyChild.setBackground(getActivity().getResources()
                                    .getDrawable(R.drawable.notice_detail_top_alert_bg));
                            return false;
                        }
                    });

                    formData.add(position, new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            int count = checkGroupLayout.getChildCount();
                            int[] realAns = new int[count];
                            int index = 0;
                            for (int i = 0; i < count; i++) {
                                CheckBox checkedBox = (CheckBox) checkGroupLayout
                                        .getChildAt(i);
                                if (checkedBox.isChecked()) {
                                    realAns[index++] = i;
                                }
                            }
                            realAns = Arrays.copyOf(realAns, index);
                            // Nothing selected
                            if (realAns == null || realAns.length == 0) {
                                NoticeReply noticeReply = new NoticeReply();     // Empty
                                noticeReply.setQid(sectionQuestion.getId());
                                return noticeReply;
                            }
                            NoticeReply noticeReply = new NoticeReply(realAns);
                            noticeReply.setQid(sectionQuestion.getId());
                            return noticeReply;
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
                            if (formData.getReplyIntegers() == null || formData.getReplyIntegers().length == 0) {
                                // No choice was replied
                                return;
                            }
                            for (int i = 0; i < optionsSub.size(); i++) {
                                CheckBox checkedBox = (CheckBox) checkGroupLayout
                                        .getChildAt(i);
                                for (int j = 0; j < formData.getReplyIntegers().length; j++) {
                                    if (formData.getReplyIntegers()[j] == i) {
                                        checkedBox.setChecked(true);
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
                            return sectionQuestion.getId();
                        }
                    });

                    //question attachment
                    addAttachment(inflater, sectionQuestion.getAttachments(), subLayoutReplyForm);
                    break;
                }

                // Section feedback has no text watcher, so typing changes neither sections nor
                // totals.
                case Feedback: {
                    final EditText editText = (EditText) inflater.inflate(
                            R.layout.layout_notice_detail_reply_edittext, null);
                    // Keep the enclosing scroll view from stealing the touch while editing
                    if (view != null) {
                        editText.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent motionEvent) {
                                ((ScrollView) view).requestDisallowInterceptTouchEvent(
                                        motionEvent.getAction() != MotionEvent.ACTION_UP);
                                return false;
                            }
                        });
                    }

                    if (componentList != null) {
                        componentList.add(position, new ArrayList<View>());
                        priceList.add(position, priceValue);
                    }

                    final TextView textView = (TextView) inflater
                            .inflate(R.layout.layout_notice_detail_reply_textview, null);

                    subLayoutReplyForm.addView(!isNoticeFreezed ? editText : textView);

                    layoutReply.addView(layoutReplyChild, position);

                    inspectorData.add(position, new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // No need to handle optional question
                            if (!isNoticeFreezed && !isOptional
                                    && TextUtils.isEmpty(
                                            editText.getText().toString().trim())) {
                                layoutReplyChild.setBackground(getActivity()
                                        .getResources().getDrawable(
                                                R.drawable.notice_detail_top_alert_bg));
                                return false;
                            }
                            if (!isOptional)
                                layoutReplyChild.setBackground(getActivity()
                                        .getResources()
                                        .getDrawable(R.drawable.notice_detail_top_bg));
                            return true;
                        }
                    });

                    formData.add(position, new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            NoticeReply noticeReply = new NoticeReply(editText.getText().toString());
                            noticeReply.setQid(sectionQuestion.getId());
                            return noticeReply;
                        }

                        // Only the read-only text view is filled; the edit field is left as it is.
                        @Override
                        public void fillWith(NoticeReply formData) {
                            String s = TextUtils.isEmpty(formData.getReplyString()) ? "N/A"
                                    : formData.getReplyString();
                            textView.setText(s);
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            return sectionQuestion.getId();
                        }
                    });
                    //add question attachment
                    addAttachment(inflater, sectionQuestion.getAttachments(), subLayoutReplyForm);
                    break;
                }

                // ItemSet rows use the same quantity layout as ItemQuantities but have no text
                // watchers. Their amounts are counted when another change calls calculateAmount.
                case ItemSet:

                    ArrayList<EditText> itemEditTextList = new ArrayList<>();

                    for (int ii = 0; ii < optionsSub.size(); ii++) {

                        LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.layout_notice_detail_reply_quantity, null);
                        final TextView itv = (TextView) itemLayout.findViewById(R.id.textView_notice_detail_reply_quantity_item);
                        EditText itemEdit = (EditText) itemLayout.findViewById(R.id.editText_notice_detail_reply_quantity_item);
                        final LinearLayout subLayer = (LinearLayout) itemLayout.findViewById(R.id.ll_sub_layer);
                        itv.setText(optionsSub.get(ii));
                        subLayer.post(new Runnable() {
                            @Override
                            public void run() {
                                if (itv.getLineCount() >= 3) {
                                    LayoutParams params =
                                            (LayoutParams) subLayer.getLayoutParams();
                                    if (params == null) {
                                        params = new LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params.gravity = Gravity.CENTER_VERTICAL;
                                    }

                                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    subLayer.setLayoutParams(params);
                                }
                            }
                        });

                        if (isNoticeFreezed) {
                            itemEdit.setEnabled(false);
                        }
                        itemEditTextList.add(itemEdit);

                        subLayoutReplyForm.addView(itemLayout);

                        boolean hasPrice = false;
                        if (validatePrices(priceValue) && !priceValue.get(ii).equals(""))
                            hasPrice = true;

                        boolean hasRange = false;
                        if (sectionsNumRanges != null)
                            hasRange = true;

                        if (hasPrice && hasRange) {
                            if (sectionsNumRanges.get(ii).getMax() != -1)
                                itv.setText(setExtraTextStyle(itv.getText().toString(), priceValue.get(ii), sectionsNumRanges.get(ii)));
                            else
                                itv.setText(setExtraTextStyle(itv.getText().toString(), priceValue.get(ii), null));
                        } else if (hasPrice) {
                            itv.setText(setExtraTextStyle(itv.getText().toString(), priceValue.get(ii), null));
                        } else if (hasRange) {
                            if (sectionsNumRanges.get(ii).getMax() != -1)
                                itv.setText(setExtraTextStyle(itv.getText().toString(), null, sectionsNumRanges.get(ii)));
                            else
                                itv.setText(setExtraTextStyle(itv.getText().toString(), null, null));
                        }

                    }

                    // Final copies for use inside the anonymous classes below.
                    final List<String> options0 = optionsSub;
                    final List<NumRange> numRanges = sectionsNumRanges;
                    final ArrayList<EditText> itemEditTexts = itemEditTextList;
                    if (componentList != null) {
                        componentList.add(position, itemEditTexts);
                        priceList.add(position, priceValue);
                    }

                    buildBody(webViewSubNoticeBody, sectionQuestion.getContent(), "");

                    layoutReply.addView(layoutReplyChild, position);

                    if (itemEditTexts.size() > 0)
                        itemEditTexts.get(itemEditTexts.size()-1).clearFocus();

                    // Same rules as the sub-notice quantity check: optional lists only refresh
                    // range highlighting, required ones need every field filled.
                    inspectorData.add(position, new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // No need to handle optional question
                            if (isOptional) {
                                if (numRanges != null && numRanges.size() > 0) {
                                    updateQuantityBackground(numRanges, itemEditTexts, subLayoutReplyForm);
                                }
                                return true;
                            }

                            layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg));
                            boolean hasEmptyBox = false;
                            for (int i = 0; i < itemEditTexts.size(); i++) {
                                if (!isNoticeFreezed && TextUtils.isEmpty(itemEditTexts.get(i).getText().toString().trim())) {
                                    hasEmptyBox = true;
                                    layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_alert_bg));
                                    break;
                                }
                            }
                            if (hasEmptyBox && numRanges != null && !isNoticeFreezed) {
                                for (int i = 0; i < itemEditTexts.size(); i++) {
                                    View rootView = subLayoutReplyForm.getChildAt(i);
                                    rootView.setBackground(null);
                                }
                            } else if (!hasEmptyBox && numRanges != null && !isNoticeFreezed) {
                                updateQuantityBackground(numRanges, itemEditTexts, subLayoutReplyForm);
                                return true;
                            }

                            // It will be true only if there is no blank box in a non-optional question
                            return !hasEmptyBox || isNoticeFreezed;
                        }
                    });

                    formData.add(position, new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            int count = itemEditTexts.size();
                            int[] itemQuantities = new int[count];
                            for (int i = 0; i < count; i++) {
                                EditText editText = itemEditTexts.get(i);
                                int quant = 0;
                                try {
                                    quant = Integer.parseInt(editText.getText().toString());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                itemQuantities[i] = quant;
                            }
                            NoticeReply noticeReply = new NoticeReply(itemQuantities);
                            noticeReply.setQid(sectionQuestion.getId());
                            return noticeReply;
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
                            for (int i = 0; i < options0.size(); i++) {
                                if (itemEditTexts.get(i) == null || formData.getReplyIntegers() == null)
                                    continue;
                                itemEditTexts.get(i).setText("" + formData.getReplyIntegers()[i]);
                            }
                        }

                        @Override
                        public int getSubnoticeId() {
                            return 0;
                        }

                        @Override
                        public int getQuestionId() {
                            return sectionQuestion.getId();
                        }
                    });
                    //add question attachment
                    addAttachment(inflater, sectionQuestion.getAttachments(), subLayoutReplyForm);
                    break;

                case Attachment:

                    final Button chooseFileBtn = new Button(getActivity());
                    final ImageView imageViewSubnotice = new ImageView(getActivity());
                    chooseFileBtn.setText(R.string.label_choose_file);
                    if (componentList != null) {
                        componentList.add(position, new ArrayList<View>());
                        priceList.add(position, priceValue);
                    }
                    subLayoutReplyForm.addView(imageViewSubnotice);
                    subLayoutReplyForm.addView(chooseFileBtn);


                    // Optional and frozen questions pass and are painted normal. Otherwise a path
                    // stored under this question's id decides both the result and the background.
                    inspectorData.add(position, new FormCompletionInspector() {
                        @Override
                        public boolean isFormCompleted() {
                            // No need to handle optional question
                            if (isOptional || isNoticeFreezed) {
                                layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg));
                                return true;
                            }
                            boolean containsKey = mUploadImagePathMap.containsKey(String.valueOf(sectionQuestion.getId()));
                            layoutReplyChild
                                    .setBackground(getActivity().getResources()
                                            .getDrawable(containsKey ? R.drawable.notice_detail_top_bg
                                                    : R.drawable.notice_detail_top_alert_bg));
                            return containsKey;
                        }
                    });

                    formData.add(position, new NoticeReplyFormAdapter() {
                        @Override
                        public NoticeReply buildFrom() {
                            NoticeReply noticeReply =
                                    new NoticeReply(new String[] {
                                            mUploadImagePathMap.get(String.valueOf(sectionQuestion.getId())) });
                            noticeReply.setQid(sectionQuestion.getId());
                            return noticeReply;
                        }

                        @Override
                        public void fillWith(NoticeReply formData) {
                            String path = formData.getReplyStrings()[0];

                            if (!TextUtils.isEmpty(path)) {
                                if (!path.startsWith("http")) {
                                    CommonUtils.loadImage(getActivity(), imageViewSubnotice, path, layoutReplyForm.getWidth(), true, null);
                                    mUploadImagePathMap.put(String.valueOf(sectionQuestion.getId()), path);
                                } else {
                                    if (!TextUtils.isEmpty(mSid)) {
                                        String url = UhubFileUtils.addParameter(path, new String[]{"sid"}, new String[]{mSid}, true);
                                        CommonUtils.loadImage(getActivity(), imageViewSubnotice, url, layoutReplyForm.getWidth(), false, null);
                                    } else {
                                        ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalAdapter.PortalCallback<String>() {
                                            @Override
                                            public void onSuccess(String result) {
                                                mSid = result;
                                                String url = UhubFileUtils.addParameter(path, new String[]{"sid"}, new String[]{mSid}, true);
                                                CommonUtils.loadImage(getActivity(), imageViewSubnotice, url, layoutReplyForm.getWidth(), false, null);
                                            }

                                            @Override
                                            public void onFailure(int errorCode, String msg) {
                                                Logger.w("onFailure: getuHubSid");
                                            }
                                        });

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
                        return sectionQuestion.getId();
                    }});

                    if (!isNoticeFreezed) {
                        chooseFileBtn.setOnClickListener(new View.OnClickListener() {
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
                                // Routes the coming picker result to this question's form.
                                selectUploadImagePathQuestionId = sectionQuestion.getId();
                                startActivityForResult(intent, Constants.REQUEST_CODE_PICK_PHOTO);

                            }
                        });
                    } else {
                        chooseFileBtn.setVisibility(View.GONE);
                    }
                    // Unlike the other question types, the box is inserted after its adapters.
                    // Using the same position keeps them aligned anyway.
                    layoutReply.addView(layoutReplyChild, position);

                    break;
                }

                // Every question reaches this call. Feedback and Attachment bodies are built only
                // here, with their first price appended as grey HTML.
                String s = "";
                if (sectionQuestion.getQtype().equals(SectionQuestion.SectionQuestionType.Feedback)
                        || sectionQuestion.getQtype().equals(SectionQuestion.SectionQuestionType.Attachment))
                    s = (priceValue != null && priceValue.size() > 0)
                            ? setHtmlStyle(priceValue.get(0))
                            : "";
                buildBody(webViewSubNoticeBody, sectionQuestion.getContent(), s);
            }

            // Recomputed once, after every question of the section is in place.
            calculateAmount();
        }

        /**
         * Two-way bridge between one reply box and NoticeReply. buildFrom reads the inputs,
         * fillWith writes a saved or picked answer back, and the two ids say which sub-notice or
         * section question the box belongs to, 0 for neither.
         */
        private interface NoticeReplyFormAdapter {
            NoticeReply buildFrom();
            void fillWith(NoticeReply formData);
            int getSubnoticeId();
            int getQuestionId();
        }

        /**
         * One check per reply box. Several implementations also recolour their box to flag missing
         * answers.
         */
        private interface FormCompletionInspector {
            boolean isFormCompleted();
        }

        /**
         * Page callback. The adapter's implementation marks the notice dirty and refreshes the
         * pager.
         */
        public interface NoticeDetailFragmentListener {
            void onNoticeSigned(Notice notice);
        }
    }

    /**
     * Pager adapter over one child's pooled notice list. It creates pages on demand and forces a
     * page to be rebuilt once after its notice is reported signed.
     */
    public class NoticeDetailFragmentAdapter extends FragmentPagerAdapter {
        private ArrayList<Notice> noticeList;
        private Child child;
        /**
         * Notices whose page must be recreated. getItemPosition consumes each entry.
         */
        private HashSet<Notice> dirtyNoticeSet;

        public NoticeDetailFragmentAdapter(FragmentManager fm, ArrayList<Notice> noticeList,
                Child child) {
            super(fm);
            this.noticeList = noticeList;
            this.child = child;
            dirtyNoticeSet = new HashSet<>();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position,
            // so reused pages keep their original listener.
            return NoticeDetailFragment.newInstance(noticeList.get(position), child,
                    new NoticeDetailFragment.NoticeDetailFragmentListener() {
                        @Override
                        public void onNoticeSigned(Notice notice) {
                            dirtyNoticeSet.add(notice);
                            // notifyDataSetChanged makes the pager call getItemPosition for each
                            // page, which returns POSITION_NONE for the signed notice.
                            notifyDataSetChanged();
                        }
                    });
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE removes the page so it is rebuilt with fresh data. Removing
            // the entry first keeps later refreshes from rebuilding it again. Membership uses
            // Notice's equals and hashCode.
            if (object instanceof NoticeDetailFragment) {
                Notice notice = ((NoticeDetailFragment) object).getNotice();
                if (dirtyNoticeSet.contains(notice)) {
                    dirtyNoticeSet.remove(notice);
                    return POSITION_NONE;   // Force refresh
                }
            }
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // A null list gives an empty pager.
            return (noticeList != null) ? noticeList.size() : 0;
        }

        public Notice getNotice(int currentItem) {
            // Returns null only for a null or empty list. Any other call must pass a valid page
            // index.
            if (noticeList != null && noticeList.size() > 0) {
                return noticeList.get(currentItem);
            }
            return null;
        }

        public Child getChild() {
            return child;
        }
    }
}
