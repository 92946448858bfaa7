/*
 * Shows one page per notice in a swipeable pager and builds, for each page, a reply form shaped by
 * the notice type. The activity chooses the list: a single notice from the message centre, or a
 * list taken from the child's notice pool by mode index. It hands that list to a fragment-pager
 * adapter. Each page's fragment inflates the reply widgets and keeps four parallel lists (widgets,
 * prices, reply builders, completion checks) matched to the children of the reply layout. It adds
 * or removes follow-up section questions as answers change and keeps a running price total. Notice
 * metadata arrives later from the portal, and downloads run on background looper threads that the
 * activity interrupts when it is destroyed.
 */
package org.lanvalix.mmct.parentapp.teacher;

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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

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
import org.lanvalix.mmct.parentapp.model.NoticeBasicInfo;
import org.lanvalix.mmct.parentapp.model.NoticeReply;
import org.lanvalix.mmct.parentapp.model.NumRange;
import org.lanvalix.mmct.parentapp.model.SectionData;
import org.lanvalix.mmct.parentapp.model.SectionQuestion;
import org.lanvalix.mmct.parentapp.model.Semester;
import org.lanvalix.mmct.parentapp.model.SubNotice;
import org.lanvalix.mmct.parentapp.model.portal.DefaultPortalCallback;
import org.lanvalix.mmct.parentapp.model.portal.PortalAdapter;
import org.lanvalix.mmct.parentapp.ui.ExtraActivityView;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.Constants;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.utils.DownHandler;
import org.lanvalix.mmct.parentapp.utils.DownloadService;
import org.lanvalix.mmct.parentapp.utils.FileUtils;
import org.lanvalix.mmct.parentapp.utils.UhubFileUtils;

/**
 * Hosts the pager and listens for app-wide events. It registers with ParentApp in onCreate and
 * unregisters in onDestroy. It closes itself when session renewal fails or the child relation is
 * lost, and it shows the upgrade dialog when the app asks for a forced-upgrade check.
 */
public class NoticeDetailActivity extends BaseActivity implements ParentApp.ParentAppListener {

    private static final String TAG = NoticeDetailActivity.class.getSimpleName();
    private ViewPager pager;
    private NoticeDetailFragmentAdapter adapter;

    /**
     * Selects which list of the child's notice pool feeds the pager. It is 0 when the page came
     * from the message centre, and it is written to saved state so that recreation reads the same
     * list.
     */
    private int modeIndex;

    /**
     * True when the activity was opened for a single message-centre item; the pager then holds
     * only that one notice instead of a pooled list.
     */
    private boolean fromMessageCentre = false;

    /**
     * Static, so one reference is shared by every activity instance and every page fragment. Each
     * download started by a fragment overwrites it, and onDestroy interrupts whichever thread is
     * stored last.
     */
    private static Thread downloadThread = null;

    @Override
    protected int setLayoutId() {
        return R.layout.fragment_pager_teacher_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with removeListener in onDestroy, so app callbacks reach this activity only while
        // it exists.
        ParentApp.getInstance().addListener(this);

        // On first launch there is no saved state, so the intent extras are read instead. Both
        // sources use the same keys, which onSaveInstanceState writes back with identical names.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        fromMessageCentre = savedInstanceState.getBoolean("key.is.message.item", false);
        Child child = savedInstanceState.getParcelable("key.child");
        Notice notice = savedInstanceState.getParcelable("key.notice");
        int semesterId = savedInstanceState.getInt("key.semester.id");

        ArrayList<Notice> noticeList;
        // A message-centre item gives a one-element list built from the notice extra. Otherwise
        // the list is shared with the child's notice pool, chosen by the saved or passed mode
        // index.
        if (fromMessageCentre) {
            modeIndex = 0;
            Notice msgNotice = savedInstanceState.getParcelable("key.notice");
            noticeList = new ArrayList<>();
            noticeList.add(msgNotice);
        } else {
            modeIndex = savedInstanceState.getInt("key.mode.index");
            noticeList = ParentApp.getNoticePool(child).getList(modeIndex);
        }

        // The up button and the child's name as title are only set when a child was passed.
        if (child != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            tvActionBarTitle.setText(child.getName());
        }

        adapter = new NoticeDetailFragmentAdapter(getFragmentManager(), noticeList, child, semesterId);
        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // indexOf relies on Notice equality to find the opened notice; when it is absent the pager
        // stays on its first page.
        int index = noticeList.indexOf(notice);
        if (index >= 0) {
            pager.setCurrentItem(index);
        }
    }

