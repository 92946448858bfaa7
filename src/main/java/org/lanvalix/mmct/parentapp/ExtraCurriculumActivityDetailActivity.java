/*
 * Shows one extra-curricular activity, read as parcelables together with a child and a notice, and
 * lets a non-teacher user favourite or choose it. onCreate reads its keys from the saved state or
 * the intent extras, fills the detail views, and builds the schedule text through
 * getDatetimeString. The favourite and choose controls each put an operation code and the activity
 * id into a result intent, then finish so the caller can act on it. The screen is registered as a
 * ParentApp listener from onCreate to onDestroy, so a failed session renewal or a lost child
 * relation closes it.
 */
package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.ExtraCurriculumActivity;
import org.lanvalix.mmct.parentapp.model.ExtraCurriculumActivityDatetime;
import org.lanvalix.mmct.parentapp.model.Notice;
import org.lanvalix.mmct.parentapp.model.Teacher;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class ExtraCurriculumActivityDetailActivity extends Activity implements
        ParentApp.ParentAppListener {
    /**
     * Set once in onCreate from the bundle and read again by both click listeners when they build
     * the result intent.
     */
    private ExtraCurriculumActivity mActivity;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy; without that call the app object would keep a
        // reference to this screen after it is gone.
        ParentApp.getInstance().addListener(this);

        setContentView(R.layout.activity_extra_curriculum_activity_detail);

        CheckBox favorite = (CheckBox) findViewById(R.id.cb_activity_favorite);
        Button choose = (Button) findViewById(R.id.button_activity_choose);

        // Read parameter from saved instance or intent
        Bundle b = (savedInstanceState == null) ? getIntent().getExtras()
                : savedInstanceState;

        // The checked state is set before any listener is attached further down, so restoring it
        // here does not fire the change listener and finish the screen.
        favorite.setChecked(b.getBoolean(
                "key.extra.activity.favority", false));

        Child child = b.getParcelable("key.child");
        Notice notice = b.getParcelable("key.notice");
        mActivity = b.getParcelable("key.extra.activity");

        if (child != null) {
            getActionBar().setTitle(child.getName());
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Teachers only view the activity; the favourite and choose controls are hidden for them
        // and never get listeners.
        boolean isTeacher = ParentApp.getInstance().getMyself().getRole()
                .equals(ParentApp.RoleType.teacher);
        if (mActivity != null) {
            if (isTeacher) {
                favorite.setVisibility(View.GONE);
                choose.setVisibility(View.GONE);
            } else {
                // For other users the controls are shown only while the notice is unreplied, and
                // choose also needs select method 2; in every other case their visibility is left
                // as the layout defines it.
                if (!notice.isReplied()) {
                    favorite.setVisibility(View.VISIBLE);
                    if (notice.getECAext().getSelectMethod() == 2) {
                        choose.setVisibility(View.VISIBLE);
                    }
                }
            }

            TextView name = (TextView) findViewById(R.id.tv_extra_activity_name);
            TextView category = (TextView) findViewById(R.id.tv_extra_activity_category);
            TextView teacher = (TextView) findViewById(R.id.tv_extra_activity_teacher);
            TextView date = (TextView) findViewById(R.id.tv_extra_activity_date);
            TextView venue = (TextView) findViewById(R.id.tv_extra_activity_venue);
            TextView fee = (TextView) findViewById(R.id.tv_extra_activity_fee);
            TextView quota = (TextView) findViewById(R.id.tv_extra_activity_quota);
            TextView target = (TextView) findViewById(R.id.tv_extra_activity_target);
            TextView goal = (TextView) findViewById(R.id.tv_extra_activity_goal);
            TextView remark = (TextView) findViewById(R.id.tv_extra_activity_remark);
            LinearLayout remarkLayout = (LinearLayout) findViewById(R.id.ll_remark);

            name.setText(mActivity.getName());
            category.setText(mActivity.getCategory());

            // Non-empty teacher names are joined one per line, each followed by a newline, so the
            // text ends with a trailing newline; a null list leaves the view untouched.
            List<Teacher> techs = mActivity.getResponsibleteacher();
            if (techs != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < techs.size(); i++) {
                    if (!TextUtils.isEmpty(techs.get(i).getTeachername())) {
                        sb.append(techs.get(i).getTeachername());
                        sb.append("\n");
                    }
                }

                teacher.setText(sb.toString());
            }

            date.setText(getDatetimeString(mActivity.getDatetime()));

            venue.setText(mActivity.getVenue());

            // A fee of 0 shows the free label; otherwise the dollar label is followed by the raw
            // number, so a fee of 150 shows the label followed by "150".
            if (mActivity.getFee() == 0) {
                fee.setText(R.string.label_extra_activity_fee_free);
            } else {
                fee.setText(getString(R.string.label_extra_activity_dollar)
                        + mActivity.getFee());
            }

            // The empty-string prefix turns the number into text, so a quota of 30 shows "30",
            // while 0 shows "---".
            quota.setText((mActivity.getQuota() == 0) ? "---" : ""
                    + mActivity.getQuota());

            // An empty or null target falls back to the all-grades label.
            target.setText(TextUtils.isEmpty(mActivity.getTarget()) ? getString(R.string.label_extra_activity_all_grade) : mActivity.getTarget());

            goal.setText(mActivity.getInformation());

            // The whole remark row is hidden when there is no remark, so no empty label is left on
            // screen.
            if (!TextUtils.isEmpty(mActivity.getRemark())) {
                remarkLayout.setVisibility(View.VISIBLE);
                remark.setText(mActivity.getRemark());
            } else {
                remarkLayout.setVisibility(View.GONE);
            }

            if (!isTeacher) {
                // Operation code 2 means choose; the caller receives it with the activity id as
                // RESULT_OK and this screen closes.
                choose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent result = new Intent();
                        result.setPackage("com.pccw.hktedu.parentapp");
                        result.putExtra("key.operation", 2);
                        result.putExtra("key.activity.id", mActivity == null ? 0
                                : mActivity.getId());
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });

                // Operation code 1 means a favourite change; any toggle, on or off, returns the
                // new state with the activity id and closes the screen at once.
                favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        Intent result = new Intent();
                        result.setPackage("com.pccw.hktedu.parentapp");
                        result.putExtra("key.operation", 1);
                        result.putExtra("key.activity.id", mActivity == null ? 0
                                : mActivity.getId());
                        result.putExtra("key.extra.activity.favority",
                                isChecked);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Builds one or more lines per schedule entry; a null or empty list gives an empty string.
     */
    private String getDatetimeString(List<ExtraCurriculumActivityDatetime> dtList) {
        String datetime = "";
        if (dtList != null && dtList.size() > 0) {
            boolean isZh = CommonUtils.isZh();
            for (int i = 0; i < dtList.size(); i++) {
                ExtraCurriculumActivityDatetime dt = dtList.get(i);

                // The (long) casts below widen the start date before the time is added, so the sum
                // is done in long arithmetic.
                String startDate = CommonUtils.getDateFormat(
                        CommonUtils.slashDateFormat, dt.getStartdate());

                String startTime = "";
                if (isZh) {
                    startTime = CommonUtils.getDateFormat(
                            CommonUtils.timeFormatZh, (long) dt.getStartdate()
                                    + dt.getStarttime());
                } else {
                    startTime = CommonUtils.getDateFormat(
                            CommonUtils.timeFormat, (long) dt.getStartdate()
                                    + dt.getStarttime());
                }

                // Index 0 is an empty string, so the BYDAY mapping below can use 1 to 7 for Monday
                // to Sunday, and an unmatched code yields an empty day name.
                String[] weekdays = null;
                if (isZh) {
                    weekdays = new String[] { "", "週一", "週二", "週三", "週四", "週五",
                            "週六", "週日" };
                } else {
                    weekdays = new String[] { "", "Mon", "Tue", "Wed", "Thu",
                            "Fri", "Sat", "Sun" };
                }

                // The day name from this pattern follows the device's default locale; it is
                // replaced whenever the entry has a recurrence rule.
                SimpleDateFormat dayFormat = new SimpleDateFormat("EE");
                // The start date is multiplied by 1000 because Date takes milliseconds, so the
                // stored value is treated as seconds.
                String day = dayFormat.format(new Date(
                        (long) dt.getStartdate() * 1000));

                String endDate = CommonUtils.getDateFormat(
                        CommonUtils.slashDateFormat, dt.getEnddate());

                String endTime = "";
                if (isZh) {
                    endTime = CommonUtils.getDateFormat(
                            CommonUtils.timeFormatZh, (long) dt.getEnddate()
                                    + dt.getEndtime());
                } else {
                    endTime = CommonUtils.getDateFormat(CommonUtils.timeFormat,
                            (long) dt.getEnddate() + dt.getEndtime());
                }

                if (!TextUtils.isEmpty(dt.getRrule())) {
                    String rrule = dt.getRrule();
                    int idx = rrule.indexOf("BYDAY=");
                    // Everything after "BYDAY=" is compared whole, so "FREQ=WEEKLY;BYDAY=TU" gives
                    // "TU", index 2 and "Tue", while a list such as "MO,WE" matches no branch and
                    // gives index 0.
                    String byDay = rrule.substring(idx + "BYDAY=".length());
                    // Map the BYDAY value of the recurrence rule to an index into weekdays
                    int weekday = 0;
                    if ("MO".equals(byDay)) {
                        weekday = 1;
                    } else if ("TU".equals(byDay)) {
                        weekday = 2;
                    } else if ("WE".equals(byDay)) {
                        weekday = 3;
                    } else if ("TH".equals(byDay)) {
                        weekday = 4;
                    } else if ("FR".equals(byDay)) {
                        weekday = 5;
                    } else if ("SA".equals(byDay)) {
                        weekday = 6;
                    } else if ("SU".equals(byDay)) {
                        weekday = 7;
                    }

                    day = weekdays[weekday];

                    // For recurring entries only the last one adds a second line with the start
                    // and end date range, so the range appears once at the end of the block.
                    if (i == dtList.size() - 1) {
                        datetime += day + ", " + startTime + " - " + endTime
                                + "\n";
                        datetime += startDate + " - " + endDate + "\n";
                    } else {
                        datetime += day + ", " + startTime + " - " + endTime
                                + "\n";
                    }
                } else {
                    // A one-off entry puts its start date on the same line, after a comma with no
                    // space.
                    datetime += day + ", " + startTime + " - " + endTime + ","
                            + startDate + "\n";
                }
            }
        }

        return datetime;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // All intent extras are copied into the saved state, so onCreate finds the same keys
        // whether it reads savedInstanceState or the intent; the favourite state stored is the one
        // from the intent.
        super.onSaveInstanceState(outState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            outState.putAll(extras);
        }
    }

    @Override
    protected void onDestroy() {
        ParentApp.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Going up returns RESULT_CANCELED so the caller ignores this screen, and the item is
        // still passed on to the superclass.
        switch (item.getItemId()) {
        case android.R.id.home:
            setResult(RESULT_CANCELED);
            finish();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRenewLoginSession(boolean success, boolean isAppResume) {
        // Only a failed renewal closes the screen; a successful one keeps it open.
        if (!success) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onNoRelation(Child c) {
        // Closes whichever child the notice concerns, without setting a result.
        finish();
    }

    @Override
    public void onForceUpgradeCheck(boolean isForceUpgrade) {
        // This activity is passed as the host of the upgrade dialog.
        ParentApp.getInstance().showUpgradeDialog(
                ExtraCurriculumActivityDetailActivity.this, isForceUpgrade);
    }
}
