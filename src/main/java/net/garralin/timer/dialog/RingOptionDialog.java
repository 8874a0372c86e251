/*
 * Shows a small popup of radio buttons for one of four settings, chosen by mode. Each mode has its
 * own layout and preference key: ring time, ring count, ring repeat and widget time. The button
 * whose view id is stored under that key is preselected. A tap passes the tapped button's view id
 * to the listener and closes the popup; the popup never writes preferences itself. It opens at the
 * top end of the screen, lined up vertically with the anchor view, and does not dim what lies
 * behind it.
 */
package net.garralin.timer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import net.garralin.timer.R;
import net.garralin.timer.Utils.CommFuncs;

/**
 * The dialog is itself the click handler for every radio button it wires up.
 */
public class RingOptionDialog extends Dialog implements View.OnClickListener {

    public interface OnOptionSelectedListener {
        void onOptionSelected(int id);
    }

    /**
     * 0 to 3 pick the layout and preference key; any other value dismisses the dialog as soon as
     * it is created.
     */
    private int mode = 0;
    private View anchorView = null;
    private OnOptionSelectedListener listener = null;

    public RingOptionDialog(Context context, View view, int mode, OnOptionSelectedListener listener) {
        super(context);
        this.mode = mode;
        this.anchorView = view;
        this.listener = listener;
    }

    /**
     * The id reported is the clicked view's resource id, the same kind of value the stored
     * preference holds, since that value is looked up with findViewById.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onOptionSelected(v.getId());
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Stays 0 only on the unknown-mode path, which returns before it is used.
        int radioId = 0;
        if (mode == 0) {
            setContentView(R.layout.dialog_ring_time);
            SharedPreferences settings = CommFuncs.getPrefs(getContext());
            // Each branch reads its own key with its own default button id, then wires only the
            // buttons that belong to that layout.
            radioId = settings.getInt("index_ring_time", R.id.rbAlarm_30s);
            findViewById(R.id.rbAlarm_none).setOnClickListener(this);
            findViewById(R.id.rbAlarm_30s).setOnClickListener(this);
            findViewById(R.id.rbAlarm_1m).setOnClickListener(this);
            findViewById(R.id.rbAlarm_2m).setOnClickListener(this);
            findViewById(R.id.rbAlarm_3m).setOnClickListener(this);
            findViewById(R.id.rbAlarm_4m).setOnClickListener(this);
        } else if (mode == 1) {
            setContentView(R.layout.dialog_ring_count);
            SharedPreferences settings = CommFuncs.getPrefs(getContext());
            radioId = settings.getInt("index_ring_count", R.id.rbRepeat3);
            findViewById(R.id.rbRepeat3).setOnClickListener(this);
            findViewById(R.id.rbRepeat5).setOnClickListener(this);
            findViewById(R.id.rbRepeatCont).setOnClickListener(this);
        } else if (mode == 2) {
            setContentView(R.layout.dialog_ring_repeat);
            SharedPreferences settings = CommFuncs.getPrefs(getContext());
            radioId = settings.getInt("index_ring_repeat", R.id.rbAlarm_5m);
            findViewById(R.id.rbAlarm_5m).setOnClickListener(this);
            findViewById(R.id.rbAlarm_10m).setOnClickListener(this);
            findViewById(R.id.rbAlarm_15m).setOnClickListener(this);
            findViewById(R.id.rbAlarm_20m).setOnClickListener(this);
            findViewById(R.id.rbAlarm_25m).setOnClickListener(this);
            findViewById(R.id.rbAlarm_30m).setOnClickListener(this);
        } else if (mode == 3) {
            setContentView(R.layout.dialog_widget_time);
            SharedPreferences settings = CommFuncs.getPrefs(getContext());
            radioId = settings.getInt("index_widget_time", R.id.rbAlarm_10m);
            findViewById(R.id.rbAlarm_5m).setOnClickListener(this);
            findViewById(R.id.rbAlarm_10m).setOnClickListener(this);
            findViewById(R.id.rbAlarm_20m).setOnClickListener(this);
            findViewById(R.id.rbAlarm_30m).setOnClickListener(this);
            findViewById(R.id.rbAlarm_1h).setOnClickListener(this);
        } else {
            // An unknown mode closes the dialog before any layout is set.
            dismiss();
            return;
        }

        Window window = getWindow();
        if (window != null) {
            // With TOP gravity, lp.y is an offset measured down from the top edge.
            window.setGravity(Gravity.END | Gravity.TOP);
            WindowManager.LayoutParams lp = window.getAttributes();
            // line the dialog up with the anchor view
            if (anchorView != null) {
                int[] pos = new int[2];
                anchorView.getLocationInWindow(pos);
                // Uses the anchor's top in window coordinates minus the status bar height. For
                // example, an anchor at y=300 with a 75px status bar gives lp.y=225.
                lp.y = pos[1] - CommFuncs.statusBarHeight;
            }
            // Clears only the dim flag and keeps every other window flag as it was.
            lp.flags = lp.flags & (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(lp);
        }
        // A stored id that is not in the current layout gives null from findViewById, so nothing
        // is checked.
        RadioButton radioOn = findViewById(radioId);
        if (radioOn != null) {
            radioOn.setChecked(true);
        }
    }

}
