/*
 * Shows a help screen that closes on any touch. Its layout is sized from values in CommFuncs and
 * from three intent extras. "type" picks the title and label texts, "top_height" sets the height
 * of the top spacer, and "extend" picks the top margin of the time-set block.
 * CommFuncs.initDisplayMetrics is called before density, contentWidth and panelWidth are read.
 */
package net.garralin.timer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.garralin.timer.Utils.CommFuncs;

public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // 初始化屏幕尺寸信息
        CommFuncs.initDisplayMetrics(HelpActivity.this);

        //-----------------------处理上面的空白区域-----------------------
        View layoutTop = findViewById(R.id.layoutTop);
        // 横屏时隐藏掉。
        if (this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            layoutTop.setVisibility(View.INVISIBLE);
        }

        // 设置上面空白的高度
        int contentBottom = getIntent().getIntExtra("top_height", 0);
        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)layoutTop.getLayoutParams();
        // The spacer height is the caller's height minus 90 dp. For example, with top_height 500
        // and density 2 it is 500 - 180 = 320 px.
        lParams.height = contentBottom - (int)(90 * CommFuncs.density);
        layoutTop.setLayoutParams(lParams);

        //-----------------------处理App区的宽度----------------------
        final View layoutApp = findViewById(R.id.layoutApp);
        lParams = (LinearLayout.LayoutParams)layoutApp.getLayoutParams();
        lParams.width = CommFuncs.contentWidth;
        layoutApp.setLayoutParams(lParams);
        // The left padding of panelWidth shifts the content to the right within the width.
        layoutApp.setPadding(CommFuncs.panelWidth, 0, 0, 0);

        // The default of -1 matches no branch below, so the layout's own texts stay.
        int helpType = getIntent().getIntExtra("type", -1);

        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        if (helpType == 1) {
            tvTitle.setText(R.string.time_set_need);
        } else if (helpType == 2) {
            tvTitle.setText(R.string.time_set_help_title);
        } else if (helpType == 3) {
            tvTitle.setText(R.string.alarm_set_help_title);
        }

        TextView tvInputTime = (TextView)findViewById(R.id.tvInputTime);
        // Only type 3 swaps these labels; types 1 and 2 keep the layout's texts.
        if (helpType == 3) {
            tvInputTime.setText(R.string.alarm_time_set);
        }

        TextView tvChangeMode = (TextView)findViewById(R.id.tvChangeMode);
        if (helpType == 3) {
            tvChangeMode.setText(R.string.alarm_once_repeat);
        }

        boolean extendFlag = getIntent().getBooleanExtra("extend", false);
        final View layoutTimeSet = findViewById(R.id.layoutTimeSet);
        // The view lookup may return null, so the margin is only set when the view exists.
        if (layoutTimeSet != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                    layoutTimeSet.getLayoutParams();
            if (extendFlag) {
                // With density 2 this margin is 110 px, against 10 px in the else branch.
                layoutParams.setMargins(0, (int)(55 * CommFuncs.density), 0, 0);
            } else {
                layoutParams.setMargins(0, (int)(5 * CommFuncs.density), 0, 0);
            }
            layoutTimeSet.setLayoutParams(layoutParams);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch anywhere closes the screen, and returning true consumes the event.
        super.onTouchEvent(event);
        finish();
        return true;
    }
}