    @Override
    protected void onDestroy() {
        ParentApp.getInstance().removeListener(this);
        // The stored download thread is interrupted and the static reference cleared, so a later
        // download starts from a null reference.
        if(null != downloadThread) {
            downloadThread.interrupt();
            downloadThread = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // getNotice returns null for an empty list, and nothing is written in that case or when
        // there is no child. Recreation then falls back to the intent extras in onCreate.
        Notice currentNotice = adapter.getNotice(pager.getCurrentItem());
        Child currentChild = adapter.getChild();
        if (currentNotice != null && currentChild != null) {
            outState.putParcelable("key.notice", adapter.getNotice(pager.getCurrentItem()));
            outState.putParcelable("key.child", adapter.getChild());
            outState.putInt("key.mode.index", modeIndex);
            outState.putInt("key.semester.id", adapter.getSemesterId());
            outState.putBoolean("key.is.message.item", fromMessageCentre);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item is still passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        // Only a failed renewal matters here: the activity reports RESULT_CANCELED and closes. A
        // successful renewal leaves it open.
        if (!success) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onNoRelation(Child currentChild) {
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        ParentApp.getInstance().showUpgradeDialog(this, isForceUpgrade);
    }

    /**
     * Adapter class to load the notice detail pages
     */
    public class NoticeDetailFragmentAdapter extends FragmentPagerAdapter {

        /**
         * Same list object that onCreate built or took from the notice pool; pages index straight
         * into it.
         */
        private ArrayList<Notice> noticeList;
        private Child child;
        /**
         * Notices signed since the pager last asked for positions. getItemPosition drains this set
         * so that only those pages are rebuilt.
         */
        private HashSet<Notice> dirtyNoticeSet;
        private int semesterId;

        public NoticeDetailFragmentAdapter(FragmentManager fm, ArrayList<Notice> noticeList, Child child, int semesterId) {
            super(fm);
            this.noticeList = noticeList;
            this.child = child;
            this.semesterId = semesterId;
            this.dirtyNoticeSet = new HashSet<>();
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is created whenever the pager needs this position. The listener
            // records a signed notice and calls notifyDataSetChanged, which makes the pager query
            // getItemPosition again.
            return NoticeDetailFragment.newInstance(noticeList.get(position), child, semesterId, new NoticeDetailFragment.NoticeDetailFragmentListener() {

                @Override
                public void onNoticeSigned(Notice notice) {
                    dirtyNoticeSet.add(notice);
                    notifyDataSetChanged();
                }

            });
        }

        @Override
        public int getItemPosition(Object object) {
            // For a fragment whose notice is in the dirty set, the notice is removed from the set
            // and POSITION_NONE is returned, so the pager discards and rebuilds that page once.
            // Example: signing notice A puts A in the set; the next query for A's fragment returns
            // POSITION_NONE and empties the set, and later queries fall through to the default.
            if (object instanceof NoticeDetailFragment) {
                NoticeDetailFragment fragment = (NoticeDetailFragment) object;
                Notice notice = fragment.getNotice();
                if (dirtyNoticeSet.contains(notice)) {
                    dirtyNoticeSet.remove(notice);
                    return POSITION_NONE;
                }
            }
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return noticeList != null ? noticeList.size() : 0;
        }

        public Notice getNotice(int position) {
            // Null is returned only for an empty or null list; any other position must be within
            // the list.
            if (noticeList != null && noticeList.size() > 0) {
                return noticeList.get(position);
            }
            return null;
        }

        public Child getChild() {
            return child;
        }

        public int getSemesterId() {
            return semesterId;
        }
    }

    /**
     * One notice page. onCreateView builds the metadata header, the body web views and a reply
     * form for the main notice, then a block for each subnotice. It also inserts section-question
     * blocks on demand. Every reply block contributes one entry to each of four parallel lists,
     * and these lists are indexed by the same positions as layoutReply's children.
     */
    public static class NoticeDetailFragment extends Fragment {

        /**
         * Fixed pattern in the US locale. Notice timestamps are in seconds and are multiplied by
         * 1000 before formatting.
         */
        private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd, HH:mm", Locale.US);
        private Child child;
        private Notice notice;
        private WebView webViewIntroductoryBody;
        private WebView webViewBody;
        private NoticeDetailFragmentListener listener;
        private LinearLayout layoutIntro;
        private LinearLayout layoutReply;
        private LinearLayout totalPriceLayout;
        private LinearLayout layoutReplyForm;
        private LinearLayout layoutReplyFormRoot;
        private TextView textViewDeadlineDate;
        private TextView textViewReleaseDate;
        private TextView textViewPaymentDeadlineDate;
        private TextView textViewPaymentAmount;
        private TextView textViewCreationDate;
        private TextView textViewTitle, textViewAssignUser, textViewAssignClass, textViewCreatedBy;
        private LinearLayout layoutMainNoticeAttachment, tableRowAssignUser, tableRowPaymentDeadline;
        private Button buttonDownloadStatistics;

        /**
         * Per reply block, the widgets whose state affects price: EditTexts, RadioButtons,
         * CheckBoxes, an ExtraActivityView, or an empty list for blocks with only a fixed price.
         * Main notice first, then subnotices, with section questions inserted at their view
         * positions.
         */
        private ArrayList<ArrayList<? extends View>> componentList;
        /**
         * Per reply block, the price strings, parallel to componentList. calculateAmount only sums
         * when both lists have the same size.
         */
        private ArrayList<List<String>> priceList;
        /**
         * Per reply block, an adapter that converts widgets to a NoticeReply and back. Its
         * position matches the block's child position in layoutReply, which
         * removeSectionQuestionView relies on.
         */
        private ArrayList<NoticeReplyFormAdapter> formData;
        /**
         * Per reply block, a completion check. Its order and positions match formData.
         */
        private ArrayList<FormCompletionInspector> inspectorData;
        private int semesterId;
        /**
         * Recomputed from zero on every calculateAmount call.
         */
        private double totalPrice;
        /**
         * Chosen upload image paths. The key is "attach" for the main notice, the subnotice id as
         * text for a subnotice, and the question id as text for a section question. The completion
         * checks test key presence.
         */
        private HashMap<String, String> mUploadImagePathMap = new HashMap<>();
        /**
         * Question id of the section Attachment block whose picker is open. It is 0 when the
         * picker was opened by the main notice or a subnotice, and it is reset to 0 once the
         * result is delivered to the matching form.
         */
        private int selectUploadImagePathQuestionId;
        /**
         * Range state per quantity row, keyed by the row view's hashCode. It is created lazily by
         * updateQuantityBackground.
         */
        private SparseBooleanArray rangeIndicator;
        /**
         * Subnotice whose picker is open. It is set in the button handler together with the fields
         * below, because onActivityResult later needs this context to place the result.
         */
        private SubNotice subnotice;
        /**
         * Cached sid. Once any request returns one, later image loads, body builds and attachment
         * opens reuse it instead of asking the portal again.
         */
        private String mSid = "";
        /**
         * True between a subnotice picker click and the matching photo result, so onActivityResult
         * routes the file to that subnotice instead of the main notice.
         */
        private AtomicBoolean isSubnotice=new AtomicBoolean(false);
        boolean subnoticeIsNoticeFreezed;
        LinearLayout subnoticeLayoutReplyChild;
        LayoutInflater subnoticeInflater;
        View subnoticeView;

        /**
         * Returns whether a reply block is complete. Several implementations also repaint the
         * block's background as a side effect.
         */
        private interface FormCompletionInspector {
            boolean isFormCompleted();
        }

        /**
         * Bridges widgets and a NoticeReply. buildFrom reads the widgets, and fillWith writes a
         * stored reply back into them. getSubnoticeId is 0 except for subnotice blocks, and
         * getQuestionId is 0 except for section questions.
         */
        private interface NoticeReplyFormAdapter {
            NoticeReply buildFrom();
            int getSubnoticeId();
            void fillWith(NoticeReply notice);
            int getQuestionId();
        }

        public Notice getNotice() {
            return this.notice;
        }

        /**
         * The fields are assigned directly rather than through arguments. After recreation they
         * come back from the values written in onSaveInstanceState, which restores child, notice
         * and semester id only.
         */
        public static Fragment newInstance(Notice noticeObject, Child childObject, int semesterId, NoticeDetailFragmentListener listener) {
            Fragment fragment = new NoticeDetailFragment();
            ((NoticeDetailFragment) fragment).notice = noticeObject;
            ((NoticeDetailFragment) fragment).child = childObject;
            ((NoticeDetailFragment) fragment).listener = listener;
            ((NoticeDetailFragment) fragment).semesterId = semesterId;
            return fragment;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Same keys the activity uses, read back at the start of onCreateView.
            outState.putParcelable("key.child", child);
            outState.putParcelable("key.notice", notice);
            outState.putInt("key.semester.id", semesterId);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // On recreation the fragment is rebuilt without newInstance, so the model fields are
            // restored from the bundle before the view uses them.
            if (savedInstanceState != null) {
                child = savedInstanceState.getParcelable("key.child");
                notice = savedInstanceState.getParcelable("key.notice");
                semesterId = savedInstanceState.getInt("key.semester.id");
            }

            // The touch listeners below cast this root view to ScrollView, so the layout's root
            // has to be one.
            View view = inflater.inflate(R.layout.activity_teacher_notice_detail, null);
            textViewTitle = view.findViewById(R.id.textView_notice_detail_title);
            tableRowAssignUser = view.findViewById(R.id.ll_notice_detail_assign_user);
            tableRowPaymentDeadline = view.findViewById(R.id.ll_notice_detail_payment_deadline);
            textViewAssignClass = view.findViewById(R.id.textView_notice_detail_assign_class);
            textViewAssignUser = view.findViewById(R.id.textView_notice_detail_assign_user);
            textViewCreationDate = view.findViewById(R.id.textView_notice_detail_creation_date);
            textViewReleaseDate = view.findViewById(R.id.textView_notice_detail_release_date);
            textViewDeadlineDate = view.findViewById(R.id.textView_notice_detail_deadline_date);
            textViewPaymentDeadlineDate = view.findViewById(R.id.textView_notice_detail_payment_deadline_date);
            textViewCreatedBy = view.findViewById(R.id.textView_notice_detail_created_by);
            buttonDownloadStatistics = view.findViewById(R.id.button_download_statistics);
            layoutMainNoticeAttachment = view.findViewById(R.id.linearLayout_main_notice_attachment);
            textViewPaymentAmount = view.findViewById(R.id.textview_payment_amount);
            totalPriceLayout = view.findViewById(R.id.linearLayout_total_price);
            layoutIntro = view.findViewById(R.id.linearLayout_notice_detail_upper);
            layoutReply = view.findViewById(R.id.linearLayout_notice_detail_lower);

            // Fresh lists for each view creation, so a rebuilt page does not keep entries for
            // widgets that no longer exist.
            componentList = new ArrayList<>();
            priceList = new ArrayList<>();
            formData = new ArrayList<>();
            inspectorData = new ArrayList<>();

            if (notice != null) {

                // A notice that is already replied or overdue is frozen: inputs are disabled or
                // replaced by text, and several completion checks skip their validation.
                final boolean isNoticeFreezed = notice.isReplied() || notice.getNoticeStatus().equals(Notice.NoticeStatus.Overdue);

                // Without a positive semester id, the semesters are fetched and the first one in
                // the list is used. An empty or null result silently does nothing.
                buttonDownloadStatistics.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (semesterId > 0) {
                            downloadStatistics(notice.getSequence(), semesterId);
                        } else {
                            ParentApp.getPortalAdapter().getNoticeSemesters(new DefaultPortalCallback<List<Semester>>(NoticeDetailFragment.this.getActivity()) {
                                @Override
                                public void onSuccess(List<Semester> semesters) {
                                    if (semesters == null || semesters.isEmpty()) {
                                        return;
                                    }
                                    downloadStatistics(notice.getSequence(), semesters.get(0).getId());
                                }
                            });
                        }
                    }
                });

                // The intro web view exists only when the cached notice has an introduction. The
                // portal callback later fills it through buildBody.
                if (!notice.getIntroduction().isEmpty()) {
                    LinearLayout layoutNoticeIntro = (LinearLayout) inflater.inflate(R.layout.notice_introductory_box, layoutIntro);
                    webViewIntroductoryBody = layoutNoticeIntro.findViewById(R.id.webView_notice_introductory_body);
                    webViewIntroductoryBody.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                    webViewIntroductoryBody.getSettings().setLoadWithOverviewMode(true);
                }

                // inflate with a root attaches the layout and returns that root, so
                // layoutNoticeDetailReply is layoutReply itself and the finds search the attached
                // content.
                LinearLayout layoutNoticeDetailReply = (LinearLayout) inflater.inflate(R.layout.notice_detail_reply, layoutReply);
                webViewBody = layoutNoticeDetailReply.findViewById(R.id.webView_notice_detail_body);
                layoutReplyForm = layoutNoticeDetailReply.findViewById(R.id.linearLayout_notice_detail_reply);
                layoutReplyFormRoot = layoutNoticeDetailReply.findViewById(R.id.ll_root_detail_reply);

                // Lists from the notice model. The price list is padded in place below, which
                // changes the notice's own list.
                final ArrayList<String> options = notice.getOptions();
                final ArrayList<String> prices = notice.getPrices();
                final ArrayList<NumRange> numRangeList = notice.getNumRangeList();

                // Pads prices with empty strings so each option has a price slot. Example: 3
                // options and prices ["5"] gives ["5","",""]; an empty price list is left alone.
                if (validatePrices(prices) && options.size() > prices.size()) {
                    for (int i = 0; i < options.size() - prices.size(); i++) {
                        prices.add("");
                    }
                }

                // Each handled type appends exactly one entry to componentList, priceList,
                // inspectorData and formData, so the main notice's block is at position 0. The
                // default type appends nothing.
                switch (notice.getNoticeType()) {
                    case ReadOnly:

                        // if this notice is  not an auto sign type, and teacher havent signed
                        if (!notice.isAutoSignReadOnly() && !notice.isReplied()) {
                            // The acknowledgement checkbox appears only for a notice that is not
                            // auto-signed and not yet replied.
                            CheckBox chk = (CheckBox) inflater.inflate(R.layout.layout_notice_detail_auto_reply_checkbox, null);
                            layoutReplyForm.addView(chk);
                        }

                        // An empty component list makes calculateAmount treat this block as a
                        // fixed price read from its first price.
                        componentList.add(new ArrayList());
                        priceList.add(prices);
                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {
                                return true;
                            }
                        });
                        formData.add(new NoticeReplyFormAdapter() {
                            @Override
                            public NoticeReply buildFrom() {
                                return new NoticeReply();
                            }

                            @Override
                            public int getSubnoticeId() {
                                return 0;
                            }

                            @Override
                            public void fillWith(NoticeReply reply) {

                            }

                            @Override
                            public int getQuestionId() {
                                return 0;
                            }
                        });
                        break;

                    case Comment:

                        // Free-text reply. Typing non-blank text shows section 0's follow-up
                        // questions, and blanking it removes them.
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
                                // Only the first section entry applies to a comment. The entry is
                                // parsed as an integer section id and looked up in the notice's
                                // section data.
                                if (hasSection(notice.getSections(), 0)) {
                                    int sectionNumber = Integer.valueOf(notice.getSections().get(0));
                                    SectionData section = findSection(sectionNumber);

                                    try {
                                        // Spaces are stripped before the length test, so text made
                                        // only of spaces counts as empty and removes the
                                        // follow-ups.
                                        if (s.toString().replace(" ", "").length() == 0) {
                                            //remove
                                            if (section != null) {
                                                removeSectionQuestionView(section.getQuestion());
                                            }
                                        } else {
                                            //add
                                            if (section != null) {
                                                // The insertion starts after the main reply root.
                                                // addSectionQuestionView skips questions that are
                                                // already shown, so repeated keystrokes do not
                                                // duplicate them.
                                                addSectionQuestionView(layoutReply.indexOfChild(layoutReplyFormRoot),
                                                        section,
                                                        inflater,
                                                        isNoticeFreezed,
                                                        view,
                                                        formData,
                                                        inspectorData);
                                            }
                                        }
                                    } catch (Exception ignore) {
                                        // Any failure while adding, including a bad section id,
                                        // falls back to removing the section's questions.
                                        ignore.printStackTrace();

                                        if (section != null) {
                                            removeSectionQuestionView(section.getQuestion());
                                        }
                                    }
                                }
                            }
                        });
                        // Stop the parent ScrollView from intercepting touches while the EditText is touched
                        editText.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                ((ScrollView) view).requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
                                // Returning false lets the EditText still handle the touch; only
                                // the ScrollView's interception is paused until the finger lifts.
                                return false;
                            }
                        });

                        componentList.add(new ArrayList());
                        priceList.add(prices);
                        final TextView textView = (TextView) inflater.inflate(R.layout.layout_notice_detail_reply_textview, null);

                        // A frozen notice shows the read-only TextView, which fillWith fills.
                        // Otherwise the editable field is shown.
                        layoutReplyForm.addView(!isNoticeFreezed ? editText : textView);

                        // A comment never blocks completion, even when empty.
                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {
                                return true;
                            } // by-pass

                        });

                        formData.add(new NoticeReplyFormAdapter() {
                            @Override
                            public NoticeReply buildFrom() {
                                // The raw text is sent, including leading or trailing spaces.
                                return new NoticeReply(editText.getText().toString());
                            }

                            @Override
                            public int getSubnoticeId() {
                                return 0;
                            }

                            @Override
                            public void fillWith(NoticeReply reply) {
                                // An empty stored reply is shown as "N/A", and the follow-up
                                // sections are then not restored.
                                String replyText = TextUtils.isEmpty(reply.getReplyString()) ? "N/A" : reply.getReplyString();
                                textView.setText(replyText);
                                // Auto conditional assign  section to reply
                                if (hasSection(notice.getSections(), 0) && !"N/A".equals(replyText)) {
                                    // Restoring a non-empty stored reply also rebuilds section 0's
                                    // questions, so a replied notice shows its follow-ups again.
                                    int sectionNumber = Integer.valueOf(notice.getSections().get(0));
                                    SectionData section = findSection(sectionNumber);
                                    addSectionQuestionView(layoutReply.indexOfChild(layoutReplyFormRoot),
                                            section,
                                            inflater,
                                            isNoticeFreezed,
                                            view,
                                            formData,
                                            inspectorData);
                                }
                            }

                            @Override
                            public int getQuestionId() {
                                return 0;
                            }
                        });

                        break;

                    case ItemQuantities:

                        // One EditText per option, in option order; buildFrom and fillWith index
                        // replies by this position.
                        final ArrayList<EditText> itemEditTextList = new ArrayList<>();

                        for (int i = 0; i < options.size(); i++) {

                            LinearLayout itemContainer = (LinearLayout) inflater.inflate(R.layout.layout_notice_detail_reply_quantity, null);

                            final TextView itv = itemContainer.findViewById(R.id.textView_notice_detail_reply_quantity_item);
                            final EditText editTextItem = itemContainer.findViewById(R.id.editText_notice_detail_reply_quantity_item);
                            // Captured so the watcher knows which option, and so which section
                            // entry, it belongs to.
                            final int index = i;
                            final LinearLayout llSubLayer = itemContainer.findViewById(R.id.ll_sub_layer);

                            // The option label is bolded across its full length before price or
                            // range text is appended.
                            SpannableStringBuilder optionText = new SpannableStringBuilder(options.get(i));
                            optionText.setSpan(new StyleSpan(Typeface.BOLD), 0, options.get(i).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            itv.setText(optionText);

                            editTextItem.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    // Each option can own a section in the same position of the
                                    // section list. A count of zero hides its questions and a
                                    // positive count shows them.
                                    if (hasSection(notice.getSections(), index)) {
                                        int sectionNumber = Integer.valueOf(notice.getSections().get(index));
                                        SectionData section = findSection(sectionNumber);
                                        try {
                                            // Example: "3" adds the questions and "0" removes
                                            // them. Empty or non-numeric text makes
                                            // Integer.valueOf throw, and the catch below removes
                                            // them as well.
                                            if (Integer.valueOf(s.toString()) == 0) {
                                                //remove,
                                                if (section != null) {
                                                    removeSectionQuestionView(section.getQuestion());

                                                }
                                            } else {
                                                //add
                                                if (section != null) {
                                                    addSectionQuestionView(layoutReply.indexOfChild(layoutReplyFormRoot),
                                                            section,
                                                            inflater,
                                                            isNoticeFreezed,
                                                            view,
                                                            formData,
                                                            inspectorData);
                                                }
                                            }
                                        } catch (Exception ignore) {
                                            ignore.printStackTrace();

                                            if (section != null) {
                                                // Returns early when the section has no question
                                                // list to remove.
                                                if (section.getQuestion() == null) return;
                                                removeSectionQuestionView(section.getQuestion());
                                            }

                                        }

                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Recomputed after every edit, whether or not a section was
                                    // found.
                                    calculateAmount();
                                }
                            });

                            // A frozen notice keeps the stored quantities visible but not
                            // editable.
                            if (isNoticeFreezed) {
                                editTextItem.setEnabled(false);
                            }

                            boolean hasNumber = validatePrices(prices) && !prices.get(i).equals("");
                            boolean hasRange = numRangeList != null;
                            // A range whose max is -1 adds no range text. Example: price "10" with
                            // max -1 shows only the price suffix, while max 5 shows both suffixes.
                            if (hasNumber && hasRange) {
                                //set both numbered and range text
                                if (numRangeList.get(i).getMax() != -1) {
                                    itv.setText(setExtraTextStyle(itv.getText().toString(), prices.get(i), numRangeList.get(i)));
                                } else {
                                    itv.setText(setExtraTextStyle(itv.getText().toString(), prices.get(i), null));
                                }
                            } else if (hasNumber) {
                                //set only number text
                                itv.setText(setExtraTextStyle(itv.getText().toString(), prices.get(i), null));
                            } else if (hasRange) {
                                //set only range text
                                if (numRangeList.get(i).getMax() != -1) {
                                    itv.setText(setExtraTextStyle(itv.getText().toString(), null, numRangeList.get(i)));
                                } else {
                                    itv.setText(setExtraTextStyle(itv.getText().toString(), null, null));
                                }
                            }

                            itemEditTextList.add(editTextItem);
                            // Posted so it runs after layout, when the label's line count is
                            // known. A label wrapping to three or more lines makes the row wrap
                            // its content height.
                            llSubLayer.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (itv.getLineCount() >= 3) {
                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llSubLayer.getLayoutParams();
                                        if (params == null) {
                                            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            params.gravity = Gravity.CENTER_VERTICAL;
                                        }
                                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        llSubLayer.setLayoutParams(params);
                                    }
                                }
                            });
                            layoutReplyForm.addView(itemContainer);
                        }

                        // The EditTexts make calculateAmount use quantity × price for this block.
                        componentList.add(itemEditTextList);
                        priceList.add(prices);

                        if (itemEditTextList.size() > 0) {
                            // clear focus from the last item
                            itemEditTextList.get(itemEditTextList.size() - 1).clearFocus();
                        }

                        // Always completes. When ranges exist and the notice is editable, it
                        // repaints out-of-range rows.
                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {
                                if (null != numRangeList && !isNoticeFreezed) {
                                    updateQuantityBackground(numRangeList, itemEditTextList, layoutReplyForm);
                                }

                                return true;
                            }

                        });

                        formData.add(new NoticeReplyFormAdapter() {
                            @Override
                            public NoticeReply buildFrom() {
                                // Each field becomes an integer in option order, and a blank or
                                // unparsable field becomes 0. Example: "2", "", "x" gives {2, 0,
                                // 0}.
                                final int length = itemEditTextList.size();
                                int[] numbers = new int[length];
                                for (int i = 0; i < length; i++) {
                                    try {
                                        numbers[i] = Integer.parseInt(itemEditTextList.get(i).getText().toString());
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        numbers[i] = 0;
                                    }
                                }
                                return new NoticeReply(numbers);
                            }

                            @Override
                            public int getSubnoticeId() {
                                return 0;
                            }

                            @Override
                            public void fillWith(NoticeReply reply) {
                                // The stored integers are indexed by option position, so the
                                // stored array must have at least as many entries as there are
                                // options.
                                for (int i = 0; i < options.size(); i++) {
                                    itemEditTextList.get(i).setText("" + reply.getReplyIntegers()[i]);
                                }
                            }

                            @Override
                            public int getQuestionId() {
                                return 0;
                            }
                        });

                        break;
                    case ECAAck:
                    case Choice:

                        // ECAAck shares the single-choice form with Choice.
                        final ArrayList<RadioButton> buttons = new ArrayList<>();
                        final RadioGroup radioGroup = (RadioGroup) inflater.inflate(R.layout.layout_notice_detail_reply_radiogroup, null);

                        for (int i = 0; i < options.size(); i++) {
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.layout_notice_detail_reply_radiobutton, null);
                            radioButton.setText(options.get(i));
                            // The button id is the option index, so getCheckedRadioButtonId
                            // returns the option index, or -1 when nothing is chosen.
                            radioButton.setId(i);
                            buttons.add(radioButton);
                            if (isNoticeFreezed) {
                                radioButton.setClickable(false);
                            }

                            // A non-empty price for this option appends a gray price suffix.
                            if (validatePrices(prices) && !prices.get(i).equals("")) {
                                radioButton.setText(setExtraTextStyle(radioButton.getText().toString(), prices.get(i), null));
                            }

                            radioGroup.addView(radioButton);
                        }

                        componentList.add(buttons);
                        priceList.add(prices);

                        // Switching choice first removes the questions of every section listed for
                        // the notice, then shows only the chosen option's section. A section entry
                        // that cannot be parsed is skipped.
                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                //remove any exisitng questions
                                if (notice.getSections() != null && notice.getSections().size() > 0) {
                                    for (int i = 0; i < notice.getSections().size(); i++) {
                                        String sectionNumberStr = notice.getSections().get(i);
                                        if (!TextUtils.isEmpty(sectionNumberStr)) {

                                            try {
                                                SectionData section = findSection(Integer.parseInt(sectionNumberStr));
                                                if (section != null) {
                                                    removeSectionQuestionView(section.getQuestion());
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                // checkedId is the option index, so it selects the section entry
                                // at that same position.
                                if (hasSection(notice.getSections(), checkedId)) {

                                    int sectionNumber = Integer.valueOf(notice.getSections().get(checkedId));
                                    SectionData section = findSection(sectionNumber);
                                    if (section != null) {
                                        addSectionQuestionView(layoutReply.indexOfChild(layoutReplyFormRoot),
                                                section,
                                                inflater,
                                                isNoticeFreezed,
                                                view,
                                                formData,
                                                inspectorData);
                                    }
                                }
                                // Recomputed after each choice so the checked button's price is
                                // counted.
                                calculateAmount();
                            }
                        });

                        layoutReplyForm.addView(radioGroup);

                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {
                                // Complete only when some option is chosen.
                                return radioGroup.getCheckedRadioButtonId() > -1;
                            }

                        });

                        formData.add(new NoticeReplyFormAdapter() {
                            @Override
                            public NoticeReply buildFrom() {
                                // The reply is a one-element array holding the chosen option
                                // index, or -1 when none is chosen.
                                return new NoticeReply(new int[]{radioGroup.getCheckedRadioButtonId()});
                            }

                            @Override
                            public int getSubnoticeId() {
                                return 0;
                            }

                            @Override
                            public void fillWith(NoticeReply reply) {
                                ((RadioButton) radioGroup.getChildAt(reply.getReplyIntegers()[0])).setChecked(true);
                                // Marks the group unclickable after showing a stored answer; the
                                // buttons' own clickability was set when they were built.
                                radioGroup.setClickable(false);
                            }

                            @Override
                            public int getQuestionId() {
                                return 0;
                            }
                        });

                        break;
                    case Choices:

                        // Multiple choice. Each checked option can show its own section's
                        // questions.
                        final ArrayList<CheckBox> boxes = new ArrayList<>();
                        final LinearLayout checkboxLayout = (LinearLayout) inflater.inflate(R.layout.layout_notice_detail_reply_checkgroup, null);

                        for (int i = 0; i < options.size(); i++) {

                            CheckBox checkbox = (CheckBox) inflater.inflate(R.layout.layout_notice_detail_reply_checkbox, null);
                            checkbox.setText(options.get(i));
                            boxes.add(checkbox);
                            if (validatePrices(prices) && !prices.get(i).equals("")) {
                                checkbox.setText(setExtraTextStyle(checkbox.getText().toString(), prices.get(i), null));
                            }

                            // Captured so the listener maps this box to the section entry at the
                            // same position.
                            final int index = i;
                            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Checking a box adds its section's questions after the main
                                    // reply block, and unchecking removes them. Boxes without a
                                    // section entry only change the total.
                                    if (hasSection(notice.getSections(), index)) {
                                        int sectionNumber = Integer.valueOf(notice.getSections().get(index));

                                        SectionData section = findSection(sectionNumber);
                                        //add notice detail reply items after the selected item
                                        if (isChecked) {

                                            addSectionQuestionView(layoutReply.indexOfChild(layoutReplyFormRoot),
                                                    section,
                                                    inflater,
                                                    isNoticeFreezed,
                                                    view,
                                                    formData,
                                                    inspectorData);
                                        } else {
                                            if (section != null) {
                                                removeSectionQuestionView(section.getQuestion());
                                            }
                                        }


                                    }
                                    calculateAmount();
                                }
                            });

                            if (isNoticeFreezed) {
                                checkbox.setClickable(false);
                            }

                            checkboxLayout.addView(checkbox);
                        }

                        componentList.add(boxes);
                        priceList.add(prices);

                        layoutReplyForm.addView(checkboxLayout);

                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {

                                // Complete when at least one box is checked.
                                for (int i = 0; i < checkboxLayout.getChildCount(); i++) {
                                    CheckBox item = (CheckBox) checkboxLayout.getChildAt(i);
                                    if (item.isChecked()) {
                                        return true;
                                    }
                                }
                                return false;
                            }

                        });

                        formData.add(new NoticeReplyFormAdapter() {
                            @Override
                            public NoticeReply buildFrom() {
                                // Collects the positions of checked boxes and then trims the
                                // array. Example: four boxes with the 2nd and 4th checked gives
                                // {1, 3}.
                                final int length = checkboxLayout.getChildCount();
                                int[] integers = new int[length];

                                int count = 0;
                                for (int i = 0; i < length; i++) {
                                    if (((CheckBox) checkboxLayout.getChildAt(i)).isChecked()) {
                                        integers[count++] = i;
                                    }
                                }
                                integers = Arrays.copyOf(integers, count);
                                return new NoticeReply(integers);
                            }

                            @Override
                            public int getSubnoticeId() {
                                return 0;
                            }

                            @Override
                            public void fillWith(NoticeReply reply) {
                                // Checks each box whose position appears in the stored array.
                                // Example: stored {0, 2} checks the 1st and 3rd boxes.
                                for (int i = 0; i < options.size(); i++) {
                                    CheckBox checkbox = (CheckBox) checkboxLayout.getChildAt(i);
                                    for (int k = 0; k < reply.getReplyIntegers().length; k++) {
                                        if (reply.getReplyIntegers()[k] == i) {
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

                        });

                        break;
                    case ECAEnrollment:

                        // Activity-enrollment form. The view stays hidden until the body web page
                        // finishes loading.
                        final ExtraActivityView activityView = new ExtraActivityView(getActivity());
                        activityView.setVisibility(View.INVISIBLE);
                        if(notice.getECA_activities().size() > 0) {
                            for (int i = 0; i < notice.getECA_activities().size(); i++) {
                                ExtraCurriculumActivity extraActivity = (ExtraCurriculumActivity) notice.getECA_activities().get(i);
                                // Every activity starts unapplied before it is added; stored
                                // applications are restored later through fillWith.
                                extraActivity.setApply(false);
                                activityView.addSelectionItem(extraActivity);
                            }
                        }

                        // Passes the notice's extra data and replied state to the view.
                        activityView.setExt(notice.getECAext(), notice.isReplied());

                        activityView.setOnItemChanged(new ExtraActivityView.OnChangeListener() {
                            @Override
                            public void onItemClick(View view, ExtraCurriculumActivity act) {
                                // Opens the activity detail screen with the activity, child,
                                // notice and current favourite state. The result comes back to
                                // onActivityResult with the same request code.
                                Intent intent = new Intent(getActivity(), ExtraCurriculumActivityDetailActivity.class);
                                intent.putExtra("key.extra.activity", act);
                                intent.putExtra("key.child", child);
                                intent.putExtra("key.notice", notice);
                                CheckBox cbItem = view.findViewById(R.id.cb_activity_favorite);
                                if (cbItem != null) {
                                    intent.putExtra("key.extra.activity.favority", cbItem.isChecked());
                                }
                                startActivityForResult(intent, Constants.REQUEST_CODE_EXTRA_ACTIVITY_DETAIL);
                            }

                            @Override
                            public void onFavoriteCheckedChanged() {

                            }

                        });
                        if (isNoticeFreezed) {
                            activityView.setDisable();
                        }

                        // The single ExtraActivityView entry matches no price type, so
                        // calculateAmount adds nothing for this block. onActivityResult reads this
                        // view back as componentList.get(0).get(0).
                        ArrayList<View> componentViewList = new ArrayList<>();
                        componentViewList.add(activityView);
                        componentList.add(componentViewList);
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

                                // This local variable hides the fragment's notice field inside
                                // buildFrom.
                                NoticeReply notice = new NoticeReply();
                                // Rejecting sends an empty application array; otherwise the view's
                                // current applications are sent.
                                if (activityView.isRejectChecked()) {
                                    ECAReply[] ecaApplies = new ECAReply[0];
                                    notice.setReplyObjects(ecaApplies);
                                } else {
                                    ECAReply[] ecaApplies = activityView.getApply();
                                    notice.setReplyObjects(ecaApplies);
                                }
                                return notice;
                            }

                            @Override
                            public int getSubnoticeId() {
                                return 0;
                            }

                            @Override
                            public void fillWith(NoticeReply reply) {

                                Object[] ecaReply = reply.getReplyObjects();
                                // A missing or empty stored array is shown as a rejection.
                                if (null == ecaReply || ecaReply.length == 0) {
                                    activityView.setRejectChecked(true);
                                    return;
                                }
                                for (int i = 0; i < ecaReply.length; i++) {
                                    ECAReply replyObject = null;
                                    // Only ECAReply entries are restored, each by activity id and
                                    // priority.
                                    if (ecaReply[i] instanceof ECAReply) {
                                        replyObject = (ECAReply) ecaReply[i];
                                        activityView.fillData(replyObject.getActivityid(), replyObject.getPriority());
                                    }

                                }

                            }

                            @Override
                            public int getQuestionId() {
                                return 0;
                            }
                        });

                        // show the activity view once the body has finished loading
                        webViewBody.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                activityView.setVisibility(View.VISIBLE);
                            }

                        });

                        break;

                    case Attachment:

                        // Image-upload reply. The chosen path is kept in mUploadImagePathMap under
                        // "attach".
                        final Button attachButton = new Button(getActivity());
                        final ImageView imageViewAttach = new ImageView(getActivity());

                        attachButton.setText(R.string.label_choose_file);

                        componentList.add(new ArrayList());
                        priceList.add(prices);
                        layoutReplyForm.addView(imageViewAttach);

                        layoutReplyForm.addView(attachButton);

                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {
                                // Complete once a path has been stored under "attach", which
                                // fillWith does for local files.
                                return mUploadImagePathMap.containsKey("attach");
                            }
                        });

                        formData.add(new NoticeReplyFormAdapter() {
                            @Override
                            public NoticeReply buildFrom() {
                                // Sends the stored path, or null when none was chosen.
                                return new NoticeReply(new String[]{mUploadImagePathMap.get("attach")});
                            }

                            @Override
                            public int getSubnoticeId() {
                                return 0;
                            }

                            @Override
                            public void fillWith(NoticeReply reply) {
                                // Reads the first stored string as the image location.
                                final String filePath = reply.getReplyStrings()[0];
                                if (!TextUtils.isEmpty(filePath)) {
                                    // A local path is shown and recorded for upload. A path
                                    // starting with "http" is only displayed, with the sid added
                                    // as a query parameter.
                                    if (!filePath.startsWith("http")) {
                                        CommonUtils.loadImage(getActivity(), imageViewAttach,
                                                filePath, layoutReplyForm.getWidth(), true, null);
                                        mUploadImagePathMap.put("attach", filePath);
                                    } else {
                                        // loading image with sid
                                        if (!TextUtils.isEmpty(mSid)) {
                                            // Reuses the cached sid without a portal call.
                                            String urlWithSid = UhubFileUtils.addParameter(filePath, new String[]{"sid"}, new String[]{mSid}, true);
                                            CommonUtils.loadImage(getActivity(), imageViewAttach,
                                                    urlWithSid, layoutReplyForm.getWidth(), false, null);
                                        } else {
                                            // Fetches a sid for the child, caches it in mSid, and
                                            // then loads the image. A failure leaves the image
                                            // empty.
                                            ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalAdapter.PortalCallback<String>() {
                                                @Override
                                                public void onSuccess(String sid) {
                                                    mSid = sid;
                                                    String urlWithSid = UhubFileUtils.addParameter(filePath, new String[]{"sid"}, new String[]{sid}, true);
                                                    CommonUtils.loadImage(getActivity(), imageViewAttach,
                                                            urlWithSid, layoutReplyForm.getWidth(), false, null);
                                                }

                                                @Override
                                                public void onFailure(int errorCode, String errorMessage) {
                                                    // do nothing
                                                }

                                            });
                                        }
                                    }
                                }
                            }

                            @Override
                            public int getQuestionId() {
                                return 0;
                            }
                        });

                        // Only an editable notice gets a working picker; a frozen one hides the
                        // button below.
                        if (!isNoticeFreezed) {
                            attachButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    // Below API 19 the generic content chooser is used, and from
                                    // 19 on the document picker. Both ask for openable images.
                                    if (Build.VERSION.SDK_INT < 19) {
                                        intent.setAction(Intent.ACTION_GET_CONTENT);
                                    } else {
                                        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                                    }
                                    intent.setType("image/*");
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    // Neither the question id nor the subnotice flag is set here,
                                    // so onActivityResult routes the chosen file to the main
                                    // notice's form.
                                    startActivityForResult(intent, Constants.REQUEST_CODE_PICK_PHOTO);
                                }
                            });
                        } else {
                            //follow up add section
                            if (hasSection(notice.getSections(), 0)) {
                                // A frozen attachment notice rebuilds section 0's follow-ups
                                // straight away, because no picker result will ever add them.
                                int sectionNumber = Integer.valueOf(notice.getSections().get(0));
                                SectionData section = findSection(sectionNumber);
                                addSectionQuestionView(layoutReply.indexOfChild(layoutReplyFormRoot),
                                        section,
                                        getActivity().getLayoutInflater(),
                                        isNoticeFreezed, null, formData, inspectorData);
                            }
                            attachButton.setVisibility(View.GONE);
                        }
                        break;
                    default:
                }

                // Attachments of the main notice go in their own container above the reply form.
                addAttachment(inflater, notice.getAttachments(), layoutMainNoticeAttachment);

                // add components for subnotice if there is any
                if (notice.getSubNotices() != null) {
                    // addSubNotice ends with calculateAmount, so the total is computed in either
                    // branch.
                    addSubNotice(notice.getSubNotices(), inflater, isNoticeFreezed, view, formData, inspectorData);
                } else {
                    calculateAmount();
                }

                textViewTitle.setText(notice.getTitle());

                // Deadline and release times are in seconds and are multiplied by 1000L as a long
                // to avoid int overflow. Example: 1700000000 s becomes 1700000000000 ms.
                if (notice.getDeadline() > 0) {
                    textViewDeadlineDate.setText(dateFormat.format(new Date(notice.getDeadline() * 1000L)));
                }

                if (notice.getReleaseDate() > 0) {
                    textViewReleaseDate.setText(dateFormat.format(new Date(notice.getReleaseDate() * 1000L)));
                }

                // The view is returned before this finishes. Body HTML, payment deadline,
                // assignee, class, creator and the statistics button are filled in when the portal
                // replies.
                ParentApp.getPortalAdapter().getNoticeData(notice.getId(), new PortalAdapter.PortalCallback<NoticeBasicInfo>() {

                    @Override
                    public void onSuccess(NoticeBasicInfo notice) {

                        // The parameter hides the fragment's notice field, so the type checks
                        // below use NoticeDetailFragment.this.notice.
                        if (notice == null) {
                            return;
                        }

                        String priceText = "";
                        // Types whose options carry no per-option price show the first price as a
                        // gray paragraph after the body.
                        if (NoticeDetailFragment.this.notice.getNoticeType().equals(Notice.NoticeType.Comment) ||
                                NoticeDetailFragment.this.notice.getNoticeType().equals(Notice.NoticeType.ReadOnly) ||
                                NoticeDetailFragment.this.notice.getNoticeType().equals(Notice.NoticeType.Attachment)) {
                            if (prices != null && prices.size() > 0) {
                                priceText = setHtmlStyle(prices.get(0));
                            }
                        }

                        // Uses the introduction from the fetched data. webViewIntroductoryBody was
                        // only created when the cached notice had an introduction.
                        if (!notice.getIntroduction().isEmpty()) {
                            buildBody(webViewIntroductoryBody, notice.getIntroduction(), "");
                            buildBody(webViewBody, notice.getBody(), priceText);
                        } else {
                            buildBody(webViewBody, notice.getBody(), priceText);
                        }

                        // A payment deadline row appears only when that deadline is set.
                        if (notice.getPaymentDeadline() > 0) {
                            tableRowPaymentDeadline.setVisibility(View.VISIBLE);
                            String paymentDeadline = dateFormat.format(new Date(notice.getPaymentDeadline() * 1000L));
                            textViewPaymentDeadlineDate.setText(paymentDeadline);
                        }

                        if (!TextUtils.isEmpty(notice.getAdhocUser())) {
                            tableRowAssignUser.setVisibility(View.VISIBLE);
                            textViewAssignUser.setText(notice.getAdhocUser());
                        }

                        // A missing class name is shown as empty text instead of null.
                        String assignClassName = !TextUtils.isEmpty(notice.getAssignClassName()) ? notice.getAssignClassName() : "";
                        textViewAssignClass.setText(assignClassName);

                        if (notice.getTimecreated() > 0) {
                            textViewCreationDate.setText(dateFormat.format(new Date(notice.getTimecreated() * 1000L)));
                        }
                        textViewCreatedBy.setText(notice.getOwner());

                        // The statistics button is shown only to the teacher role, and only when
                        // the notice allows viewing reply statistics (flag 1).
                        buttonDownloadStatistics.setVisibility(ParentApp.getInstance().getMyself().getRole().equals(ParentApp.RoleType.teacher) && notice.getView_reply_statistic() == 1 ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        // -2 and -1 get the server-no-response and network-error alerts; other
                        // codes show the server's own message.
                        if (errorCode == -2) {
                            ParentApp.showAlert(getActivity(), R.string.alert_server_no_response, false);
                        } else if (errorCode == -1) {
                            ParentApp.showAlert(getActivity(), R.string.alert_network_error, false);
                        } else {
                            ParentApp.showGeneralAlert(getActivity(), errorCode, errorMessage, false);
                        }
                    }
                });

            }

            return view;
        }

        /**
         * Downloads the reply statistics for a notice sequence and semester, then opens the file.
         */
        private void downloadStatistics(int sequence, int semesterId) {
            // show progress diaog
            final Dialog pDialog = ProgressDialog.show(getActivity(), null, null, true, false);
            // A transparent window and custom content replace the stock progress look; the dialog
            // is dismissed by the download handler.
            pDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
            pDialog.setContentView(R.layout.progressdialog);
            // The statistics path resource is formatted with sequence and semester id, appended to
            // the server API URL, and passed through CommonUtils.removeUrlSSL.
            String link = CommonUtils.removeUrlSSL(ParentApp.getPortalAdapter().getServerApiUrl() + String.format(getString(R.string.url_reply_statistic_download), sequence, semesterId));

            // Stored in the shared static field so the activity's onDestroy can interrupt it.
            downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A message queue is prepared on this worker thread so the handler created
                    // next can receive download state messages here.
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();
                    DownHandler downHandler = new DownHandler(getActivity()){
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // Finished and already-existing downloads both open the file. Error
                            // and exception states dismiss the dialog and show the network alert.
                            switch (msg.what) {
                                case DownloadService.DOWNLOAD_STATE_FINISH:
                                case DownloadService.DOWNLOAD_STATE_EXIST:
                                    final String filePath = msg.getData().getString("download file path");
                                    // A finish message without a path keeps the loop running and
                                    // leaves the dialog up.
                                    if (!TextUtils.isEmpty(filePath)) {
                                        DialogUtils.dismiss(pDialog);
                                        CommonUtils.openFile(getActivity(), new File(filePath),
                                                MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"));
                                        // Quitting the looper lets Looper.loop below return and
                                        // the thread end.
                                        looper.quit();
                                    }
                                    break;
                                case DownloadService.DOWNLOAD_STATE_ERROR:
                                case DownloadService.DOWNLOAD_STATE_EXCEPTION:
                                    DialogUtils.dismiss(pDialog);
                                    ParentApp.showAlert(getActivity(), R.string.alert_network_error, false);
                                    looper.quit();
                                    break;
                            }
                        }
                    };
                    DownloadService downloadService = new DownloadService(downHandler);
                    // Name is notice id + current milliseconds + ".xlsx", so repeated downloads
                    // get distinct names. The file is opened with the MIME type mapped from "xls".
                    downloadService.download(link, notice.getId() + System.currentTimeMillis() + ".xlsx", null);
                    // Blocks this thread until the handler quits the looper.
                    Looper.loop();
                }
            });

            downloadThread.start();
        }

        /**
         * Marks quantity rows whose entered number falls outside their range. Rows are found by
         * position among the form's children, so those rows must be the form's first children and
         * follow the order of the EditTexts and ranges.
         */
        private void updateQuantityBackground(List<NumRange> numRangeList, List<EditText> itemEditTextList, LinearLayout layoutReplyForm) {
            if (rangeIndicator == null) {
                rangeIndicator = new SparseBooleanArray();
            }
            for (int i = 0; i < itemEditTextList.size(); i++) {
                String content = itemEditTextList.get(i).getText().toString().trim();
                NumRange numRange = numRangeList.get(i);

                // Each row's background is reset first, so a row corrected since the last check
                // loses its alert.
                View view = layoutReplyForm.getChildAt(i);
                //Clear background for reset
                view.setBackground(null);

                // Rows without a range, rows with max -1, and empty rows are all counted as in
                // range.
                if (numRange != null && numRange.getMax() != -1 && !TextUtils.isEmpty(content)) {
                    int min = numRange.getMin();
                    int max = numRange.getMax();
                    int current = Integer.parseInt(content);
                    // Example: min 1, max 5. Entering 7 or 0 marks the row and records false;
                    // entering 3 records true.
                    if (current < min || current > max) {
                        view.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_item_alert_bg));
                        rangeIndicator.put(view.hashCode(), false);
                    } else {
                        rangeIndicator.put(view.hashCode(), true);
                    }
                } else {
                    /*
                     *  1. There`s no range set for this itemEditTextList.
                     *  2. NumRange.max = -1.
                     *  3. The itemEditTextList`s content is empty.
                     */
                    rangeIndicator.put(view.hashCode(), true);
                }
            }
        }

        /**
         * Sums the price of every reply block and shows the total, or hides it when nothing
         * applies. The state of each block's widgets decides what counts.
         */
        private void calculateAmount() {
            if (componentList == null || notice == null) {
                return;
            }

            totalPrice = 0.0;
            // The total row is made visible first, so a total that became non-zero after being
            // hidden is shown again.
            if (totalPriceLayout.getVisibility() == View.GONE) {
                totalPriceLayout.setVisibility(View.VISIBLE);
            }
            int componentSelectType;
            int componentGroupCount = componentList.size();
            // Mismatched list sizes skip the summing entirely, leaving the total at 0, which hides
            // the row.
            if (componentGroupCount == priceList.size()) {
                for (int j = 0; j < componentGroupCount; j++) {
                    List<String> priceItem = priceList.get(j);
                    if (priceItem != null && priceItem.size() > 0) {
                        // Block kinds: 4 for no widgets (fixed price), 1 for quantities, 2 for
                        // single choice, 3 for multiple choice, 0 for anything else. Blocks with
                        // no prices are skipped.
                        if (componentList.get(j).size() == 0) {
                            // no selectable items, e.g. read only notice
                            componentSelectType = 4;
                        } else if (componentList.get(j).get(0) instanceof EditText) {
                            componentSelectType = 1;
                        } else if (componentList.get(j).get(0) instanceof RadioButton) {
                            componentSelectType = 2;
                        } else if (componentList.get(j).get(0) instanceof CheckBox) {
                            componentSelectType = 3;
                        } else {
                            componentSelectType = 0;
                        }

                        // Each block's amount is added on its own; a block that fails to parse
                        // adds 0 without affecting the others.
                        totalPrice += getSingleComponentAmount(componentSelectType, componentList.get(j), priceItem);
                    }
                }
            }

            // Hidden when the total is zero, or when a replied notice's stored reply records a
            // zero amount.
            if (totalPrice == 0
                    || notice.isReplied() && (notice.getNoticeReply() != null
                    && notice.getNoticeReply().getAmount() == 0)) {
                totalPriceLayout.setVisibility(View.GONE);
            }
            // The amount is formatted by CommonUtils.digitsFormat into the currency label.
            textViewPaymentAmount.setText(getString(R.string.label_notice_detail_hkd, CommonUtils.digitsFormat(totalPrice)));
        }

        // total amount of a certain component in the reply component list
        private double getSingleComponentAmount(int componentSelectType, ArrayList<? extends View> componentItemList, List<String> priceItem) {
            // Computes one block's amount. Any unparsable price or quantity makes the whole block
            // count as 0.0.
            double price = 0.0;
            try {

                double amount;
                // A fixed-price block is worth its first price. An empty first price throws, and
                // the catch makes it 0.
                if (componentSelectType == 4) {
                    //read only
                    return Double.parseDouble(priceItem.get(0));
                }

                // Example for quantities: prices ["10","","2.5"] and fields "3","5","4" give 10×3
                // + 0 + 2.5×4 = 40. For choices, each selected option adds its price.
                for (int i = 0; i < componentItemList.size(); i++) {
                    switch (componentSelectType) {
                        case 1:
                            EditText editText = (EditText) componentItemList.get(i);
                            // Empty quantity fields are skipped rather than parsed.
                            if (TextUtils.isEmpty(editText.getText())) {
                                continue;
                            }
                            //componentSelectType = 1, editText
                            amount = priceItem.get(i).equals("") ? 0 : Double.parseDouble(priceItem.get(i)) * Integer.parseInt(editText.getText().toString());
                            break;
                        case 2:
                            //componentSelectType = 2, radioButton
                            amount = 0;
                            if (((RadioButton) componentItemList.get(i)).isChecked()) {
                                amount = priceItem.get(i).equals("") ? 0 : Double.parseDouble(priceItem.get(i));
                            }
                            break;
                        case 3:
                            //componentSelectType = 3, checkBox
                            amount = 0;
                            if (((CheckBox) componentItemList.get(i)).isChecked()) {
                                amount = priceItem.get(i).equals("") ? 0 : Double.parseDouble(priceItem.get(i));
                            }
                            break;
                        default:
                            // Other kinds, such as the activity-enrollment view, add nothing.
                            continue;
                    }
                    price += amount;
                }
            } catch (NumberFormatException e) {
                // Returns 0 for the whole block, not just for the bad item.
                e.printStackTrace();
                return 0.0;
            }
            return price;
        }

        /**
         * Appends an optional price suffix and an optional range suffix that shows only the range
         * maximum. The original text is bolded, and the suffix is gray and 15dp. Null arguments
         * add nothing, so (text, null, null) only bolds the text.
         */
        private SpannableStringBuilder setExtraTextStyle(String text, String para, NumRange numRange) {

            String extraText = "";

            if (para != null) {
                extraText += String.format(getString(R.string.notice_reply_price_temp), para);
            }
            if (numRange != null) {
                extraText += String.format(getString(R.string.label_item_range), String.valueOf(numRange.getMax()));
            }

            // The suffix spans start at the original text's length. Example: with a 5-char label
            // and a 10-char suffix, bold covers 0–5 and gray covers 5–15.
            SpannableStringBuilder ssb = new SpannableStringBuilder(text + extraText);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.GRAY);
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(CommonUtils.dp2px(getActivity(), 15));
            ssb.setSpan(foregroundColorSpan, text.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(styleSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(sizeSpan, text.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            return ssb;
        }

        /**
         * Formats the price template into a gray HTML paragraph that buildBody appends after the
         * body.
         */
        private String setHtmlStyle(String text) {
            return "<p style=\"color:#888888\">" + String.format(getActivity().getString(R.string.notice_reply_price_temp), text) + "</p>";
        }

        /**
         * Loads HTML into a web view with the price text appended. Content that includes images,
         * frames or video first gets a sid added.
         */
        private void buildBody(WebView webView, String url, String priceText) {
            // Only these tags turn on JavaScript and the bridge; plain HTML is loaded directly.
            if (url.contains("<img") || url.contains("<iframe") || url.contains("<video")) {
                webView.getSettings().setJavaScriptEnabled(true);
                // The bridge is exposed to page scripts under the name "JavaScriptInterface".
                webView.addJavascriptInterface(new JavaScriptFunction(getActivity()), "JavaScriptInterface");
                if (!TextUtils.isEmpty(mSid)) {
                    String body = UhubFileUtils.constructHtml(url, mSid);
                    // The HTML is base64-encoded for loadData, so characters such as '#' or '%' in
                    // it are not read as URL syntax.
                    webView.loadData(CommonUtils.Base64EncodeHtml(body + priceText), "text/html; charset=utf-8", "base64");
                } else {
                    ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalAdapter.PortalCallback<String>() {
                        @Override
                        public void onSuccess(String sid) {
                            mSid = sid;
                            String rebuildBody = UhubFileUtils.constructHtml(url, mSid);
                            webView.loadData(CommonUtils.Base64EncodeHtml(rebuildBody + priceText), "text/html; charset=utf-8", "base64");
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage) {
                            // Without a sid the unmodified HTML is still shown.
                            webView.loadData(CommonUtils.Base64EncodeHtml(url + priceText), "text/html; charset=utf-8", "base64");
                        }

                    });
                }
            } else {
                webView.loadData(CommonUtils.Base64EncodeHtml(url + priceText), "text/html; charset=utf-8", "base64");
            }
        }

        /**
         * Adds one tappable row per attachment to the container. Tapping a row downloads or
         * streams that file. A null or empty list adds nothing.
         */
        private void addAttachment(LayoutInflater inflater, List<Attachment> attachmentList, ViewGroup container) {
            if (attachmentList != null && attachmentList.size() > 0) {
                LinearLayout attachment = (LinearLayout) inflater.inflate(R.layout.layout_attachment, null);

                for (int j = 0; j < attachmentList.size(); j++) {
                    final Attachment attachmentMainItem = attachmentList.get(j);

                    View item = View.inflate(getActivity(), R.layout.list_item_attachment, null);

                    ImageView imageViewFileTypeIcon = item.findViewById(R.id.image_file_type);
                    TextView textViewFileName = item.findViewById(R.id.text_file_name);

                    // The suffix is mapped to a type name that is compared with the first six
                    // entries of the file_type array to pick the icon. Any other name gets the
                    // unknown icon.
                    String fileTypeName = CommonUtils.getFileType(getActivity(), attachmentMainItem.getFileSuffix());

                    String[] types = getActivity().getResources().getStringArray(R.array.file_type);

                    if (fileTypeName.equals(types[0])) {
                        imageViewFileTypeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_audio));
                    } else if (fileTypeName.equals(types[1])) {
                        imageViewFileTypeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_doc));
                    } else if (fileTypeName.equals(types[2])) {
                        imageViewFileTypeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_xls));
                    } else if (fileTypeName.equals(types[3])) {
                        imageViewFileTypeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_pdf));
                    } else if (fileTypeName.equals(types[4])) {
                        imageViewFileTypeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_ppt));
                    } else if (fileTypeName.equals(types[5])) {
                        imageViewFileTypeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_txt));
                    } else {
                        imageViewFileTypeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.filetype_unknown));
                    }

                    // Base names longer than 15 characters keep their first 12 characters, then
                    // "..", then the extension with its dot. Example: "ABCDEFGHIJKLMNOPQR.pdf"
                    // becomes "ABCDEFGHIJKL...pdf". Names without a dot are shown in full.
                    int index = attachmentMainItem.getFileName().lastIndexOf(".");
                    String fileNamePrefix = index != -1 ? attachmentMainItem.getFileName().substring(0, index) : attachmentMainItem.getFileName();

                    // handle tooooo long file name
                    if (index != -1 && fileNamePrefix.length() > 15) {
                        StringBuffer fileName = new StringBuffer(attachmentMainItem.getFileName().subSequence(index, attachmentMainItem.getFileName().length()));
                        fileName.insert(0, "..");
                        fileName.insert(0, fileNamePrefix.subSequence(0, 12));
                        textViewFileName.setText(fileName.toString());
                    } else {
                        textViewFileName.setText(attachmentMainItem.getFileName());
                    }

                    // The click handler reads the attachment back from the tag instead of
                    // capturing the loop variable.
                    item.setTag(attachmentMainItem);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Attachment attachment = (Attachment) v.getTag();
                            if (attachment == null) return;

                            final ProgressDialog pDialog = ProgressDialog.show(getActivity(),
                                    null, null, true, false);
                            pDialog.getWindow()
                                    .setBackgroundDrawable(new BitmapDrawable());
                            pDialog.setContentView(R.layout.progressdialog);

                            final String mimeType = MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(attachment.getFileSuffix());
                            // The local file name is the notice id followed by the attachment's
                            // base name, so attachments with the same name in different notices do
                            // not collide.
                            final String fileName = notice.getId() + new File(attachment.getFileName()).getName();
                            String path = attachment.getPath();
                            // Outside production the URL is switched from https to http and the
                            // ":8443" port is dropped.
                            final String filePath = !ParentApp.getInstance().isProductionEnvironment()
                                    ? path.replace("https://", "http://").replace(":8443/", "/") : path;

                            // Fetches and caches a sid first when none is cached. An empty sid
                            // just closes the dialog, and failures show alerts by error code like
                            // the notice fetch.
                            if (TextUtils.isEmpty(mSid)) {
                                ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalAdapter.PortalCallback<String>() {
                                    @Override
                                    public void onSuccess(String sid) {
                                        if (!TextUtils.isEmpty(sid)) {
                                            mSid = sid;
                                            onAttachmentClick(mSid, filePath, getActivity(), pDialog, mimeType, fileName);
                                        } else {
                                            DialogUtils.dismiss(pDialog);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int errorCode, String errorMessage) {
                                        DialogUtils.dismiss(pDialog);

                                        if (errorCode == -2) {
                                            ParentApp.showAlert(getActivity(),
                                                    R.string.alert_get_notice_reply_server_no_response,
                                                    false);
                                        } else if (errorCode == -1) {
                                            ParentApp.showAlert(getActivity(),
                                                    R.string.alert_network_error, false);
                                        } else {
                                            ParentApp.showGeneralAlert(getActivity(), errorCode, errorMessage, false);
                                        }
                                    }
                                });
                            } else {
                                onAttachmentClick(mSid, filePath, getActivity(), pDialog, mimeType, fileName);
                            }

                        }
                    });

                    attachment.addView(item);
                }

                container.addView(attachment);
            }
        }

        /**
         * Adds the sid to the file URL. Audio is streamed in MusicPlayerActivity, other known
         * types are downloaded and opened, and an unknown MIME type shows an alert.
         */
        private void onAttachmentClick(final String sid, final String filePath, final Context context, final Dialog pDialog, final String mimeType, final String fileName) {
            String url = UhubFileUtils.addParameter(filePath, new String[]{"sid"}, new String[]{sid}, true);
            if (mimeType != null) {
                // Only the major part of the MIME type matters. Example: "audio/mpeg" gives
                // "audio".
                String type = mimeType.split("/")[0];
                DialogUtils.dismiss(pDialog);
                // The dialog is already dismissed here, so audio opens without waiting for a
                // download.
                if (type.equals("audio")) {
                    Intent intent = new Intent(getActivity(), MusicPlayerActivity.class);
                    intent.putExtra("music.name", fileName);
                    intent.putExtra("music.path", url);
                    startActivity(intent);
                } else {
                    // Same looper-thread pattern as downloadStatistics, stored in the shared
                    // static field.
                    downloadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            final Looper looper = Looper.myLooper();
                            DownHandler downHandler = new DownHandler(context){
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    switch (msg.what) {
                                        case DownloadService.DOWNLOAD_STATE_FINISH:
                                        case DownloadService.DOWNLOAD_STATE_EXIST:
                                            final String filePath = msg.getData().getString("download file path");
                                            if (!TextUtils.isEmpty(filePath)) {
                                                DialogUtils.dismiss(pDialog);
                                                CommonUtils.openFile(context, new File(filePath),
                                                        mimeType);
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
                            };
                            DownloadService downloadService = new DownloadService(downHandler);
                            // Unlike the statistics download, the file goes into the app's
                            // Downloads folder path.
                            downloadService.download(url, fileName, FileUtils.getInstance().getFolderPath(Environment.DIRECTORY_DOWNLOADS));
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
         * Returns the layoutReply position right after startIndex and after every tagged
         * section-question block that directly follows it, so new questions go after the ones
         * already shown. Example: start 1 with tagged children at 2 and 3 and an untagged child at
         * 4 returns 4; if all later children are tagged, it returns the child count.
         */
        private int findLastInsertIndex(int startIndex) {
            int index = startIndex + 1;
            for (int i = index; i < layoutReply.getChildCount(); i++, index++) {
                View view = layoutReply.getChildAt(index);
                if (view.getTag() == null) {
                    return index;
                }
            }
            return index;
        }

        /**
         * Handles two results: the activity-detail screen, which updates the enrollment view, and
         * the image picker, which is routed to a section question, a subnotice or the main notice.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == Constants.REQUEST_CODE_EXTRA_ACTIVITY_DETAIL) {
                if (resultCode == RESULT_OK && data != null && componentList != null) {

                    // The main notice's block is at position 0, so the first widget is the
                    // ExtraActivityView when the notice is an enrollment.
                    final View view = componentList.get(0).get(0);
                    if (view instanceof ExtraActivityView) {
                        ExtraActivityView activityView = (ExtraActivityView) view;
                        int action = data.getIntExtra("key.operation", 0);
                        int activityId = data.getIntExtra("key.activity.id", 0);
                        // Operation 2 marks the activity as applied. Any other value updates its
                        // favourite flag and reapplies the favourite filter.
                        if (action == 2) {
                            activityView.setApply(activityId, true);
                        } else {
                            boolean isFavority = data.getBooleanExtra("key.extra.activity.favority", false);
                            activityView.setFavorite(activityId, isFavority);
                            activityView.filterFavoriteActivity(activityView.isFilterFavorite());
                        }
                    }
                }
            } else if (requestCode == Constants.REQUEST_CODE_PICK_PHOTO && resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                File file;
                // Up to API 28 the picked URI is resolved to a file; later versions copy the image
                // into a file first.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    file = FileUtils.getInstance().getUriFile(getActivity(), uri);
                } else {
                    file = FileUtils.getInstance().saveSwapImage(ParentApp.getInstance(), uri);
                }
                // Files over 5242880 bytes (5 × 1024 × 1024) are rejected with a toast and never
                // stored.
                if (file.length() > 5242880L) {
                    Toast.makeText(getActivity(), R.string.alert_file_size_limit, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A pending question id wins. The first form with that id gets the path, and the
                // id is reset only when a match is found.
                if (selectUploadImagePathQuestionId != 0) {
                    for (int i = 0; i < formData.size(); i++) {
                        if (formData.get(i).getQuestionId() == selectUploadImagePathQuestionId) {
                            formData.get(i).fillWith(new NoticeReply(new String[]{file.getAbsolutePath()}));
                            selectUploadImagePathQuestionId = 0;
                            return;
                        }
                    }
                } else {
                    // For a subnotice, its section 0 questions are added first, then the path is
                    // given to the first form carrying that subnotice's id.
                    if(isSubnotice.get()){
                        if (hasSection(subnotice.getSections(), 0)) {
                            int sectionNumber = Integer.valueOf(subnotice.getSections().get(0));
                            SectionData section = findSection(sectionNumber);
                            addSectionQuestionView(layoutReply.indexOfChild(subnoticeLayoutReplyChild),
                                    section,
                                    subnoticeInflater,
                                    subnoticeIsNoticeFreezed,
                                    subnoticeView,
                                    formData,
                                    inspectorData);
                        }

                        // Cleared before filling, so a later main-notice pick is not routed here.
                        isSubnotice.set(false);
                        for (int i = 0; i < formData.size(); i++) {
                            if(formData.get(i).getSubnoticeId() == subnotice.getNoticeId()) {
                                formData.get(i).fillWith(new NoticeReply(new String[]{file.getAbsolutePath()}));
                                return;
                            }
                        }

                    }else{
                        if (hasSection(notice.getSections(), 0)) {
                            int sectionNumber = Integer.valueOf(notice.getSections().get(0));
                            SectionData section = findSection(sectionNumber);
                            addSectionQuestionView(layoutReply.indexOfChild(layoutReplyFormRoot),
                                    section,
                                    getActivity().getLayoutInflater(),
                                    notice.isReplied() || notice.getNoticeStatus().equals(Notice.NoticeStatus.Overdue),
                                    null, formData, inspectorData);
                        }

                        // The main notice's form is at position 0 because onCreateView appends it
                        // before any subnotice.
                        formData.get(0).fillWith(new NoticeReply(new String[]{file.getAbsolutePath()}));
                    }

                }
            }
        }

        /**
         * Shows a non-cancelable dialog. Pressing OK removes the notice from the child's pool,
         * returns RESULT_OK and closes the activity.
         */
        private void cleanUpNotice() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_no_such_notice);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ParentApp.getNoticePool(child).removeNotice(notice);
                    getActivity().setResult(RESULT_OK);
                    getActivity().finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }

        /**
         * Implemented by the pager adapter so a signed notice's page can be rebuilt.
         */
        public interface NoticeDetailFragmentListener {
            void onNoticeSigned(Notice notice);
        }

        /**
         * True for a non-null, non-empty price list; an all-empty-string list still counts.
         */
        private boolean validatePrices(List<String> prices) {
            return prices != null && prices.size() > 0;
        }

        /**
         * Appends one reply block per subnotice to layoutReply, together with matching entries in
         * the parallel lists. The forms and inspectors arguments are the same list objects as
         * formData and inspectorData, so either name adds to the shared lists.
         */
        private void addSubNotice(ArrayList<SubNotice> list, LayoutInflater inflater, boolean isNoticeFreezed, View view, ArrayList<NoticeReplyFormAdapter> forms, ArrayList<FormCompletionInspector> inspectors) {

            // if subnotice exists, add them into reply component list
            for (int i = 0; i < list.size(); i++) {
                final SubNotice subNotice = list.get(i);
                // Each subnotice gets its own copy of the reply layout, with a 10dp bottom margin.
                LinearLayout horizonContainer = (LinearLayout) inflater.inflate(R.layout.notice_detail_reply, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.bottomMargin = (int) CommonUtils.dp2px(getActivity(), 10);
                horizonContainer.setLayoutParams(layoutParams);
                WebView subNoticeWebView = (WebView) horizonContainer.findViewById(R.id.webView_notice_detail_body);
                LinearLayout subNoticeLayoutReplyChild = (LinearLayout) horizonContainer.findViewById(R.id.linearLayout_notice_detail_reply);

                final ArrayList<String> options = subNotice.getOptions();
                final ArrayList<String> prices = subNotice.getPrices();
                final ArrayList<NumRange> numRangeList = subNotice.getNumRangeList();

                // An optional subnotice (flag 1) passes its completion check even when unanswered.
                final boolean isOptional = subNotice.getOptional() == 1;

                final boolean validatePrices = validatePrices(prices);
                // Pads prices to the option count, as for the main notice.
                if (validatePrices && options.size() > prices.size()) {
                    for (int j = 0; j < options.size() - prices.size(); j++) {
                        prices.add("");
                    }
                }

                // layoutReplyChild is the same container; its position in layoutReply is where
                // this subnotice's section questions are inserted after.
                final LinearLayout layoutReplyChild = horizonContainer;
                final LinearLayout subLayoutReplyForm = subNoticeLayoutReplyChild;

                // ReadOnly, Comment, Choice, ItemQuantities, Choices and Attachment are the
                // handled subnotice types.
                switch (subNotice.getNoticeType()) {
                    case ReadOnly:
                        componentList.add(new ArrayList());
                        priceList.add(prices);

                        String priceText = "";
                        if (prices != null && prices.size() > 0) {
                            priceText = setHtmlStyle(prices.get(0));
                        }
                        buildBody(subNoticeWebView, subNotice.getBody(), priceText);
                        // Read-only subnotices show only their body with the first price appended.
                        layoutReply.addView(horizonContainer);

                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {
                                return true;
                            }
                        });
                        // The subnotice id lets onActivityResult and any reply consumer tell this
                        // block apart from the main notice's.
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
                            public void fillWith(NoticeReply reply) {

                            }

                            @Override
                            public int getQuestionId() {
                                return 0;
                            }
                        });

                        break;

                    case Comment:
                        final EditText subNoticeEditText = (EditText) inflater.inflate(R.layout.layout_notice_detail_reply_edittext, null);
                        subNoticeEditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                                // Same blank-text rule as the main comment: non-blank text shows
                                // section 0's questions, and blank text removes them.
                                if (hasSection(subNotice.getSections(), 0)) {
                                    int sectionNumber = Integer.valueOf(subNotice.getSections().get(0));
                                    SectionData section = findSection(sectionNumber);
                                    if (section != null) {
                                        try {
                                            if (s.toString().replace(" ", "").length() == 0) {
                                                removeSectionQuestionView(section.getQuestion());
                                            } else {
                                                if (section != null) {
                                                    addSectionQuestionView(layoutReply.indexOfChild(layoutReplyChild),
                                                            section,
                                                            inflater,
                                                            isNoticeFreezed,
                                                            view,
                                                            forms,
                                                            inspectors);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            removeSectionQuestionView(section.getQuestion());
                                        }
                                    }
                                }
                            }
                        });
                        // Stop the parent ScrollView from intercepting touches while the EditText is touched
                        subNoticeEditText.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                ((ScrollView) view).requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
                                return false;
                            }
                        });

                        componentList.add(new ArrayList());
                        priceList.add(prices);
                        final TextView subNoticeTextView = (TextView) inflater.inflate(R.layout.layout_notice_detail_reply_textview, null);
                        subNoticeLayoutReplyChild.addView(!isNoticeFreezed ? subNoticeEditText : subNoticeTextView);
                        String subNoticePriceText = "";
                        if (prices != null && prices.size() > 0) {
                            subNoticePriceText = setHtmlStyle(prices.get(0));
                        }
                        buildBody(subNoticeWebView, subNotice.getBody(), subNoticePriceText);
                        layoutReply.addView(layoutReplyChild);

                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {
                                // A required, editable, empty comment gets the alert background
                                // and fails; any other required comment gets the normal
                                // background.
                                if (!isNoticeFreezed && !isOptional && TextUtils.isEmpty(subNoticeEditText.getText().toString().trim())) {
                                    layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_alert_bg));
                                    return false;
                                } else if(!isOptional){
                                    layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg));
                                }
                                return true;
                            }
                        });


                        forms.add(new NoticeReplyFormAdapter() {
                            @Override
                            public NoticeReply buildFrom() {
                                return new NoticeReply(subNoticeEditText.getText().toString());
                            }

                            @Override
                            public void fillWith(NoticeReply reply) {
                                String replyText = TextUtils.isEmpty(reply.getReplyString()) ? "N/A" : reply.getReplyString();
                                subNoticeTextView.setText(replyText);
                                // Auto conditional assign  section to reply
                                if (hasSection(subNotice.getSections(), 0) && !"N/A".equals(replyText)) {
                                    int sectionNumber = Integer.valueOf(subNotice.getSections().get(0));
                                    SectionData section = findSection(sectionNumber);
                                    addSectionQuestionView(layoutReply.indexOfChild(layoutReplyChild),
                                            section,
                                            inflater,
                                            isNoticeFreezed,
                                            view,
                                            forms,
                                            inspectors);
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
                        // Comment subnotices list their attachments inside their own reply area.
                        List<Attachment> attachments = subNotice.getAttachments();
                        addAttachment(inflater, attachments, subNoticeLayoutReplyChild);
                        break;

                    case Choice:
                        final ArrayList<RadioButton> radios = new ArrayList<>();
                        final RadioGroup radioGroup = (RadioGroup) inflater.inflate(R.layout.layout_notice_detail_reply_radiogroup, null);
                        for (int j = 0; j < options.size(); j++) {

                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.layout_notice_detail_reply_radiobutton, null);
                            radioButton.setText(options.get(j));
                            radioButton.setId(j);
                            if (isNoticeFreezed) {
                                radioButton.setClickable(false);
                            }
                            radios.add(radioButton);

                            if (validatePrices(prices) && !prices.get(j).equals("")) {
                                radioButton.setText(setExtraTextStyle(radioButton.getText().toString(), prices.get(j), null));
                            }

                            radioGroup.addView(radioButton);
                        }

                        // The radios make calculateAmount add the chosen option's price.
                        if (componentList != null) {
                            componentList.add(radios);
                            priceList.add(prices);
                        }

                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // Clears the questions of every section listed for this subnotice,
                                // then shows the chosen option's section after this subnotice's
                                // block.
                                if (subNotice.getSections() != null && subNotice.getSections().size() > 0) {
                                    for (int i = 0; i < subNotice.getSections().size(); i++) {
                                        String sectionNumberStr = subNotice.getSections().get(i);
                                        if (!TextUtils.isEmpty(sectionNumberStr)) {

                                            SectionData section = findSection(Integer.parseInt(sectionNumberStr));
                                            if (section != null && section.getQuestion() != null) {
                                                removeSectionQuestionView(section.getQuestion());
                                            }
                                        }
                                    }
                                }

                                // The button id equals the option index, so it picks the section
                                // entry at the same position.
                                if (hasSection(subNotice.getSections(), checkedId)) {
                                    int sectionNumber = Integer.valueOf(subNotice.getSections().get(checkedId));
                                    SectionData section = findSection(sectionNumber);
                                    if (section != null) {
                                        addSectionQuestionView(layoutReply.indexOfChild(layoutReplyChild),
                                                section,
                                                inflater,
                                                isNoticeFreezed,
                                                view,
                                                forms,
                                                inspectors);
                                    }
                                }
                                calculateAmount();
                            }
                        });
                        int count = radioGroup.getChildCount();
                        subNoticeLayoutReplyChild.addView(radioGroup);
                        String choiceText = "";
                        buildBody(subNoticeWebView, subNotice.getBody(), choiceText);
                        layoutReply.addView(layoutReplyChild);

                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {

                                // A required choice repaints the block normal or alert depending
                                // on whether anything is chosen.
                                if(!isOptional) {
                                    layoutReplyChild.setBackground(getActivity().getResources().getDrawable(radioGroup.getCheckedRadioButtonId() > -1 ? R.drawable.notice_detail_top_bg : R.drawable.notice_detail_top_alert_bg));
                                    return radioGroup.getCheckedRadioButtonId() > -1;
                                }
                                return true;
                            }

                        });


                        forms.add(new NoticeReplyFormAdapter() {
                            @Override
                            public NoticeReply buildFrom() {
                                // No choice gives an empty reply instead of an array holding -1.
                                if (radioGroup.getCheckedRadioButtonId() == -1) {
                                    return new NoticeReply();
                                }
                                return new NoticeReply(new int[]{radioGroup.getCheckedRadioButtonId()});
                            }

                            @Override
                            public void fillWith(NoticeReply reply) {

                                if (reply.getReplyIntegers() != null && reply.getReplyIntegers().length != 0) {
                                    ((RadioButton) radioGroup.getChildAt(reply.getReplyIntegers()[0])).setChecked(true);
                                }
                                radioGroup.setClickable(false);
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

                        List<Attachment> attachments1 = subNotice.getAttachments();
                        addAttachment(inflater, attachments1, subNoticeLayoutReplyChild);

                        break;

                    case ItemQuantities:
                        // Quantity subnotice; rows behave like the main notice's quantity rows.
                        ArrayList<EditText> edits = new ArrayList<>();

                        for (int j = 0; j < options.size(); j++) {
                            LinearLayout container = (LinearLayout) inflater.inflate(R.layout.layout_notice_detail_reply_quantity, null);

                            final TextView subItemtv = (TextView) container.findViewById(R.id.textView_notice_detail_reply_quantity_item);
                            EditText editTextItem = (EditText) container.findViewById(R.id.editText_notice_detail_reply_quantity_item);
                            final int index = j;
                            final LinearLayout llSubLayer = container.findViewById(R.id.ll_sub_layer);
                            subItemtv.setText(options.get(j));

                            // A zero count hides this option's section questions, and a positive
                            // count shows them. Non-numeric text is caught and also removes them.
                            final SubNotice finalSubNotice = subNotice;
                            editTextItem.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    if (hasSection(finalSubNotice.getSections(), index)) {
                                        int sectionNumber = Integer.valueOf(finalSubNotice.getSections().get(index));
                                        SectionData section = findSection(sectionNumber);

                                        try {

                                            if (Integer.valueOf(s.toString()) == 0) {
                                                //remove
                                                if (section != null) {
                                                    removeSectionQuestionView(section.getQuestion());
                                                }
                                            } else {
                                                //add
                                                if (section != null) {
                                                    addSectionQuestionView(layoutReply.indexOfChild(layoutReplyChild),
                                                            section,
                                                            inflater,
                                                            isNoticeFreezed,
                                                            view,
                                                            forms,
                                                            inspectors);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            if (section != null && section.getQuestion() != null) {
                                                removeSectionQuestionView(section.getQuestion());
                                            }
                                        }

                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    calculateAmount();
                                }
                            });

                            // After layout, a label of three or more lines makes the row wrap its
                            // content height.
                            llSubLayer.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (subItemtv.getLineCount() >= 3) {

                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llSubLayer.getLayoutParams();
                                        if (params == null) {
                                            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            params.gravity = Gravity.CENTER_VERTICAL;
                                        }
                                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        llSubLayer.setLayoutParams(params);
                                    }
                                }
                            });

                            if (isNoticeFreezed) {
                                editTextItem.setEnabled(false);
                            }
                            edits.add(editTextItem);
                            subLayoutReplyForm.addView(container);

                            // Same price and range suffix rules as the main quantity form.
                            boolean hasNumber = validatePrices(prices) && !prices.get(j).equals("");
                            boolean hasRange = numRangeList != null;
                            if (hasNumber && hasRange) {
                                //set both numbered and range text
                                if (numRangeList.get(j).getMax() != -1) {
                                    subItemtv.setText(setExtraTextStyle(subItemtv.getText().toString(), prices.get(j), numRangeList.get(j)));
                                } else {
                                    subItemtv.setText(setExtraTextStyle(subItemtv.getText().toString(), prices.get(j), null));
                                }
                            } else if (hasNumber) {
                                //set only number text
                                subItemtv.setText(setExtraTextStyle(subItemtv.getText().toString(), prices.get(j), null));
                            } else if (hasRange) {
                                //set only range text
                                if (numRangeList.get(j).getMax() != -1) {
                                    subItemtv.setText(setExtraTextStyle(subItemtv.getText().toString(), null, numRangeList.get(j)));
                                } else {
                                    subItemtv.setText(setExtraTextStyle(subItemtv.getText().toString(), null, null));
                                }
                            }
                        }
                        // Final copies for use inside the anonymous classes below.
                        final SubNotice finalSubNotice = subNotice;
                        final boolean isOptional2 = isOptional;
                        final ArrayList<NumRange> ranges = numRangeList;
                        final ArrayList<EditText> itemEditTextList = edits;
                        if (componentList != null) {
                            componentList.add(itemEditTextList);
                            priceList.add(prices);
                        }
                        buildBody(subNoticeWebView, subNotice.getBody(), "");
                        layoutReply.addView(layoutReplyChild);

                        if (itemEditTextList.size() > 0) {
                            // clear focus from the last item
                            itemEditTextList.get(itemEditTextList.size() - 1).clearFocus();
                        }

                        // Required and editable: the first empty field marks the block and fails.
                        // With ranges, a failure clears row marks and a pass rechecks ranges.
                        // Example: two fields, one empty, no ranges gives false. A frozen notice
                        // skips the scan and passes. Optional blocks only recheck ranges and
                        // always pass.
                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {

                                if(!isOptional2) {
                                    layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg));

                                    boolean hasEmptyField = false;
                                    for (EditText editText : itemEditTextList) {
                                        if (isNoticeFreezed) {
                                            break;
                                        }
                                        if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                                            layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_alert_bg));
                                            hasEmptyField = true;
                                            break;
                                        }
                                    }
                                    if (hasEmptyField && ranges != null && !isNoticeFreezed) {
                                        for (int j = 0; j < itemEditTextList.size(); j++) {
                                            subLayoutReplyForm.getChildAt(j).setBackground(null);
                                        }
                                        return false;
                                    } else if (!hasEmptyField && ranges != null && !isNoticeFreezed) {

                                        updateQuantityBackground(ranges, itemEditTextList, subLayoutReplyForm);
                                        return true;
                                    } else {
                                        return !hasEmptyField;
                                    }
                                }else{
                                    if(ranges != null && ranges.size() > 0){
                                        updateQuantityBackground(ranges, itemEditTextList, subLayoutReplyForm);
                                    }
                                    return  true;
                                }
                            }

                        });

                        // Unparsable or empty fields become 0, matching the main quantity form.
                        forms.add(new NoticeReplyFormAdapter() {
                            @Override
                            public NoticeReply buildFrom() {
                                final int length = itemEditTextList.size();
                                int[] integers = new int[length];
                                for (int j = 0; j < length; j++) {
                                    try {
                                        integers[j] = Integer.parseInt(itemEditTextList.get(j).getText().toString());
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        integers[j] = 0;
                                    }
                                }
                                return new NoticeReply(integers);
                            }

                            @Override
                            public void fillWith(NoticeReply reply) {
                                // Skipped when there is no stored integer array; otherwise one
                                // stored value per option position.
                                for (int j = 0; j < options.size(); j++) {
                                    if (itemEditTextList.get(j) != null && reply.getReplyIntegers() != null) {
                                        itemEditTextList.get(j).setText("" + reply.getReplyIntegers()[j]);
                                    }
                                }
                            }

                            @Override
                            public int getSubnoticeId() {
                                return finalSubNotice.getNoticeId();
                            }

                            @Override
                            public int getQuestionId() {
                                return 0;
                            }
                        });

                        List<Attachment> attachments2 = subNotice.getAttachments();
                        addAttachment(inflater, attachments2, subLayoutReplyForm);
                        break;

                    case Choices:
                        final ArrayList<CheckBox> checkboxs = new ArrayList<>();
                        // Multiple-choice subnotice. Each checked option can show its section's
                        // questions after this block.
                        final LinearLayout checkboxLayout = (LinearLayout) inflater.inflate(R.layout.layout_notice_detail_reply_checkgroup, null);
                        for (int j = 0; j < options.size(); j++) {

                            CheckBox checkbox = (CheckBox) inflater.inflate(R.layout.layout_notice_detail_reply_checkbox, null);
                            checkbox.setText(options.get(j));
                            checkboxs.add(checkbox);
                            if (validatePrices(prices) && !prices.get(j).equals("")) {
                                checkbox.setText(setExtraTextStyle(checkbox.getText().toString(), prices.get(j), null));
                            }
                            final int index = j;
                            final SubNotice finalSubNotice1 = subNotice;

                            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (hasSection(finalSubNotice1.getSections(), index)) {
                                        int sectionNumber = Integer.valueOf(finalSubNotice1.getSections().get(index));
                                        SectionData section = findSection(sectionNumber);
                                        //add notice detail reply items after the selected item
                                        if (isChecked) {
                                            addSectionQuestionView(layoutReply.indexOfChild(layoutReplyChild),
                                                    section,
                                                    inflater,
                                                    isNoticeFreezed,
                                                    view,
                                                    forms,
                                                    inspectors);
                                        } else {
                                            if (section != null) {
                                                removeSectionQuestionView(section.getQuestion());
                                            }
                                        }

                                    }
                                    calculateAmount();
                                }
                            });

                            if (isNoticeFreezed) {
                                checkbox.setClickable(false);
                            }

                            checkboxLayout.addView(checkbox);
                        }
                        final ArrayList<String> choicesOptions = options;
                        final SubNotice finalSubNotice2 = subNotice;
                        final boolean isOptional3 = isOptional;
                        if (componentList != null) {
                            componentList.add(checkboxs);
                            priceList.add(prices);
                        }
                        subLayoutReplyForm.addView(checkboxLayout);
                        buildBody(subNoticeWebView, subNotice.getBody(), "");
                        layoutReply.addView(layoutReplyChild);

                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {
                                // Optional blocks always pass. Required ones need one checked box
                                // and are repainted to match.
                                if(isOptional3){
                                    return true;
                                }
                                for (int i = 0; i < checkboxLayout.getChildCount(); i++) {
                                    CheckBox item = (CheckBox) checkboxLayout.getChildAt(i);
                                    if (item.isChecked()) {
                                        layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg));
                                        return true;
                                    }
                                }
                                layoutReplyChild.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_alert_bg));
                                return false;
                            }

                        });

                        forms.add(new NoticeReplyFormAdapter() {
                            @Override
                            public NoticeReply buildFrom() {
                                // Collects checked positions and trims them; no checks gives an
                                // empty reply.
                                final int length = checkboxLayout.getChildCount();
                                int[] integers = new int[length];
                                int count = 0;
                                for (int j = 0; j < length; j++) {
                                    if (((CheckBox) checkboxLayout.getChildAt(j)).isChecked()) {
                                        integers[count++] = j;
                                    }
                                }
                                integers = Arrays.copyOf(integers, count);
                                if (integers == null || integers.length == 0) {
                                    return new NoticeReply();
                                }
                                return new NoticeReply(integers);
                            }

                            @Override
                            public void fillWith(NoticeReply reply) {

                                if (reply.getReplyIntegers() != null && reply.getReplyIntegers().length != 0) {
                                    for (int j = 0; j < choicesOptions.size(); j++) {
                                        CheckBox checkbox = (CheckBox) checkboxLayout.getChildAt(j);
                                        for (int k = 0; k < reply.getReplyIntegers().length; k++) {
                                            if (reply.getReplyIntegers()[k] == j) {
                                                checkbox.setChecked(true);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public int getSubnoticeId() {
                                return finalSubNotice2.getNoticeId();
                            }

                            @Override
                            public int getQuestionId() {
                                return 0;
                            }
                        });

                        List<Attachment> attachments3 = subNotice.getAttachments();
                        addAttachment(inflater, attachments3, subLayoutReplyForm);
                        break;

                    case Attachment:

                        // The first price, if any, is shown after the body.
                        String attachmentPriceText = "";
                        if (prices != null && prices.size() > 0) {
                            attachmentPriceText = setHtmlStyle(prices.get(0));
                        }
                        buildBody(subNoticeWebView, subNotice.getBody(), attachmentPriceText);

                        final Button attachButton = new Button(getActivity());
                        final ImageView imageViewAttachedImage = new ImageView(getActivity());
                        attachButton.setText(R.string.label_choose_file);
                        // The empty component list makes calculateAmount count this block at its
                        // first price.
                        componentList.add(new ArrayList());
                        priceList.add(prices);
                        // The image and button are added to the outer container, after its reply
                        // area.
                        horizonContainer.addView(imageViewAttachedImage);
                        horizonContainer.addView(attachButton);
                        layoutReply.addView(horizonContainer);
                        final SubNotice uploadImageSubNotice = subNotice;

                        inspectorData.add(new FormCompletionInspector() {
                            @Override
                            public boolean isFormCompleted() {
                                // Complete only once a path is stored under this subnotice's id;
                                // there is no optional check here.
                                return mUploadImagePathMap.containsKey(String.valueOf(subNotice.getNoticeId()));
                            }
                        });

                        forms.add(new NoticeReplyFormAdapter() {
                            @Override
                            public NoticeReply buildFrom() {
                                // The reply also carries the subnotice id.
                                NoticeReply reply = new NoticeReply(new String[]{mUploadImagePathMap.get(String.valueOf(uploadImageSubNotice.getNoticeId()))});
                                reply.setSubNoticeId(uploadImageSubNotice.getNoticeId());
                                return reply;
                            }

                            @Override
                            public void fillWith(NoticeReply reply) {
                                final String filePath = reply.getReplyStrings()[0];
                                if (!TextUtils.isEmpty(filePath)) {
                                    if (!filePath.startsWith("http")) {
                                        CommonUtils.loadImage(getActivity(), imageViewAttachedImage,
                                                filePath, layoutReply.getWidth(), true, null);
                                        mUploadImagePathMap.put(String.valueOf(uploadImageSubNotice.getNoticeId()), filePath);
                                    } else {
                                        // loading image with sid
                                        if (!TextUtils.isEmpty(mSid)) {
                                            String urlWithSid = UhubFileUtils.addParameter(filePath, new String[]{"sid"}, new String[]{mSid}, true);
                                            CommonUtils.loadImage(getActivity(), imageViewAttachedImage,
                                                    urlWithSid, layoutReply.getWidth(), false, null);
                                        } else {
                                            // Fetches and caches a sid before loading a remote
                                            // image; a failure leaves the image empty.
                                            ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalAdapter.PortalCallback<String>() {
                                                @Override
                                                public void onSuccess(String sid) {
                                                    mSid = sid;
                                                    String urlWithSid = UhubFileUtils.addParameter(filePath, new String[]{"sid"}, new String[]{sid}, true);
                                                    CommonUtils.loadImage(getActivity(), imageViewAttachedImage,
                                                            urlWithSid, layoutReply.getWidth(), false, null);
                                                }

                                                @Override
                                                public void onFailure(int errorCode, String errorMessage) {
                                                    // do nothing
                                                }

                                            });
                                        }
                                    }
                                }
                            }

                            @Override
                            public int getSubnoticeId() {
                                return uploadImageSubNotice.getNoticeId();
                            }

                            @Override
                            public int getQuestionId() {
                                return 0;
                            }
                        });

                        // Editable subnotices get a picker. Frozen ones show section 0's questions
                        // now and hide the button.
                        if (!isNoticeFreezed) {
                            attachButton.setOnClickListener(new View.OnClickListener() {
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

                                    // The picker result arrives later in onActivityResult with no
                                    // context, so the subnotice, its container, the inflater, the
                                    // frozen flag and the root view are saved here first.
                                    isSubnotice.set(true);
                                    subnotice = uploadImageSubNotice;
                                    subnoticeLayoutReplyChild = layoutReplyChild;
                                    subnoticeInflater = inflater;
                                    subnoticeIsNoticeFreezed = isNoticeFreezed;
                                    subnoticeView =  view;

                                    startActivityForResult(intent, Constants.REQUEST_CODE_PICK_PHOTO);
                                }
                            });
                        } else {
                            //follow up add section
                            if (hasSection(subNotice.getSections(), 0)) {
                                // The section id comes from the subnotice's first section entry.
                                int sectionNumber = Integer.valueOf(subNotice.getSections().get(0));
                                SectionData section = findSection(sectionNumber);
                                addSectionQuestionView(layoutReply.indexOfChild(horizonContainer),
                                        section,
                                        inflater,
                                        isNoticeFreezed, view, forms, inspectors);
                            }
                            attachButton.setVisibility(View.GONE);
                        }
                        break;
                }
            }

            // Totals are recomputed once all subnotice blocks exist.
            calculateAmount();
        }

        /**
         * Looks up a section by id among the main notice's section data, for subnotice sections
         * too. Returns null when it is not found or there is no data.
         */
        private SectionData findSection(int sectionNumber) {
            if (notice != null && notice.getSectionsData() != null) {
                List<SectionData> sections = notice.getSectionsData();

                if (sections != null && sections.size() > 0) {
                    for (int i = 0; i < sections.size(); i++) {
                        if (sections.get(i).getId() == sectionNumber) {
                            return sections.get(i);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Removes every shown block whose tag matches one of the given questions, along with its
         * form, inspector, component and price entries and any stored upload path. The total is
         * then recomputed.
         */
        private void removeSectionQuestionView(List<SectionQuestion> questionList) {
            List<View> removeList = new ArrayList<>();
            List<NoticeReplyFormAdapter> removeFormList = new ArrayList<>();
            List<FormCompletionInspector> removeInspectorList = new ArrayList<>();
            List<Boolean> removeRangeIndicatorList = new ArrayList<>();
            List<EditText> removeItemEditTextList = new ArrayList<>();
            ArrayList<Integer> removeQuestionIdList = new ArrayList<>();
            int questionIdsNotChildAtViews = 0;
            for (int k = 0; k < layoutReply.getChildCount(); k++) {
                View view = layoutReply.getChildAt(k);
                // Only section-question blocks carry a tag, which is their integer question id.
                if (view.getTag() != null) {

                    int questionId = (int) view.getTag();

                    for (int i = 0; i < questionList.size(); i++) {
                        if (questionId == questionList.get(i).getId()) {
                            removeList.add(layoutReply.getChildAt(k));
                            // The form and inspector are looked up by child position, so those
                            // lists must line up with layoutReply's children. They are removed by
                            // object after the scan.
                            removeFormList.add(formData.get(k));
                            removeInspectorList.add(inspectorData.get(k));
                            // componentList and priceList are shortened during the scan. Each
                            // earlier removal shifts later entries down one place, and the counter
                            // subtracts that shift. Example: matches at children 3 and 4 remove
                            // entries 3 and then 3.
                            componentList.remove(k - questionIdsNotChildAtViews);
                            priceList.remove(k - questionIdsNotChildAtViews);
                            removeQuestionIdList.add(questionId);
                            questionIdsNotChildAtViews++;
                            break;
                        }
                    }

                }
            }

            // Views, forms and inspectors are removed only after the scan, so the child positions
            // used above stay valid.
            if (removeList.size() > 0) {
                for (int k = 0; k < removeList.size(); k++) {
                    layoutReply.removeView(removeList.get(k));
                    formData.remove(removeFormList.get(k));
                    inspectorData.remove(removeInspectorList.get(k));
                }
                // Uploads are keyed by question id as text, matching the keys used by section
                // Attachment blocks.
                for (int k = 0; k < removeQuestionIdList.size(); k++) {
                    mUploadImagePathMap.remove(String.valueOf(removeQuestionIdList.get(k)));
                }
                calculateAmount();
            }
        }

        /**
         * True when the section list is non-empty and the entry at index is non-empty. The index
         * must be within the list.
         */
        private boolean hasSection(ArrayList<String> sections, int index) {
            return sections != null && sections.size() > 0 && !TextUtils.isEmpty(sections.get(index));
        }

        /**
         * Scans the tagged children of layoutReply for a block with this question id, ignoring
         * tags that are not integers.
         */
        private boolean questionExist(int currentQuestionId) {
            boolean found = false;
            for (int k = 0; k < layoutReply.getChildCount(); k++) {
                View view = layoutReply.getChildAt(k);
                Object questionId = view.getTag();
                if (questionId != null) {
                    try {
                        if ((int) questionId == currentQuestionId) {
                            found = true;
                            break;
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
            return found;
        }

        private void addSectionQuestionView(int childAt,
                                            final SectionData section,
                                            LayoutInflater inflater,
                                            final boolean isNoticeFreezed,
                                            final View view,
                                            ArrayList<NoticeReplyFormAdapter> forms,
                                            ArrayList<FormCompletionInspector> inspectors) {

            // Builds a block for each question in the section that is not already shown, and
            // inserts each after the block at childAt and any questions already there. The same
            // position is used for the view and for every parallel list.
            List<SectionQuestion> sectionQuestionList = section.getQuestion();

            for (int i = 0; i < sectionQuestionList.size(); i++) {
                final SectionQuestion sectionQuestion = sectionQuestionList.get(i);
                // Already shown questions are skipped, so repeated triggers such as keystrokes do
                // not duplicate blocks.
                if (!questionExist(sectionQuestion.getId())) {
                    // Computed again for each question, so the questions of one section end up in
                    // their listed order.
                    final int index = findLastInsertIndex(childAt);

                    String priceText = "";
                    LinearLayout horizonContainer = (LinearLayout) inflater.inflate(R.layout.notice_detail_reply, null);
                    // The tag marks the block as a section question and is what questionExist and
                    // removeSectionQuestionView match on.
                    horizonContainer.setTag(sectionQuestion.getId());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = (int) CommonUtils.dp2px(getActivity(), 10);
                    horizonContainer.setLayoutParams(layoutParams);
                    WebView subNoticeWebView = horizonContainer.findViewById(R.id.webView_notice_detail_body);
                    LinearLayout subLayoutReplyForm = horizonContainer.findViewById(R.id.linearLayout_notice_detail_reply);

                    final List<String> options = sectionQuestion.getOptions();
                    final List<String> prices = sectionQuestion.getPrices();
                    final List<NumRange> ranges = sectionQuestion.getNumrange();

                    final boolean isOptional = sectionQuestion.getOptional() == 1;


                    final boolean validatePrices = validatePrices(prices);
                    // Pads prices to the option count only when prices exist and options are
                    // present.
                    if (validatePrices && options != null && options.size() > prices.size()) {
                        for (int j = 0; j < options.size() - prices.size(); j++) {
                            prices.add("");
                        }
                    }

                    // Choice, Choices, ItemSet, Feedback and Attachment are built; other question
                    // types get no block.
                    switch (sectionQuestion.getQtype()) {

                        case Choice:
                            final ArrayList<RadioButton> radios = new ArrayList<>();
                            final RadioGroup radioGroup = (RadioGroup) inflater.inflate(R.layout.layout_notice_detail_reply_radiogroup, null);
                            for (int j = 0; j < options.size(); j++) {

                                RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.layout_notice_detail_reply_radiobutton, null);
                                radioButton.setText(options.get(j));
                                // The button id is the option index, as in the main choice form.
                                radioButton.setId(j);
                                if (isNoticeFreezed) {
                                    radioButton.setClickable(false);
                                }
                                radios.add(radioButton);

                                if (validatePrices && !prices.get(j).equals("")) {
                                    radioButton.setText(setExtraTextStyle(radioButton.getText().toString(), prices.get(j), null));
                                }

                                radioGroup.addView(radioButton);
                            }

                            // Inserted at the view's position instead of appended, keeping the
                            // lists in step with layoutReply's children.
                            if (componentList != null) {
                                componentList.add(index, radios);
                                priceList.add(index, prices);
                            }

                            // Section choices only update the total; they never open further
                            // sections.
                            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    calculateAmount();
                                }
                            });

                            int count = radioGroup.getChildCount();
                            subLayoutReplyForm.addView(radioGroup);
                            buildBody(subNoticeWebView, sectionQuestion.getContent(), "");
                            final LinearLayout layoutReplyChild = horizonContainer;
                            // The view goes at the same position as its list entries.
                            layoutReply.addView(layoutReplyChild, index);


                            // Required questions repaint the block by selection state and pass
                            // only when something is chosen.
                            inspectors.add(index, new FormCompletionInspector() {
                                @Override
                                public boolean isFormCompleted() {
                                    if(!isOptional) {
                                        layoutReplyChild.setBackground(getActivity().getResources().getDrawable(radioGroup.getCheckedRadioButtonId() > -1 ? R.drawable.notice_detail_top_bg : R.drawable.notice_detail_top_alert_bg));
                                        return radioGroup.getCheckedRadioButtonId() > -1;
                                    }
                                    return true;
                                }

                            });
                            forms.add(index, new NoticeReplyFormAdapter() {
                                @Override
                                public NoticeReply buildFrom() {
                                    // Every reply carries the question id, with an empty reply
                                    // when nothing is chosen.
                                    if (radioGroup.getCheckedRadioButtonId() == -1) {
                                        NoticeReply noticeReply = new NoticeReply();
                                        noticeReply.setQid(sectionQuestion.getId());
                                        return noticeReply;
                                    }
                                    NoticeReply noticeReply = new NoticeReply(new int[]{radioGroup.getCheckedRadioButtonId()});
                                    noticeReply.setQid(sectionQuestion.getId());
                                    return noticeReply;
                                }

                                @Override
                                public void fillWith(NoticeReply reply) {

                                    // Restores the stored choice only when one exists, then marks
                                    // the group unclickable.
                                    if (reply.getReplyIntegers() != null && reply.getReplyIntegers().length != 0) {
                                        ((RadioButton) radioGroup.getChildAt(reply.getReplyIntegers()[0])).setChecked(true);
                                    }
                                    radioGroup.setClickable(false);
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

                            List<Attachment> attachments1 = sectionQuestion.getAttachments();
                            addAttachment(inflater, attachments1, subLayoutReplyForm);

                            break;
                        case Choices:
                            final ArrayList<CheckBox> checkBoxs = new ArrayList<>();
                            // Multiple-choice question; checking only updates the total.
                            final LinearLayout checkboxLayout = (LinearLayout) inflater.inflate(R.layout.layout_notice_detail_reply_checkgroup, null);

                            for (int j = 0; j < options.size(); j++) {

                                CheckBox checkbox = (CheckBox) inflater.inflate(R.layout.layout_notice_detail_reply_checkbox, null);
                                checkbox.setText(options.get(j));
                                checkBoxs.add(checkbox);
                                if (validatePrices && !prices.get(j).equals("")) {
                                    checkbox.setText(setExtraTextStyle(checkbox.getText().toString(), prices.get(j), null));
                                }

                                // Section checkboxes recompute the total on every change.
                                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        calculateAmount();
                                    }
                                });

                                if (isNoticeFreezed) {
                                    checkbox.setClickable(false);
                                }

                                checkboxLayout.addView(checkbox);
                            }

                            if (componentList != null) {
                                // Inserted at the block's position to stay aligned with
                                // layoutReply.
                                componentList.add(index, checkBoxs);
                                priceList.add(index, prices);
                            }

                            subLayoutReplyForm.addView(checkboxLayout);

                            buildBody(subNoticeWebView, sectionQuestion.getContent(), "");


                            final LinearLayout layoutReplyChild2 = horizonContainer;
                            layoutReply.addView(layoutReplyChild2, index);

                            // Optional questions pass; required ones need one checked box and are
                            // repainted to match.
                            inspectors.add(index, new FormCompletionInspector() {
                                @Override
                                public boolean isFormCompleted() {
                                    if (isOptional){
                                        return true;
                                    }
                                    for (int i = 0; i < checkboxLayout.getChildCount(); i++) {
                                        CheckBox item = (CheckBox) checkboxLayout.getChildAt(i);
                                        if (item.isChecked()) {
                                            layoutReplyChild2.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg));
                                            return true;
                                        }
                                    }
                                    layoutReplyChild2.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_alert_bg));
                                    return false;
                                }

                            });

                            forms.add(index, new NoticeReplyFormAdapter() {
                                @Override
                                public NoticeReply buildFrom() {
                                    // Checked positions are trimmed into the reply, and no checks
                                    // gives an empty reply; either way the question id is
                                    // attached.
                                    final int length = checkboxLayout.getChildCount();
                                    int[] integers = new int[length];
                                    int count = 0;
                                    for (int j = 0; j < length; j++) {
                                        if (((CheckBox) checkboxLayout.getChildAt(j)).isChecked()) {
                                            integers[count++] = j;
                                        }
                                    }
                                    integers = java.util.Arrays.copyOf(integers, count);
                                    if (integers == null || integers.length == 0) {
                                        NoticeReply noticeReply = new NoticeReply();
                                        noticeReply.setQid(sectionQuestion.getId());
                                        return noticeReply;
                                    }
                                    NoticeReply noticeReply = new NoticeReply(integers);
                                    noticeReply.setQid(sectionQuestion.getId());
                                    return noticeReply;

                                }

                                @Override
                                public void fillWith(NoticeReply reply) {

                                    if (reply.getReplyIntegers() != null && reply.getReplyIntegers().length != 0) {
                                        for (int j = 0; j < options.size(); j++) {
                                            CheckBox checkbox = (CheckBox) checkboxLayout.getChildAt(j);
                                            for (int k = 0; k < reply.getReplyIntegers().length; k++) {
                                                if (reply.getReplyIntegers()[k] == j) {
                                                    checkbox.setChecked(true);
                                                    break;
                                                }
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

                            List<Attachment> attachments2 = sectionQuestion.getAttachments();
                            addAttachment(inflater, attachments2, subLayoutReplyForm);
                            break;
                        // Quantity question: one numeric field per option, priced per unit, with
                        // optional ranges.
                        case ItemSet:
                            final ArrayList<EditText> itemEditTextList = new ArrayList<>();

                            for (int j = 0; j < options.size(); j++) {
                                LinearLayout container = (LinearLayout) inflater.inflate(R.layout.layout_notice_detail_reply_quantity, null);
                                final TextView itv = container.findViewById(R.id.textView_notice_detail_reply_quantity_item);
                                EditText textview = container.findViewById(R.id.editText_notice_detail_reply_quantity_item);
                                final LinearLayout llSubLayer = container.findViewById(R.id.ll_sub_layer);
                                itv.setText(options.get(j));

                                llSubLayer.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (itv.getLineCount() >= 3) {

                                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llSubLayer.getLayoutParams();
                                            if (params == null) {
                                                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                params.gravity = Gravity.CENTER_VERTICAL;
                                            }
                                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            llSubLayer.setLayoutParams(params);
                                        }
                                    }
                                });

                                if (isNoticeFreezed) {
                                    textview.setEnabled(false);
                                }
                                itemEditTextList.add(textview);
                                subLayoutReplyForm.addView(container);

                                boolean hasNumber = validatePrices && !prices.get(j).equals("");
                                boolean hasRange = ranges != null;
                                if (hasNumber && hasRange) {
                                    //set both numbered and range text
                                    if (ranges.get(j).getMax() != -1) {
                                        itv.setText(setExtraTextStyle(itv.getText().toString(), prices.get(j), ranges.get(j)));
                                    } else {
                                        itv.setText(setExtraTextStyle(itv.getText().toString(), prices.get(j), null));
                                    }
                                } else if (hasNumber) {
                                    //set only number text
                                    itv.setText(setExtraTextStyle(itv.getText().toString(), prices.get(j), null));
                                } else if (hasRange) {
                                    //set only range text
                                    if (ranges.get(j).getMax() != -1) {
                                        itv.setText(setExtraTextStyle(itv.getText().toString(), null, ranges.get(j)));
                                    } else {
                                        itv.setText(setExtraTextStyle(itv.getText().toString(), null, null));
                                    }
                                }
                            }

                            // Final copies for the completion and form adapters below.
                            final ArrayList<EditText> fItemEditText = itemEditTextList;
                            final List<String> finalOptions = options;
                            if (componentList != null) {
                                // The EditTexts make calculateAmount use quantity × price here.
                                componentList.add(index, itemEditTextList);
                                priceList.add(index, prices);
                            }

                            buildBody(subNoticeWebView, sectionQuestion.getContent(), "");

                            final LinearLayout layoutReplyChild1 = horizonContainer;
                            layoutReply.addView(horizonContainer, index);


                            if (fItemEditText.size() > 0) {
                                fItemEditText.get(fItemEditText.size() - 1).clearFocus();
                            }

                            // Same checks as the subnotice quantity form. One difference: the
                            // optional branch falls through to the final return true.
                            inspectors.add(index, new FormCompletionInspector() {
                                @Override
                                public boolean isFormCompleted() {
                                    if(!isOptional) {
                                        layoutReplyChild1.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg));

                                        boolean hasEmptyField = false;
                                        for (EditText editText : fItemEditText) {
                                            if (isNoticeFreezed) {
                                                break;
                                            }
                                            if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                                                layoutReplyChild1.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_alert_bg));
                                                hasEmptyField = true;
                                                break;
                                            }
                                        }

                                        if (hasEmptyField && ranges != null && !isNoticeFreezed) {
                                            for (int i = 0; i < fItemEditText.size(); i++) {
                                                subLayoutReplyForm.getChildAt(i).setBackground(null);
                                            }
                                            return false;
                                        } else if (!hasEmptyField && ranges != null && !isNoticeFreezed) {

                                            updateQuantityBackground(ranges, fItemEditText, subLayoutReplyForm);
                                            return true;
                                        } else {
                                            return !hasEmptyField;
                                        }

                                    }else{
                                        // Optional quantity questions still repaint out-of-range
                                        // rows when ranges exist.
                                        if(ranges != null && ranges.size() > 0){
                                            updateQuantityBackground(ranges, fItemEditText, subLayoutReplyForm);
                                        }
                                    }
                                    return true;
                                }

                            });

                            // Blank or unparsable fields become 0, and the reply carries the
                            // question id.
                            forms.add(index, new NoticeReplyFormAdapter() {
                                @Override
                                public NoticeReply buildFrom() {
                                    final int length = fItemEditText.size();
                                    int[] integers = new int[length];
                                    for (int j = 0; j < length; j++) {
                                        try {
                                            integers[j] = Integer.parseInt(fItemEditText.get(j).getText().toString());
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                            integers[j] = 0;
                                        }
                                    }
                                    NoticeReply noticeReply = new NoticeReply(integers);
                                    noticeReply.setQid(sectionQuestion.getId());
                                    return noticeReply;
                                }

                                @Override
                                public void fillWith(NoticeReply reply) {
                                    for (int j = 0; j < finalOptions.size(); j++) {
                                        if (fItemEditText.get(j) != null && reply.getReplyIntegers() != null) {
                                            fItemEditText.get(j).setText("" + reply.getReplyIntegers()[j]);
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

                            List<Attachment> attachments3 = sectionQuestion.getAttachments();
                            addAttachment(inflater, attachments3, subLayoutReplyForm);

                            break;
                        // Free-text question. It has no text watcher, so it never shows further
                        // sections.
                        case Feedback:
                            final EditText editTextFeedback = (EditText) inflater.inflate(R.layout.layout_notice_detail_reply_edittext, null);

                            // The root view can be null when this is called from the
                            // frozen-attachment or picker paths; the touch fix is then skipped.
                            if (view != null) {
                                editTextFeedback.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        ((ScrollView) view).requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
                                        return false;
                                    }
                                });
                            }

                            // The empty component list makes calculateAmount count this block at
                            // its first price.
                            componentList.add(index, new ArrayList());
                            priceList.add(index, prices);
                            final TextView editTextTv = (TextView) inflater.inflate(R.layout.layout_notice_detail_reply_textview, null);
                            subLayoutReplyForm.addView(!isNoticeFreezed ? editTextFeedback : editTextTv);


                            final LinearLayout layoutReplyChild3 = horizonContainer;

                            layoutReply.addView(layoutReplyChild3, index);

                            // Required, editable and empty fails with the alert background; other
                            // required cases get the normal background.
                            inspectors.add(index, new FormCompletionInspector() {
                                @Override
                                public boolean isFormCompleted() {
                                    if (!isNoticeFreezed && !isOptional && TextUtils.isEmpty(editTextFeedback.getText().toString().trim())) {
                                        layoutReplyChild3.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_alert_bg));
                                        return false;
                                    }   else if(!isOptional){
                                        layoutReplyChild3.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg));
                                    }
                                    return true;
                                }

                            });
                            // Sends the raw text with the question id.
                            forms.add(index, new NoticeReplyFormAdapter() {
                                @Override
                                public NoticeReply buildFrom() {
                                    NoticeReply noticeReply = new NoticeReply(editTextFeedback.getText().toString());
                                    noticeReply.setQid(sectionQuestion.getId());
                                    return noticeReply;
                                }

                                @Override
                                public void fillWith(NoticeReply reply) {
                                    // Only the read-only TextView is filled, with "N/A" for an
                                    // empty reply.
                                    String replyText = TextUtils.isEmpty(reply.getReplyString()) ? "N/A" : reply.getReplyString();
                                    editTextTv.setText(replyText);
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

                            List<Attachment> attachments4 = sectionQuestion.getAttachments();
                            addAttachment(inflater, attachments4, subLayoutReplyForm);
                            break;
                        // Image-upload question. The path is stored under the question id as text.
                        case Attachment:

                            final Button attachButton = new Button(getActivity());
                            final ImageView imageViewAttachImage = new ImageView(getActivity());
                            attachButton.setText(R.string.label_choose_file);
                            componentList.add(index, new ArrayList());
                            priceList.add(index, prices);
                            subLayoutReplyForm.addView(imageViewAttachImage);
                            subLayoutReplyForm.addView(attachButton);

                            final LinearLayout layoutReplyChild4 = horizonContainer;
                            final boolean isOptional4 = isOptional;
                            // Required and editable: passes only once a path is stored, and is
                            // repainted to match. Otherwise it always passes with the normal
                            // background.
                            inspectors.add(index, new FormCompletionInspector() {
                                @Override
                                public boolean isFormCompleted() {
                                    if(!isOptional4 && !isNoticeFreezed){
                                        boolean hasFileUpload = mUploadImagePathMap.containsKey(String.valueOf(sectionQuestion.getId()));
                                        layoutReplyChild4.setBackground(hasFileUpload ? getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg) :
                                                getActivity().getResources().getDrawable(R.drawable.notice_detail_top_alert_bg));
                                        return hasFileUpload;
                                    }else{
                                        layoutReplyChild4.setBackground(getActivity().getResources().getDrawable(R.drawable.notice_detail_top_bg));
                                        return true;
                                    }
                                }
                            });

                            forms.add(index, new NoticeReplyFormAdapter() {
                                @Override
                                public NoticeReply buildFrom() {

                                    // Sends the stored path, or null when none was chosen, with
                                    // the question id.
                                    NoticeReply noticeReply = new NoticeReply(new String[]{mUploadImagePathMap.get(String.valueOf(sectionQuestion.getId()))});
                                    noticeReply.setQid(sectionQuestion.getId());
                                    return noticeReply;
                                }

                                @Override
                                public void fillWith(NoticeReply reply) {
                                    // Local paths are shown and recorded; remote paths are shown
                                    // with the sid added, fetching and caching it first when
                                    // needed.
                                    final String filePath = reply.getReplyStrings()[0];
                                    if (!TextUtils.isEmpty(filePath)) {
                                        if (!filePath.startsWith("http")) {
                                            CommonUtils.loadImage(getActivity(), imageViewAttachImage,
                                                    filePath, layoutReplyForm.getWidth(), true, null);
                                            mUploadImagePathMap.put(String.valueOf(sectionQuestion.getId()), filePath);
                                        } else {
                                            // loading image with sid
                                            if (!TextUtils.isEmpty(mSid)) {
                                                String urlWithSid = UhubFileUtils.addParameter(filePath, new String[]{"sid"}, new String[]{mSid}, true);
                                                CommonUtils.loadImage(getActivity(), imageViewAttachImage,
                                                        urlWithSid, layoutReplyForm.getWidth(), false, null);
                                            } else {
                                                ParentApp.getPortalAdapter().getuHubSid(child.getUserId(), new PortalAdapter.PortalCallback<String>() {
                                                    @Override
                                                    public void onSuccess(String sid) {
                                                        mSid = sid;
                                                        String urlWithSid = UhubFileUtils.addParameter(filePath, new String[]{"sid"}, new String[]{sid}, true);
                                                        CommonUtils.loadImage(getActivity(), imageViewAttachImage,
                                                                urlWithSid, layoutReplyForm.getWidth(), false, null);
                                                    }

                                                    @Override
                                                    public void onFailure(int errorCode, String errorMessage) {
                                                        Log.d(TAG, "onFailure: getuHubSid");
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
                                }
                            });

                            // Editable questions get a picker; frozen ones hide the button.
                            if (!isNoticeFreezed) {
                                attachButton.setOnClickListener(new View.OnClickListener() {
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
                                        // Recorded so onActivityResult gives the picked file to
                                        // this question's form.
                                        selectUploadImagePathQuestionId = sectionQuestion.getId();
                                        startActivityForResult(intent, Constants.REQUEST_CODE_PICK_PHOTO);
                                    }
                                });
                            } else {
                                attachButton.setVisibility(View.GONE);
                            }

                            final LinearLayout layoutReplyChild5 = horizonContainer;
                            // Added after its list entries but at the same position, so the view
                            // and its entries stay aligned.
                            layoutReply.addView(layoutReplyChild5, index);

                            break;
                        default:
                            break;
                    }

                    // Feedback and attachment questions show their first price after the content.
                    // Other types get an empty price text.
                    if (sectionQuestion.getQtype().equals(SectionQuestion.SectionQuestionType.Feedback) ||
                            sectionQuestion.getQtype().equals(SectionQuestion.SectionQuestionType.Attachment)) {
                        if (prices != null && prices.size() > 0) {
                            priceText = setHtmlStyle(prices.get(0));
                        } else {
                            priceText = "";
                        }
                    }
                    buildBody(subNoticeWebView, sectionQuestion.getContent(), priceText);
                }

            }
            // The total is recomputed once all new blocks are inserted, even when every question
            // was already shown.
            calculateAmount();

        }

    }

}
