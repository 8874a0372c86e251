/*
 * Lists the stored timers as rows in a vertical container, followed by an add button. Tapping a
 * row passes its Timer to the listener and closes the dialog. Each row's edit and delete icons
 * open EditTimerDialog or remove the timer. Each row carries its Timer as its tag, and each icon
 * carries its row under a tag keyed by the item layout id, so a handler can find both from the
 * clicked view. Adds, edits and deletes are written through TimerDao right away, and the shown
 * rows are updated to match. itemCount counts the rows added here and serves as the index where
 * new rows are inserted.
 */
package net.garralin.timer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.garralin.timer.R;
import net.garralin.timer.Utils.CommFuncs;
import net.garralin.timer.alarm2.Timer;
import net.garralin.timer.alarm2.TimerDao;

/**
 * The dialog must be shown, which runs onCreate, before any of its click listeners can fire.
 */
public class TimerListDialog extends Dialog {

    public interface OnTimerSelectedListener {
        void onTimerSelected(Timer timer);
    }

    private OnTimerSelectedListener listener = null;
    private Context context = null;
    private TimerDao storage = null;
    /**
     * Set by editListener when an edit starts and read back in that edit's save callback.
     */
    private View selectedView = null;
    private Timer selectedTimer = null;
    private ViewGroup listContainer = null;
    private LayoutInflater inflater = null;
    private LinearLayout.LayoutParams itemParams = null;
    /**
     * Goes up for each added row and down for each deleted one, so it equals the number of timer
     * rows and the add button's position after them.
     */
    private int itemCount = 0;

    public TimerListDialog(Context context, OnTimerSelectedListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        this.storage = new TimerDao(context);
    }

    private void applyTheme(View barBody) {
        SharedPreferences settings = CommFuncs.getPrefs(context);
        int currentThemeId = settings.getInt("index_theme", R.id.rbSummer);

        switch (currentThemeId) {
            case R.id.rbSummer:
                barBody.setBackgroundColor(ContextCompat.getColor(context, R.color.colorThemeSummer));
                break;

            case R.id.rbStar:
                barBody.setBackgroundColor(ContextCompat.getColor(context, R.color.colorThemeStar));
                break;

            case R.id.rbSea:
                barBody.setBackgroundColor(ContextCompat.getColor(context, R.color.colorThemeSea));
                break;

            default:
                break;
        }
    }

    /**
     * Binding an already bound row replaces its text and its icon listeners. Using a layout
     * resource id as the tag key keeps it from colliding with other tags.
     */
    private void bindItem(View view, Timer timer) {
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(timer.title);
        TextView tvTime = view.findViewById(R.id.tvTime);
        tvTime.setText(timer.formatTime(timer.setTime));
        ImageView ivEdit = view.findViewById(R.id.ivEdit);
        ivEdit.setTag(R.layout.item_timer_list, view);
        ivEdit.setOnClickListener(editListener);
        ImageView ivDel = view.findViewById(R.id.ivDelete);
        ivDel.setTag(R.layout.item_timer_list, view);
        ivDel.setOnClickListener(deleteListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_timer_list);
        listContainer = findViewById(R.id.layoutTimeSetList);
        applyTheme(listContainer);

        // Rows appear in the order getTimerSets returns them.
        ArrayList<Timer> list = storage.getTimerSets();
        inflater = LayoutInflater.from(context);
        itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParams.gravity = Gravity.CENTER;
        for (Timer timer : list) {
            // Inflated without a parent; the layout params are supplied when the row is added.
            View item = inflater.inflate(R.layout.item_timer_list, null);
            item.setTag(timer);
            item.setOnClickListener(itemClickListener);
            bindItem(item, timer);
            listContainer.addView(item, itemParams);
            itemCount++;
        }
        // Sizes are in dp scaled by density. At density 2 the button is 170 by 84 pixels.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                (int) (85 * CommFuncs.density),
                (int) (42 * CommFuncs.density));
        btnParams.gravity = Gravity.CENTER;
        TextView btnAdd = new TextView(context);
        btnAdd.setBackgroundResource(R.drawable.button_add);
        // The 25dp right padding shifts the centred label toward the left of the button's
        // drawable.
        btnAdd.setPadding(0, 0, (int) (25 * CommFuncs.density), 0);
        btnAdd.setText(R.string.add);
        btnAdd.setGravity(Gravity.CENTER);
        btnAdd.setTypeface(null, Typeface.BOLD);
        btnAdd.setTextColor(ContextCompat.getColor(context, R.color.colorTypeText));
        btnAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btnAdd.setOnClickListener(addListener);
        listContainer.addView(btnAdd, btnParams);

        // Same window setup as EditTimerDialog: full width and a transparent background, and taps
        // outside the content dismiss.
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER_VERTICAL);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            View emptyPanel = findViewById(R.id.layoutEmpty);
            emptyPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            LinearLayout.LayoutParams emptyPanelParams = (LinearLayout.LayoutParams) emptyPanel.getLayoutParams();
            emptyPanelParams.width = CommFuncs.panelWidth;
            emptyPanel.setLayoutParams(emptyPanelParams);
            emptyPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            findViewById(R.id.layoutStart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            findViewById(R.id.layoutEnd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * A row without a Timer tag skips the callback, but the dialog still closes.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Timer timer = (Timer) v.getTag();
            if (timer != null) {
                if (listener != null) {
                    listener.onTimerSelected(timer);
                }
            }
            dismiss();
        }
    };

    /**
     * Opens a blank edit dialog; its save inserts the timer into storage first and then adds a row
     * for it.
     */
    private View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditTimerDialog editDialog = new EditTimerDialog(context, null, new EditTimerDialog.OnTimerSavedListener() {
                @Override
                public void onSaved(Timer timer) {
                    if (timer != null) {
                        storage.insertTimerSet(timer);

                        View item = inflater.inflate(R.layout.item_timer_list, null);
                        item.setTag(timer);
                        item.setOnClickListener(itemClickListener);
                        bindItem(item, timer);
                        // new items go right before the add button
                        if (itemCount <= 0) {
                            listContainer.addView(item, 0, itemParams);
                        } else {
                            listContainer.addView(item, itemCount, itemParams);
                        }
                        itemCount++;
                    }
                }
            });
            editDialog.show();
        }
    };

    /**
     * Remembers the row and its current Timer, so the save callback can locate both after the edit
     * dialog closes.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedView = (View) v.getTag(R.layout.item_timer_list);
            selectedTimer = (Timer) selectedView.getTag();
            EditTimerDialog editDialog = new EditTimerDialog(context, selectedTimer, new EditTimerDialog.OnTimerSavedListener() {
                @Override
                public void onSaved(Timer timer) {
                    if (selectedView != null && timer != null) {
                        // The update is keyed by the old title because the saved Timer may be
                        // renamed. For example, "Tea" renamed to "Green tea" updates the record
                        // stored under "Tea".
                        storage.updateTimerSet(selectedTimer.title, timer);
                        bindItem(selectedView, timer);
                        // Replacing the row's tag lets later edits and deletes use the new title.
                        selectedView.setTag(timer);
                    }
                }
            });
            editDialog.show();
        }
    };

    /**
     * Deletes the stored record by title straight away, with no confirmation.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View view = (View) v.getTag(R.layout.item_timer_list);
            Timer timer = (Timer) view.getTag();
            storage.deleteTimerSet(timer.title);
            listContainer.removeView(view);
            // Keeps itemCount equal to the number of rows left, so later adds still land before
            // the add button.
            itemCount--;
        }
    };

}
