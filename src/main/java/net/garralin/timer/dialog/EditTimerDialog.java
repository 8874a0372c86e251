/*
 * Shows a dialog for entering a timer's title and duration. The fields start from an existing
 * timer, or from a blank Timer when none is given. Save checks the input in order: the title must
 * not be empty, it must not clash with another stored title, and the time must not be zero. Only
 * then does it dismiss and pass a newly built Timer to the listener. The dialog never writes to
 * storage itself; it only reads TimerDao for the duplicate check and leaves saving to the
 * listener. Tapping the surrounding panels closes it without saving.
 */
package net.garralin.timer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.garralin.timer.R;
import net.garralin.timer.Utils.CommFuncs;
import net.garralin.timer.Utils.TimePickerController;
import net.garralin.timer.alarm2.Timer;
import net.garralin.timer.alarm2.TimerDao;

public class EditTimerDialog extends Dialog {

    /**
     * Called at most once per save, after validation has passed and the dialog has been dismissed.
     */
    public interface OnTimerSavedListener {
        void onSaved(Timer timer);
    }

    private OnTimerSavedListener listener = null;
    private Context context = null;
    private TimerDao storage = null;
    private EditText titleEdit = null;
    private TimePickerController timeWheel = null;
    /**
     * Never null after construction; save reads its title for the duplicate check and copies its
     * count.
     */
    private Timer timer = null;

    /**
     * A null oldTimer means a new timer is being created, and a fresh Timer stands in so save can
     * read title and count without null checks.
     */
    public EditTimerDialog(Context context, Timer oldTimer, OnTimerSavedListener listener) {
        super(context);
        this.listener = listener;
        if (oldTimer != null)
            timer = oldTimer;
        else {
            timer = new Timer();
        }
        this.context = context;
        this.storage = new TimerDao(context);
    }

    /**
     * Reads the stored theme radio-button id, defaulting to rbSummer, and paints the bar; an id
     * matching no case leaves the layout's own background.
     */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit);
        View barBody = findViewById(R.id.layoutBottom);
        applyTheme(barBody);

        Window window = getWindow();
        if (window != null) {
            View timePickPanel = findViewById(R.id.layoutEdit);
            // The wheel controller is built from the timer being edited and the edit panel; only
            // field selection is handled, and time changes are ignored until save.
            timeWheel = new TimePickerController(timer, new TimePickerController.TimeChangeListener() {
                @Override
                public void onTimeChanged(int field, int value, boolean triggerByUser) {
                }

                // titleEdit is assigned below; this relies on the user picking a field only after
                // onCreate has finished.
                @Override
                public void onFieldSelected(int field) {
                    // hide the keyboard while the time wheel is in use
                    titleEdit.clearFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
                }
            }, timePickPanel, true);
            titleEdit = findViewById(R.id.etTitle);
            // Prefills an existing title and puts the cursor at its end.
            if (timer != null && timer.title != null) {
                titleEdit.setText(timer.title);
                titleEdit.setSelection(titleEdit.length());
            }
            TextView btnSave = findViewById(R.id.tvSet);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each failed check shows a toast and returns, leaving the dialog open so the
                    // user can correct the input.
                    String nextTitle = titleEdit.getText().toString();
                    if (0 >= nextTitle.length()) {
                        Toast.makeText(context, R.string.hint_timer_title, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The duplicate lookup is skipped when the title is unchanged, so editing
                        // "Tea" without renaming it passes. Renaming it to an already stored "Egg"
                        // is refused.
                        if (!nextTitle.equals(timer.title) && storage.hasTimerSet(nextTitle)) {
                            Toast.makeText(context, R.string.timer_title_error, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The time is read only after saveCurrentValue; 0h 0m 0s, or any mix of values
                    // all at or below zero, is refused.
                    timeWheel.saveCurrentValue();
                    if (timeWheel.hours <= 0 && timeWheel.minutes <= 0 && timeWheel.seconds <= 0) {
                        Toast.makeText(context, R.string.enter_time, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A new Timer is built instead of changing the edited one, so the caller still
                    // holds the old title, which TimerListDialog uses as the update key.
                    dismiss();
                    if (listener != null) {
                        Timer next = new Timer();
                        next.title = nextTitle;
                        next.setTimeFromHms(timeWheel.hours, timeWheel.minutes, timeWheel.seconds);
                        // The count carries over from the edited timer, or from a blank Timer when
                        // creating.
                        next.count = timer.count;
                        listener.onSaved(next);
                    }
                }
            });
            // Full width, vertically centred, with a transparent window background, so only the
            // layout's own panels are visible.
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
            // The empty panel takes its width from CommFuncs.panelWidth; taps on it, layoutStart
            // or layoutEnd dismiss without saving.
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

}
