package org.lanvalix.mmct.parentapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

/**
 * Help screen for one section, chosen by the "key.tooltips.type" extra: "notice", "homework",
 * "activity" or "teacher.notice". The button closes it. Whether the tips were shown once already
 * is kept by the callers (ParentApp.setTooltipsHasShown), not here.
 */
public class TooltipsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tooltips);

        TextView contentView = (TextView) findViewById(R.id.tv_tooltips_content);
        contentView.setText(getTooltipsText(getIntent().getStringExtra("key.tooltips.type")));

        findViewById(R.id.btn_tooltips_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * An unknown or missing type shows the notice tips.
     */
    private int getTooltipsText(String type) {
        if ("homework".equals(type)) {
            return R.string.tooltips_homework;
        } else if ("activity".equals(type)) {
            return R.string.tooltips_activity;
        } else if ("teacher.notice".equals(type)) {
            return R.string.tooltips_teacher_notice;
        }
        return R.string.tooltips_notice;
    }
}
