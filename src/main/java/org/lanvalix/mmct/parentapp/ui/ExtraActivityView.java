/*
 * Renders an extra-curricular activity sign-up form: one cached row per activity with apply and
 * favourite check boxes, a not-attend box, rule notes built from ECAext, and, under priority
 * selection, a MultipleSpinnerView that replaces the rows' apply boxes. Callers set teacher mode,
 * add rows with addSelectionItem, then call setExt, which reads the rows already added. Chosen
 * activities are later read with getApply or getApplyActivityNames, checked with isValidate and
 * tested for clashing times with calcuteActivityTimeOverlap. Every reader branches on whether
 * multipleSpinnerView exists, taking choices either from the spinner or from the rows currently
 * shown.
 */
package org.lanvalix.mmct.parentapp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.lanvalix.mmct.parentapp.model.ECAReply;
import org.lanvalix.mmct.parentapp.model.ECAext;
import org.lanvalix.mmct.parentapp.model.ExtraCurriculumActivity;
import org.lanvalix.mmct.parentapp.model.ExtraCurriculumActivityDatetime;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class ExtraActivityView extends FrameLayout implements MultipleSpinnerView.OnOptionSelectedListener{

    /**
     * Selection rules (max, min, per-category minimums, select method, not-attend flag); null
     * until setExt runs, and the row apply listener reads it on every tick.
     */
    private ECAext ext;
    /**
     * Row views keyed by activity id; they outlive removeAllViews, so filtering and re-adding
     * reuses the same row with its check states intact.
     */
    private SparseArray<View> mTransientStateViews;
    /**
     * Every activity passed to addSelectionItem, in first-add order and without duplicates by
     * equals; getFavorite and filterFavoriteActivity use positions in this list, not ids.
     */
    private ArrayList<ExtraCurriculumActivity> activityList = new ArrayList();
    private FrameLayout priorityContainer;
    private CheckBox cbReject,cbFilterFavorite;
    private LinearLayout notesContainer,selectionContainer,llActivityReject,llReject;
    private TextView tvRegistrationWay,tvBookmarkActivity;
    /**
     * Compared against ext.getSelectMethod() in setExt; any other value leaves the
     * registration-way text built from an empty description.
     */
    private static final int SELECT_METHOD_PRIORITY = 1;
    private static final int SELECT_METHOD_RANDOM = 2;
    /**
     * Set only by setExt under priority selection outside teacher mode; while non-null, choices
     * are read from it and the rows' apply boxes are hidden.
     */
    private MultipleSpinnerView multipleSpinnerView;
    private OnChangeListener listener;
    /**
     * Read at the moment addSelectionItem and setExt run, so it must be set before either is
     * called to affect them.
     */
    private boolean isTeacherMode = false;

    @Override
    public void onOptionSelected() {
        if(cbReject!=null && cbReject.getVisibility() == View.VISIBLE && cbReject.isChecked()){
            cbReject.setChecked(false);
        }
    }

    public interface OnChangeListener{
        void onItemClick(View view,ExtraCurriculumActivity mActivity);
        void onFavoriteCheckedChanged();
    }

    private CompoundButton.OnCheckedChangeListener applyCheckBoxCheckedChangeListener;

    public ExtraActivityView(Context context) {
        this(context,null);
    }

    public ExtraActivityView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    /**
     * Inflates the form with no parent and then adds it with explicit layout parameters, because a
     * view inflated without a parent carries no layout parameters of its own.
     */
    public ExtraActivityView(final Context context, AttributeSet attrs, final int i) {
        super(context, attrs, i);

        mTransientStateViews = new SparseArray<>();

        final View rootView = LayoutInflater.from(context).inflate(R.layout.layout_extra_curriculum_activity, null);

        tvRegistrationWay = rootView.findViewById(R.id.tv_registration_way);
        cbReject = rootView.findViewById(R.id.cb_activity_reject);
        llActivityReject = rootView.findViewById(R.id.ll_activity_reject);
        llReject = rootView.findViewById(R.id.ll_reject);
        // Tapping anywhere on the reject row routes through performClick, so the same
        // checked-change listener below runs as for a tap on the box itself.
        llReject.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cbReject.performClick();
            }
        });
        // In spinner mode the checked state is passed straight to the spinner; in row mode
        // checking reject unticks and disables every shown row's apply box and its container, and
        // unchecking only re-enables them without restoring earlier ticks.
        cbReject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(multipleSpinnerView!=null){
                    multipleSpinnerView.setSpinnerEnable(checked);
                }else{
                    for(int a = 0 ; a < selectionContainer.getChildCount() ; a++){
                        View child = selectionContainer.getChildAt(a);
                        LinearLayout applyLayout = child.findViewById(R.id.ll_apply);
                        CheckBox checkBox = child.findViewById(R.id.cb_activity_apply);

                        if(checked){
                            // Unticking here fires that row's own listener, which also clears the
                            // activity's apply flag.
                            checkBox.setChecked(false);
                            checkBox.setEnabled(false);
                            applyLayout.setEnabled(false);
                        }else{
                            checkBox.setEnabled(true);
                            applyLayout.setEnabled(true);
                        }
                    }
                }
            }
        });

        cbFilterFavorite = rootView.findViewById(R.id.cb_filter_favour);
        tvBookmarkActivity = rootView.findViewById(R.id.tv_bookmark_activity);
        // Ticking or unticking the filter rebuilds the row list to favourites only or to every
        // activity.
        cbFilterFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                filterFavoriteActivity(checked);

            }
        });


        selectionContainer = rootView.findViewById(R.id.ll_selection_container);
        notesContainer = rootView.findViewById(R.id.ll_notes_container);
        priorityContainer = rootView.findViewById(R.id.fl_priority);


        addView(rootView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }


    /**
     * Spinner mode returns an empty array when reject is checked, otherwise the spinner's replies
     * copied into an array; row mode returns one ECAReply per ticked row among the rows currently
     * in the container, so rows removed by the favourite filter are not counted.
     */
    public ECAReply[] getApply() {


        // Stays null, and is returned as null, when the spinner call throws.
        ECAReply[] apply = null;


        if(multipleSpinnerView!=null){

            try{

                //選擇不參加時返回空的報名
                if(cbReject.isChecked()){
                    return new ECAReply[0];
                }

                ArrayList<ECAReply> ecaReplies = multipleSpinnerView.getEcaReply();
                apply = new ECAReply[ecaReplies.size()];
                for(int a = 0 ; a < ecaReplies.size() ; a ++){
                    apply[a] = ecaReplies.get(a);
                }
            }catch (Exception e){
                Log.w("ExtraActivityView", "getEcaReply: failure : "+e);
            }
        }else{
            ArrayList<Integer> checkedActivityId = new ArrayList<>();
            for(int a = 0 ; a < selectionContainer.getChildCount() ; a++){
                View childAt = selectionContainer.getChildAt(a);
                CheckBox cbActivityApply = childAt.findViewById(R.id.cb_activity_apply);

                // The tag holds the activity id that addSelectionItem stored on the box.
                int tagId = ((Integer)cbActivityApply.getTag()).intValue();
                if(cbActivityApply!=null && cbActivityApply.isChecked()){
                    checkedActivityId.add(tagId);
                }
            }
            apply = new ECAReply[checkedActivityId.size()];
            for(int a = 0 ; a < checkedActivityId.size() ; a ++){
                apply[a] = new ECAReply(checkedActivityId.get(a));
            }
        }
        return apply;
    }

    /**
     * Same branching as getApply; in row mode each ticked row's id is matched against activityList
     * to collect the names, and the result is null if the spinner call throws.
     */
    public List<String> getApplyActivityNames(){

        ArrayList<String> applyNames = null;

        if(multipleSpinnerView!=null){

            try{

                //選擇不參加時返回空的報名
                if(cbReject.isChecked()){
                    return Collections.emptyList();
                }

                applyNames = multipleSpinnerView.getEcaReplyActivityName();
            }catch (Exception e){
                Log.w("ExtraActivityView", "getEcaReply: failure : "+e);
            }
        }else{
            applyNames = new ArrayList<>();
            for(int a = 0 ; a < selectionContainer.getChildCount() ; a++){

                //Get checked check box id
                View childAt = selectionContainer.getChildAt(a);
                CheckBox cbActivityApply = childAt.findViewById(R.id.cb_activity_apply);
                int tagId = ((Integer)cbActivityApply.getTag()).intValue();

                if(cbActivityApply!=null && cbActivityApply.isChecked()){

                    //find the activity matching the checked id
                    for(int b=0;b<activityList.size();b++){

                        if(tagId == activityList.get(b).getId()){
                            applyNames.add(activityList.get(b).getName());
                        }
                    }
                }
            }

        }

        return applyNames;
    }

    /**
     * Returns positions in activityList, not ids, for shown rows whose star is ticked. Example:
     * activityList ids 10, 20, 30 with only the row for 30 starred gives [2].
     */
    public List<Integer> getFavorite(){

        ArrayList<Integer> favourites = new ArrayList<>();
        for(int a = 0 ; a < selectionContainer.getChildCount() ; a++){
            View childAt = selectionContainer.getChildAt(a);
            CheckBox cbActivityFavorite = childAt.findViewById(R.id.cb_activity_favorite);
            int tagId = ((Integer)cbActivityFavorite.getTag()).intValue();

            //collect the index in activityList of each checked favorite
            for(int b=0;b<activityList.size();b++){

                if(tagId == activityList.get(b).getId() && cbActivityFavorite.isChecked()){
                    favourites.add(b);
                }
            }

        }
        return favourites;
    }


    /**
     * Adds the activity to activityList if new, then reuses its cached row or inflates and caches
     * a fresh one, rebinds text, ticks and listeners, and appends the row to the end of the
     * container, so call order decides row order.
     */
    public void addSelectionItem(final ExtraCurriculumActivity activity) {

        if(!activityList.contains(activity)) {
            activityList.add(activity);
        }
        ViewHolder holder;
        View view = mTransientStateViews.get(activity.getId());
        if(view!=null){
            holder = (ViewHolder)view.getTag();
        }else{
            view = LayoutInflater.from(getContext()).inflate(R.layout.layout_extra_curriculum_activity_row, null);
            // This click listener is set only when the row is first inflated, so it keeps the
            // activity object from that first call.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onItemClick(v,activity);
                    }
                }
            });
            mTransientStateViews.put(activity.getId(),view);
            holder = new ViewHolder();
            holder.tvActivityCategory = view.findViewById(R.id.tv_activity_category);
            holder.tvActivityName = view.findViewById(R.id.tv_activity_name);
            holder.tvActivityDate = view.findViewById(R.id.tv_activity_date);
            holder.cbActivityApply = view.findViewById(R.id.cb_activity_apply);
            holder.cbActivityFavorite = view.findViewById(R.id.cb_activity_favorite);
            holder.llActivityFavorite = view.findViewById(R.id.ll_activity_favorite);
            holder.llActivityApply = view.findViewById(R.id.ll_apply);
            view.setTag(holder);
        }

        // Both boxes carry the activity id, which every id lookup in this view reads back.
        holder.cbActivityApply.setTag(activity.getId());
        holder.cbActivityFavorite.setTag(activity.getId());

        holder.tvActivityCategory.setText(activity.getCategory());
        holder.tvActivityName.setText(activity.getName());
        holder.tvActivityDate.setText(getDatetimeString(activity.getDatetime()));
        // Runs before the new listener is attached; on a fresh row nothing fires, while on a
        // reused row the listener from the earlier call is still in place.
        holder.cbActivityApply.setChecked(activity.isApply());
        holder.cbActivityApply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The box is already ticked when this runs, so getApply counts it; a max of zero
                // means no limit. Example: max 2 with two ticked, ticking a third gives 3 > 2, so
                // the box is unticked and the dialog shown; that untick re-enters with a count of
                // 2 and just clears the flag.
                if (ext.getMax() != 0 && ext.getMax() < getApply().length) {
                    compoundButton.setChecked(false);
                    showDialog(String.format(getResources().getString(R.string.label_extra_activity_exceed_max_option), ext.getMax()));
                    return;
                }
                activity.setApply(isChecked);
                // Only a tick set from code can get here while reject is checked, since reject
                // disables the boxes; clearing reject then re-enables the rows.
                if(cbReject.isChecked() && isChecked){
                    cbReject.setChecked(false);
                }
            }
        });
        // Teacher mode hides the favourite and apply columns and their headers, and attaches no
        // favourite or container listeners; findViewById on this view searches the inflated form.
        if(isTeacherMode){
            tvBookmarkActivity.setVisibility(GONE);
            findViewById(R.id.tv_activity_apply).setVisibility(GONE);
            findViewById(R.id.tv_placeholder).setVisibility(GONE);
            holder.llActivityFavorite.setVisibility(GONE);
            holder.llActivityApply.setVisibility(GONE);
        }else{
            holder.llActivityFavorite.setVisibility(VISIBLE);
            holder.llActivityFavorite.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap lands on the container, so the inner box is clicked to run its
                    // checked-change listener.
                    v.findViewById(R.id.cb_activity_favorite).performClick();
                }
            });
            holder.llActivityApply.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.findViewById(R.id.cb_activity_apply).performClick();
                }
            });
            holder.cbActivityFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Shows the favourites filter only while at least one shown row is starred;
                    // with none, the filter is hidden and unticked, which rebuilds the full list
                    // if it had been on.
                    if(getFavorite().size()>0){
                        cbFilterFavorite.setVisibility(VISIBLE);
                        tvBookmarkActivity.setVisibility(GONE);
                    }else{
                        tvBookmarkActivity.setVisibility(VISIBLE);
                        cbFilterFavorite.setVisibility(GONE);
                        cbFilterFavorite.setChecked(false);
                    }
                    // isPressed is true only while the box is being touched, so ticks set from
                    // code do not reach the listener.
                    if (listener != null && compoundButton.isPressed()) {
                        listener.onFavoriteCheckedChanged();
                    }
                }
            });
        }

        selectionContainer.addView(view);
    }




    /**
     * Numbers each note from the current child count, one-based. Example: with two notes present
     * the next reads "3. " followed by the text.
     */
    private void addNote(String noteText) {
        TextView note = new TextView(getContext());
        note.setText(notesContainer.getChildCount() + 1 + ". " + noteText);
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        notesContainer.addView(note);
    }

    /**
     * Ticking the matching row's box runs that row's listener, including the max check; the first
     * activity with the id also gets its flag set, whether or not its row is shown.
     */
    public void setApply(int activityId,boolean checked) {
        for(int a = 0 ; a < selectionContainer.getChildCount() ; a++){
            View childAt = selectionContainer.getChildAt(a);
            CheckBox cbActivityApply = childAt.findViewById(R.id.cb_activity_apply);

            int tagId = ((Integer)cbActivityApply.getTag()).intValue();
            if(tagId == activityId){
                cbActivityApply.setChecked(checked);
            }

        }
        for(int a = 0 ; a < activityList.size() ; a ++){
            if(activityList.get(a).getId() == activityId){
                activityList.get(a).setApply(checked);
                break;
            }
        }
    }

    /**
     * Stars or unstars the row by activity id, for a favourite changed on the activity's page, and
     * tells the listener as a pressed star does.
     */
    public void setFavorite(int activityId,boolean checked) {
        for(int a = 0 ; a < selectionContainer.getChildCount() ; a++){
            View childAt = selectionContainer.getChildAt(a);
            CheckBox cbActivityFavorite = childAt.findViewById(R.id.cb_activity_favorite);

            int tagId = ((Integer)cbActivityFavorite.getTag()).intValue();
            if(tagId == activityId){
                cbActivityFavorite.setChecked(checked);
            }
        }
        // Called whether or not any row matched the id.
        if (listener != null) {
            listener.onFavoriteCheckedChanged();
        }
    }


    /**
     * Each value is used as a child position in the container, which lines up with getFavorite's
     * activityList positions only while every activity is shown in list order; it only ticks
     * stars, never clears them, and stops at the shorter of the list and the row count.
     */
    public void setFavorite(List<Integer> favorites) {

        for(int a = 0 ; a < favorites.size() && a < selectionContainer.getChildCount() ; a ++){

            View activityRow = selectionContainer.getChildAt(favorites.get(a));
            CheckBox cbActivityFavorite = activityRow.findViewById(R.id.cb_activity_favorite);
            cbActivityFavorite.setChecked(true);
        }
    }

    /**
     * Fills the activity-apply-method template with the given description.
     */
    private void setRegistrationWay(String registrationWayDescription){
        tvRegistrationWay.setText(String.format(getResources().getString(R.string.label_extra_activity_apply_method), registrationWayDescription));
    }

    public void setOnItemChanged(OnChangeListener listener){
        this.listener = listener;
    }

    /**
     * A nonzero fillMethod is passed to the spinner and ignored when there is none; zero ticks the
     * row at the same position as the activity whose id equals aId, pairing list position with
     * child position, and never unticks anything.
     */
    public void fillData(int aId, int fillMethod) {
        if (fillMethod != 0) {
            if(multipleSpinnerView!=null){
                multipleSpinnerView.fillData(aId,fillMethod);
            }

        }else{

            for(int a = 0 ; a < getIteratorList().size() ; a++){
                ExtraCurriculumActivity extraCurriculumActivity = getIteratorList().get(a);
                View childAt = selectionContainer.getChildAt(a);

                // Positions past the last shown row have no child and are skipped.
                if(childAt==null){
                    continue;
                }

                CheckBox cbActivityApply = childAt.findViewById(R.id.cb_activity_apply);
                int activityId = extraCurriculumActivity.getId();

                if (activityId == aId) {
                    cbActivityApply.setChecked(true);
                }
            }
        }
    }

    /**
     * Disable all CheckBox in different option
     */
    public void setDisable(){
        // Pairs each activityList position with the child at that position, so it expects a row
        // shown for every activity; the spinner is left unchanged.
        for(int a = 0 ; a < activityList.size() ; a++){
            View childAt = selectionContainer.getChildAt(a);
            CheckBox cbActivityFavorite = childAt.findViewById(R.id.cb_activity_favorite);
            CheckBox cbActivityApply  = childAt.findViewById(R.id.cb_activity_apply);
            LinearLayout llActivityFavorite  = childAt.findViewById(R.id.ll_activity_favorite);
            LinearLayout llActivityApply  = childAt.findViewById(R.id.ll_apply);
            llActivityFavorite.setEnabled(false);
            cbActivityFavorite.setEnabled(false);
            llActivityApply.setEnabled(false);
            cbActivityApply.setEnabled(false);
        }
        llReject.setEnabled(false);
        cbReject.setEnabled(false);
    }



    public void setRejectChecked(boolean checked){
        cbReject.setChecked(checked);
    }

    public boolean isRejectChecked(){
        return cbReject.isChecked();
    }


    /**
     * 驗證輸入是否合格
     */
    public boolean isValidate(){

        if(cbReject.isChecked()){
            return true;
        }

        int count = getApply().length;

        if(ext!=null){
            if(count==0){
                showDialog(getResources().getString(R.string.hint_extra_activity_activity_no_selected));
                return false;
            }
            if(ext.getMin()!=0 && ext.getMin()>count){
                showDialog(getResources().getString(R.string.label_extra_activity_min_option_reminder,ext.getMin()));
                return false;
            }
            if(categorySelectedValidate(ext.getLimitedByCategoryMap()).size()>0){
                // Lists every limited category with its required count, not just the failing ones.
                StringBuilder stringBuilder = new StringBuilder(String.format(getResources().getString(R.string.hint_extra_activity_activity_category_selected_reminder),ext.getLimitedByCategoryMap().size()+""));
                for(String category: ext.getLimitedByCategoryMap().keySet()){
                    stringBuilder.append(getResources().getString(R.string.hint_extra_activity_activity_category_selected_option_reminder,ext.getLimitedByCategoryMap().get(category),category));
                }
                // Drops the last character appended by the per-category option strings.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                showDialog(stringBuilder.toString());
                return false;
            }

        }
        return true;
    }


    /**
     * Counts chosen activities per category and returns the categories whose count is below the
     * required minimum. Example: rules Sports 2 with one Sports and one Music chosen gives Sports
     * a count of 1, so the result is [Sports]. Returns empty when there are no rules or nothing is
     * chosen.
     */
    private ArrayList<String> categorySelectedValidate(HashMap<String, Integer> categoryMap){
        ArrayList<String> errorCategory = new ArrayList<>();


        if(categoryMap==null || categoryMap.size()<=0) return errorCategory;

        HashMap<String,Integer> categoryCount = new HashMap();

        ECAReply[] apply = getApply();
        // Nothing chosen yields no category errors; isValidate has already failed that case before
        // calling here.
        if(apply==null||apply.length<=0) return errorCategory;

        for(int a = 0 ; a < apply.length ; a++){
            for (int b=0;b<activityList.size();b++){

                ExtraCurriculumActivity activity = activityList.get(b);

                if(apply[a].getActivityid() == activity.getId()){
                    if(!categoryCount.containsKey(activity.getCategory())){
                        categoryCount.put(activity.getCategory(),1);
                    }else{
                        int count = categoryCount.get(activity.getCategory()).intValue();
                        categoryCount.put(activity.getCategory(),count+1);
                    }
                }
            }
        }


        for(String category:categoryMap.keySet()){

            // A category with no chosen activity is missing from the counts and so always fails.
            if(!categoryCount.containsKey(category)||categoryCount.get(category)<categoryMap.get(category))
            {
                errorCategory.add(category);
            }
        }
        return errorCategory;
    }


    /**
     * Single-button dialog whose button only dismisses it.
     */
    private void showDialog(String content){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton(R.string.action_pay_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setMessage(content);
        builder.create().show();
    }


    /**
     * Returns the live list itself, so changes made through it change activityList.
     */
    private ArrayList<ExtraCurriculumActivity> getIteratorList(){
        return activityList;
    }



    /**
     * A null ext is stored and nothing else changes. Otherwise notes are cleared before
     * rebuilding, so repeated calls do not stack them.
     */
    public void setExt(ECAext ext,boolean allowedToApply) {

        this.ext = ext;
        if(this.ext!=null){

            if(isTeacherMode){
                llActivityReject.setVisibility(View.GONE);
            }else{
                // Outside teacher mode the not-attend row shows only when allowNoAttend is
                // nonzero.
                llActivityReject.setVisibility(ext.getAllowNoAttend()==0?View.GONE:View.VISIBLE);
            }

            notesContainer.removeAllViews();
            if (ext.getMax() != 0) {
                addNote(String.format(getResources().getString(R.string.label_extra_activity_max_option), ext.getMax()));
            }

            if (ext.getMin() != 0) {
                addNote(String.format(getResources().getString(R.string.label_extra_activity_min_option), ext.getMin()));
            }

            HashMap<String, Integer> limitedByCategoryMap = ext.getLimitedByCategoryMap();
            if(limitedByCategoryMap!=null){
                // One combined note listing each category with its minimum count.
                StringBuilder stringBuilder = new StringBuilder(getResources().getString(R.string.label_extra_activity_min_category_reminder));
                for(String categoryKey:limitedByCategoryMap.keySet()){
                    stringBuilder.append(String.format(getResources().getString(R.string.label_extra_activity_min_category_reminder_option),limitedByCategoryMap.get(categoryKey),categoryKey));
                }
                addNote(stringBuilder.toString());
            }


            String registrationWayDescription = "";
            switch (ext.getSelectMethod()) {
                case SELECT_METHOD_PRIORITY:
                    registrationWayDescription = getResources().getString(R.string.label_extra_activity_apply_method_1);
                    //Build priority UI
                    if(!isTeacherMode){
                        // Hides the apply container of each row by position, so rows must already
                        // be added, one per activity, before this runs.
                        for (int i = 0; i < activityList.size(); i++) {
                            View childAt = selectionContainer.getChildAt(i);
                            childAt.findViewById(R.id.ll_apply).setVisibility(GONE);
                        }
                        findViewById(R.id.tv_activity_apply).setVisibility(GONE);

                        // Each call builds a new spinner from the current activityList and
                        // replaces the previous one, which also drops any choices it held.
                        priorityContainer.removeAllViews();
                        multipleSpinnerView = new MultipleSpinnerView(getContext());
                        multipleSpinnerView.setListener(this);
                        multipleSpinnerView.addOptions(ext.getMax(),activityList,allowedToApply);
                        priorityContainer.addView(multipleSpinnerView);
                    }

                    break;
                case SELECT_METHOD_RANDOM:
                    registrationWayDescription = getResources().getString(R.string.label_extra_activity_apply_method_2);
                    break;
            }
            setRegistrationWay(registrationWayDescription);
        }
    }


    /**
     * Without an rrule each entry adds its day-month date, joined by commas. With an rrule the
     * first two entries add weekday and start time on separate lines, the third adds an ellipsis
     * and later ones add nothing.
     */
    private String getDatetimeString(List<ExtraCurriculumActivityDatetime> datetimes){
        String datetimeString = "";
        if(datetimes!=null&&datetimes.size()>0){
            boolean z= CommonUtils.isZh();
            for (int b=0;b<datetimes.size();b++){

                ExtraCurriculumActivityDatetime datetime = datetimes.get(b);
                String date = CommonUtils.getDateFormat(CommonUtils.dayMonthFormat, datetime.getStartdate());
                // Start date plus the start-time offset, in the unit the datetime fields use, so
                // the formatted time is the session's start.
                long time = (long) datetime.getStartdate() + datetime.getStarttime();
                String time2 ;
                if (z) {
                    time2 = CommonUtils.getDateFormat(CommonUtils.timeFormatZh, time);
                } else {
                    time2 = CommonUtils.getDateFormat(CommonUtils.timeFormat, time);
                }
                // Position 0 is the blank shown for an unmatched day code; positions 1 to 7 run
                // Monday to Sunday to match printType.
                String [] WEEK = new String[8];
                WEEK[0] = "";
                if (z) {
                    WEEK[1] = "週一";
                    WEEK[2] = "週二";
                    WEEK[3] = "週三";
                    WEEK[4] = "週四";
                    WEEK[5] = "週五";
                    WEEK[6] = "週六";
                    WEEK[7] = "週日";
                } else {
                    WEEK[1] = "Mon";
                    WEEK[2] = "Tue";
                    WEEK[3] = "Wed";
                    WEEK[4] = "Thu";
                    WEEK[5] = "Fri";
                    WEEK[6] = "Sat";
                    WEEK[7] = "Sun";
                }
                if(!TextUtils.isEmpty(datetime.getRrule())){

                    String rrule = datetime.getRrule();
                    int printType = 0;
                    // Takes everything after the first BYDAY= and needs an exact two-letter code.
                    // Example: FREQ=WEEKLY;BYDAY=TU gives TU and Tuesday, while BYDAY=MO,WE
                    // matches nothing. With no BYDAY=, indexOf gives -1 and the cut starts at 5,
                    // so FREQ=WEEKLY yields WEEKLY and the blank weekday.
                    String substring = rrule.substring(rrule.indexOf("BYDAY=")+"BYDAY=".length());
                    if("MO".equals(substring)){
                        printType = 1;
                    }else if("TU".equals(substring)){
                        printType = 2;
                    }else if("WE".equals(substring)){
                        printType = 3;
                    }else if("TH".equals(substring)){
                        printType = 4;
                    }else if("FR".equals(substring)){
                        printType = 5;
                    }else if("SA".equals(substring)){
                        printType = 6;
                    }else if("SU".equals(substring)){
                        printType = 7;
                    }
                    String week = WEEK[printType];

                    if(b == 0){
                        datetimeString +=week +", "+time2;
                        if(datetimes!=null && datetimes.size()>1){
                            datetimeString += "\n";
                        }
                    }else if(b == 1){
                        datetimeString +=week +", "+time2;
                    }else if(b == 2){
                        datetimeString +="...";
                    }
                }else{
                    datetimeString+=date ;

                    if(b!=datetimes.size()-1){
                        datetimeString+=", ";
                    }
                }
            }

        }
        return datetimeString;
    }

    /**
     * One concrete session occurrence, with start and end in seconds and the owning activity's
     * name for the clash message.
     */
    private class TimeData{
        public TimeData(long startDate, long endDate, String activityName) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.activityName = activityName;
        }

        public long startDate,endDate;
        public String activityName;

    }

    /**
     * Returns an empty string when reject is ticked or nothing clashes, otherwise the clash
     * message. Each chosen activity's datetimes are expanded into occurrences, one per
     * non-recurring entry and one per matching weekday for recurring entries, before comparing
     * them all.
     */
    public String calcuteActivityTimeOverlap(){

        if(cbReject.isChecked()){
            return "";
        }

        ECAReply[] apply = getApply();
        List<ExtraCurriculumActivity> calcuteActivity = new ArrayList<>();
        for(int a = 0 ; a < apply.length ; a++){
            for (int b=0;b<activityList.size();b++){
                if(apply[a].getActivityid() == activityList.get(b).getId()){
                    calcuteActivity.add(activityList.get(b));
                }
            }
        }

        List<TimeData> calucuteTime = new ArrayList<TimeData>();

        for(int c = 0;c<calcuteActivity.size();c++){
            List<ExtraCurriculumActivityDatetime> datetime = calcuteActivity.get(c).getDatetime();

            for(int v = 0; v<datetime.size(); v++){
                ExtraCurriculumActivityDatetime intervalData = datetime.get(v);
                String rrule = datetime.get(v).getRrule();
                String name = calcuteActivity.get(c).getName();
                // Only a null rrule counts as a single session here; any other value goes to the
                // recurring branch.
                if(rrule == null) {
                    calucuteTime.add(new TimeData(intervalData.getStartdate()+intervalData.getStarttime(),intervalData.getStartdate()+intervalData.getEndtime(),name));
                }else{
                    //Calculate other day
                    Calendar endDate = Calendar.getInstance();
                    // The datetime fields hold seconds while Calendar takes milliseconds.
                    endDate.setTimeInMillis(intervalData.getEnddate()*1000L);
                    Calendar startDate = Calendar.getInstance();
                    startDate.setTimeInMillis(intervalData.getStartdate()*1000L);
                    String[] split = rrule.split("BYDAY=");
                    // Text after BYDAY= must be exactly a two-letter code; FREQ=WEEKLY has no
                    // BYDAY= part and leaves this empty.
                    String specificWeek = split.length > 1 ? split[1] : "";

                    int whichDayOfWeek = 0;
                    if("MO".equals(specificWeek)){
                        whichDayOfWeek = Calendar.MONDAY;
                    }else if("TU".equals(specificWeek)){
                        whichDayOfWeek = Calendar.TUESDAY;
                    }else if("WE".equals(specificWeek)){
                        whichDayOfWeek = Calendar.WEDNESDAY;
                    }else if("TH".equals(specificWeek)){
                        whichDayOfWeek = Calendar.THURSDAY;
                    }else if("FR".equals(specificWeek)){
                        whichDayOfWeek = Calendar.FRIDAY;
                    }else if("SA".equals(specificWeek)){
                        whichDayOfWeek = Calendar.SATURDAY;
                    }else if("SU".equals(specificWeek)){
                        whichDayOfWeek = Calendar.SUNDAY;
                    }

                    //An unknown day would never be matched below
                    if(whichDayOfWeek == 0){
                        continue;
                    }

                    // Each pass may first jump a week, then steps to the target weekday, records
                    // it if still before the end, and moves one day on. Example: start Monday,
                    // target Monday: without interval, sessions on day 0, 7, 14; with interval,
                    // the start is skipped and sessions fall on day 7, 21 and so on.
                    while (startDate.before(endDate)) {
                        // The match is case-sensitive on lowercase interval.
                        if(datetime.get(v).getRrule().contains("interval")){
                            startDate.add(Calendar.WEEK_OF_YEAR, 1);
                        }
                        int i = 0;
                        // Reaches the target weekday in at most six one-day steps.
                        while( i == 0) {
                            int day = startDate.get(Calendar.DAY_OF_WEEK);
                            if(day!=whichDayOfWeek){
                                startDate.add(Calendar.DAY_OF_YEAR, 1);
                            }else{
                                i++;
                            }
                        }

                        // Seeking the weekday can pass the end date, so the occurrence is checked
                        // again before recording.
                        if (startDate.before(endDate)) {
                            // Holds seconds after the division; it keeps the start date's own time
                            // of day, and the start and end offsets are added to it.
                            long dateInMillis = startDate.getTimeInMillis()/1000;
                            calucuteTime.add(new TimeData(dateInMillis+intervalData.getStarttime(),dateInMillis+intervalData.getEndtime(),name));
                        }
                        startDate.add(Calendar.DAY_OF_YEAR, 1);
                    }
                }
            }

        }

        return getOverlapActivityString(calucuteTime);
    }

    /**
     * Compares every ordered pair of occurrences, skipping a pair of the same object, and flags
     * one when either end of the second lies within the first, bounds included. Example: 100-200
     * against 150-300 clashes since 150 lies inside, and 100-200 against 200-260 also clashes
     * because 200 equals the end.
     */
    private String getOverlapActivityString(List<TimeData> calucuteTime){

        //Check activity time overlap for two time ranges
        // s2 or e2 within [s1, e1]
        StringBuilder checkItems = new StringBuilder();
        for(int a = 0;a<calucuteTime.size();a++){

            for(int b = 0 ; b < calucuteTime.size(); b++){
                if(calucuteTime.get(a).equals(calucuteTime.get(b))){
                    continue;
                }

                long s1 = calucuteTime.get(a).startDate;
                long e1 = calucuteTime.get(a).endDate;
                long s2 = calucuteTime.get(b).startDate;
                long e2 = calucuteTime.get(b).endDate;

                if(!((s2<s1 || s2>e1) && (e2<s1 || e2>e1))){
                    String activity1 = calucuteTime.get(a).activityName;
                    String activity2 = calucuteTime.get(b).activityName;

                    // Names are added once each, checked against the text built so far;
                    // occurrences of the same activity that overlap each other also list it.
                    if(!checkItems.toString().contains(activity1)){
                        checkItems.append(String.format(getContext().getString(R.string.label_activity_time_overlap_item),activity1));
                    }
                    if(!checkItems.toString().contains(activity2)){
                        checkItems.append(String.format(getContext().getString(R.string.label_activity_time_overlap_item),activity2));
                    }
                }
            }

        }

        if(TextUtils.isEmpty(checkItems.toString())){
            return "";
        }else{
            // Drops the last character appended by the item format strings.
            checkItems.deleteCharAt(checkItems.length() - 1);
            return String.format(getContext().getString(R.string.dialog_sign_activity_time_overlap),checkItems.toString());
        }
    }


    /**
     * Favourites are read before the rows are removed, since getFavorite reads the shown rows.
     * Re-adding goes through the row cache, so ticks and stars survive the rebuild.
     */
    public void filterFavoriteActivity(boolean onlyFilter){
        if(onlyFilter){
            //do favour filter
            cbFilterFavorite.setText(R.string.label_extra_activity_display_all);
            List<Integer> favorite = getFavorite();

            //Clear all list
            selectionContainer.removeAllViews();
            for(int a = 0 ; a< favorite.size() ; a++){
                addSelectionItem(activityList.get(favorite.get(a)));
            }

        }else{
            //do normal setup
            cbFilterFavorite.setText(R.string.label_extra_activity_display_favorite);
            //Clear all list
            selectionContainer.removeAllViews();
            for(int a = 0 ; a< activityList.size() ; a++){
                addSelectionItem(activityList.get(a));
            }
        }
    }

    public boolean isFilterFavorite(){
        return cbFilterFavorite.isChecked();
    }

    /**
     * Child views of one row, stored as the row's tag so a cached row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        CheckBox cbActivityFavorite;
        CheckBox cbActivityApply;
        TextView tvActivityCategory;
        TextView tvActivityName;
        TextView tvActivityDate;

        LinearLayout llActivityFavorite ;
        LinearLayout llActivityApply ;
    }

    /**
     * 設置是否老師模式操作
     * @param teacherMode 是否為老師模式操作
     */
    public void setTeacherMode(boolean teacherMode) {
        this.isTeacherMode = teacherMode;
    }
}
