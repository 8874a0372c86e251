/*
 * Feeds a ListView with alarms loaded from an AlarmDatabase and keeps the database, the rows and
 * NotiService in step when the user renames, switches or deletes an alarm. Each Alarm remembers
 * the row view it was last bound to and a selected flag. toggleEditMode inverts that flag and
 * swaps the on/off switch for cancel and delete buttons, so every call flips the row's mode. Row
 * widgets carry their position in a tag, and each click handler re-reads that tag and ignores
 * positions outside the current list. Rename and on/off changes are written to the store; rename,
 * on/off and delete are each sent to NotiService as an Intent, and the list height follows the
 * alarm count through resizeList.
 */
package net.garralin.timer.alarm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.garralin.timer.R;
import net.garralin.timer.Service.NotiService;
import net.garralin.timer.Utils.CommFuncs;
import net.garralin.timer.alarm2.Alarm;
import net.garralin.timer.alarm2.AlarmDatabase;
import net.garralin.timer.alarm2.AlertItem;

public class AlarmAdapter extends BaseAdapter {
    private AlarmDatabase store = null;
    private ArrayList<Alarm> alarms;
    private ListView listView = null;
    private Context context = null;
    private AlarmListener listener = null;
    /**
     * Index of the alarm replaced by updateAlarm, read later by the runnable it posts; -1 means no
     * alarm had a matching id.
     */
    private int pendingPosition;

    public AlarmAdapter(Context context, ListView listView, AlarmListener listener) {
        this.context = context;

        store = new AlarmDatabase(context);
        alarms = store.getAllAlarms();
        this.listView = listView;
        this.listener = listener;
    }

    /**
     * The tag is how actionListener finds the alarm, since one listener instance serves the
     * buttons of every row.
     */
    private void showActionButton(View btn, Integer pos) {
        btn.setTag(pos);
        btn.setOnClickListener(actionListener);
        btn.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the row from the alarm: mode 0 shows a single date and any other mode shows the repeat
     * text, and the switch is checked only when enabled equals 1.
     */
    private void bindAlarm(View view, Alarm alarm) {
        TextView tw = (TextView) view.findViewById(R.id.tvTitle);
        if (alarm.title != null)
            tw.setText(alarm.title);
        else
            tw.setText(context.getString(R.string.untitled));

        tw = (TextView) view.findViewById(R.id.tvAMFM);
        tw.setText(alarm.getAmPm(context));

        tw = (TextView) view.findViewById(R.id.tvTime);
        tw.setText(CommFuncs.formatClock(alarm.timeOfDay, false));

        tw = (TextView) view.findViewById(R.id.tvWhen);
        if (alarm.mode == 0) {
            tw.setText(alarm.formatOnceDate());
        } else {
            tw.setText(alarm.getRepeatText(context));
        }

        Switch stw = (Switch) view.findViewById(R.id.stAlarm);
        if (alarm.enabled == 1L) {
            stw.setChecked(true);
        } else {
            stw.setChecked(false);
        }
    }

    /**
     * Inverts both the row and alarm.selected: a selected alarm goes back to normal mode with the
     * switch visible, an unselected one gets the cancel and delete buttons and the switch is
     * hidden. Callers that only want the row to match the current flag must invert selected first,
     * as getView does.
     */
    private void toggleEditMode(View view, Alarm alarm, Integer position) {
        ImageView btnCancel = (ImageView) view.findViewById(R.id.ivCancel);
        ImageView btnDelete = (ImageView) view.findViewById(R.id.ivDelete);
        Switch stw = (Switch) view.findViewById(R.id.stAlarm);
        if (alarm.selected) {
            btnCancel.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
            stw.setVisibility(View.VISIBLE);
            alarm.selected = false;
        } else {
            showActionButton(btnCancel, position);
            showActionButton(btnDelete, position);
            stw.setVisibility(View.GONE);
            alarm.selected = true;
        }
    }

    private View.OnClickListener actionListener = new View.OnClickListener() {
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();
            // Guards against a tag that no longer fits the list, for example after another alarm
            // was removed and the list shrank.
            if (position == null || position < 0 || position >= alarms.size())
                return;
            Alarm alarm = alarms.get(position);

            switch (v.getId()) {
                case R.id.ivCancel: {
                    View parent = (View)v.getParent();
                    // The alarm is in edit mode here, so the toggle returns the row to normal mode
                    // and clears selected.
                    toggleEditMode(parent, alarm, position);
                    if (listener != null)
                        listener.onAlarmsChanged();
                    break;
                }
                case R.id.ivDelete: {
                    View parent = (View)v.getParent();
                    // Returns the row to normal mode before removal so the view no longer shows
                    // the buttons once it is bound to another alarm.
                    toggleEditMode(parent, alarm, position);
                    alarms.remove(alarm);

                    // Resizing is only needed below three alarms: four rows and three rows both
                    // give 165 dp (3 × 55 = 165), so going from 4 to 3 leaves the height
                    // unchanged.
                    if (alarms.size() < 3) {
                        resizeList();
                    }

                    //tell the notification service to delete the alarm
                    Intent intent = new Intent(context, NotiService.class);
                    intent.setAction("net.garralin.timer.CMD_DEL");
                    intent.putExtra("type", AlertItem.ALARM);
                    // AlertItem.ALARM tells NotiService that this is an alarm, matched by its id
                    // (timers use AlertItem.TIMER and are matched by title).
                    intent.putExtra("id", alarm.id);
                    context.startService(intent);

                    //update listview
                    notifyDataSetChanged();
                    if (listener != null)
                        listener.onAlarmsChanged();
                    break;
                }
            }
        }
    };

    /**
     * Gives the list 55 dp per alarm up to three, then a fixed 165 dp, scaled by
     * CommFuncs.density; with density 2.0, two alarms give 2 × 55 × 2 = 220 px and five give 165 ×
     * 2 = 330 px. An empty list is hidden instead. The ListView must sit in a LinearLayout for the
     * cast to hold.
     */
    public void resizeList() {
        if (alarms.size() == 0) {
            listView.setVisibility(View.GONE);
        } else {
            int nHeight;
            if (alarms.size() <= 3) {
                nHeight = (int) (alarms.size() * 55 * CommFuncs.density);
            } else {
                nHeight = (int) (165.0F * CommFuncs.density);
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
            params.height = nHeight;
            listView.setLayoutParams(params);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the alarm in memory only; nothing is written to the store here.
     */
    public void addAlarm(Alarm alarm) {
        if (alarms == null) {
            alarms = new ArrayList<>();
        }
        alarms.add(alarm);
        resizeList();

        notifyDataSetChanged();
        // Posted so the scroll to the new last row runs after the list has picked up the data
        // change.
        listView.post(new Runnable() {
            public void run() {
                listView.setSelection(alarms.size() - 1);
            }
        });
    }

    /**
     * Replaces the list with a fresh copy from the store but does not resize the ListView.
     */
    public void reload() {
        alarms = store.getAllAlarms();
        notifyDataSetChanged();
    }

    /**
     * Replaces the in-memory alarm that has the same id. selected is set to true so that the
     * posted toggle puts the row back in normal mode and clears the flag before the row is rebound
     * and scrolled into view. If no id matches, nothing is posted.
     */
    public void updateAlarm(Alarm alarm) {
        if (alarms == null)
            return;

        pendingPosition = -1;
        for (int i = 0; i < alarms.size();i++) {
            Alarm oldAlarm = alarms.get(i);
            if (alarm.id == oldAlarm.id) {
                pendingPosition = i;
                alarm.selected = true;
                alarms.set(pendingPosition, alarm);
                break;
            }
        }

        if (pendingPosition != -1) {
            listView.post(new Runnable() {
                public void run() {
                    // The list can change between posting and running, so the index is checked
                    // again.
                    if (pendingPosition >= 0 && pendingPosition < alarms.size()) {
                        Alarm alarm = alarms.get(pendingPosition);
                        toggleEditMode(alarm.view, alarm, pendingPosition);
                        bindAlarm(alarm.view, alarm);
                        listView.setSelection(pendingPosition);
                    }
                }
            });
        }
    }

    /**
     * Every selected alarm is passed to toggleEditMode, which, because selected is true, shows the
     * switch again and clears the flag; unselected alarms are skipped.
     */
    public void restoreEditMode() {
        for(int i=0;i<alarms.size();i++) {
            Alarm alarm = alarms.get(i);
            if (alarm == null || alarm.selected == false)
                continue;

            toggleEditMode(alarm.view, alarm, i);
        }
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    @Override
    public Object getItem(int position) {
        return alarms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not alarm.id, so it changes when an earlier alarm is
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_alarm, parent, false);
        }

        final Alarm alarm = alarms.get(position);
        // Saved so updateAlarm, restoreEditMode and clicks on other rows can reach this row later.
        alarm.view = view;
        bindAlarm(view, alarm);
        // A recycled view may still show another row's edit mode: toggling the inverted state
        // shows this alarm's own mode and restores selected.
        alarm.selected = !alarm.selected;
        toggleEditMode(view, alarm, position);

        // title setting
        View layoutTitle = view.findViewById(R.id.layoutTitle);
        // The listener reads the position from the tag rather than the captured one, so it follows
        // the row's latest binding.
        layoutTitle.setTag(Integer.valueOf(position));
        layoutTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Integer position = (Integer) v.getTag();
                if (position == null || position < 0 || position >= alarms.size())
                    return;
                final Alarm alarm = alarms.get(position);
                AlarmNameDialog dlg = new AlarmNameDialog(v.getContext(), alarm);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AlarmNameDialog dlgAlarmMemo = (AlarmNameDialog) dialog;
                        // Cancel, the outside areas and the back key all dismiss without setting
                        // confirmed, so nothing is saved.
                        if (dlgAlarmMemo.confirmed == false)
                            return;

                        // The dialog's Set button already wrote the new title into alarm; this
                        // only persists it.
                        store.setTitle(alarm.id, alarm.title);
                        notifyDataSetChanged();

                        //send title change event
                        Intent intent = new Intent(context, NotiService.class);
                        intent.setAction("net.garralin.timer.CMD_UPDATE");
                        // In this file update 2 goes with a title change and update 1 with an
                        // on/off change.
                        intent.putExtra("update", 2);
                        intent.putExtra("title", alarm.title);
                        intent.putExtra("type", AlertItem.ALARM);
                        intent.putExtra("id", alarm.id);
                        context.startService(intent);
                    }
                });
                dlg.show();
            }
        });

        // switch setting
        Switch stAlarmOnOff = (Switch)view.findViewById(R.id.stAlarm);
        stAlarmOnOff.setTag(Integer.valueOf(position));
        stAlarmOnOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Switch stw = (Switch)v;
                // The switch has already toggled when the click listener runs, so isChecked is the
                // new state.
                boolean checked = stw.isChecked();

                Integer position = (Integer) stw.getTag();
                if (position == null || position < 0 || position >= alarms.size()) {
                    return;
                }

                Alarm alarm = alarms.get(position);
                // Acts only when the new state differs from the stored one, so a click that ends
                // in the same state writes nothing and sends nothing.
                if ((alarm.enabled == 0L && checked)
                        || (alarm.enabled == 1L && checked == false)) {
                    if (checked)
                        store.setEnabled(alarm.id, 1L);
                    else
                        store.setEnabled(alarm.id, 0L);
                    alarm.enabled = checked ? 1L : 0L;

                    //send alarm on/off event
                    Intent intent = new Intent(context, NotiService.class);
                    intent.setAction("net.garralin.timer.CMD_UPDATE");
                    intent.putExtra("update", 1);
                    intent.putExtra("on", checked);
                    intent.putExtra("type", AlertItem.ALARM);
                    intent.putExtra("id", alarm.id);
                    context.startService(intent);
                }
            }
        });

        // item selection
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's own tag, set at the end of getView.
                Integer position = (Integer)v.getTag();
                if (position == null)
                    return;

                if (position >= 0 && position < alarms.size()) {
                    Alarm itemAlarm = alarms.get(position);
                    toggleEditMode(v, itemAlarm, position);

                    if (listener != null)
                        listener.onAlarmClicked(itemAlarm);
                }

                //revert the edit status of other alarm
                for (int i = 0; i < alarms.size(); i++) {
                    if (i == position)
                        continue;

                    Alarm otherAlarm = alarms.get(i);
                    if (otherAlarm.selected && otherAlarm.view != null) {
                        toggleEditMode(otherAlarm.view, otherAlarm, i);
                    }
                }
            }
        });
        view.setTag(Integer.valueOf(position));

        return view;
    }

    /**
     * Full-screen dialog for editing an alarm's title. The Set button writes the text into
     * alarm.title and sets confirmed; saving is left to the dismiss listener in getView.
     */
    private class AlarmNameDialog extends Dialog {
        boolean confirmed = false;
        Alarm alarm = null;

        AlarmNameDialog(Context context, Alarm alarm) {
            super(context);

            this.alarm = alarm;
        }

        /**
         * Picks the background colour from the stored theme id, which defaults to the summer
         * theme; any other id leaves the background as it is.
         */
        private void applyTheme(View v) {
            final SharedPreferences prefs = CommFuncs.getPrefs(context);
            int idTheme = prefs.getInt("index_theme", R.id.rbSummer);
            switch (idTheme) {
                case R.id.rbSummer :
                    v.setBackgroundColor(ContextCompat.getColor(context, R.color.colorThemeSummer));
                    break;
                case R.id.rbStar :
                    v.setBackgroundColor(ContextCompat.getColor(context, R.color.colorThemeStar));
                    break;
                case R.id.rbSea :
                    v.setBackgroundColor(ContextCompat.getColor(context, R.color.colorThemeSea));
                    break;
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Android requires window features to be requested before setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_alarm_name);
            applyTheme(findViewById(R.id.layoutBottom));

            Window window = getWindow();
            if (window == null)
                return;

            final EditText etTitle = (EditText) findViewById(R.id.etTitle);
            if (alarm != null && alarm.title != null) {
                etTitle.setText(alarm.title);
                etTitle.setSelection(etTitle.length());
            }
            etTitle.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etTitle, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);

            TextView tvSetBtn = (TextView) findViewById(R.id.tvSet);
            tvSetBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = etTitle.getText().toString();

                    // An empty title is refused with a toast and the dialog stays open.
                    if (title.length() <= 0) {
                        Toast.makeText(context, R.string.hint_alarm_title, Toast.LENGTH_LONG).show();
                    } else {
                        confirmed = true;
                        alarm.title = title;
                        dismiss();
                    }
                }
            });
            TextView tvCancelBtn = (TextView) findViewById(R.id.tvCancel);
            tvCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // The window fills the screen with a transparent background, so the layout's spacer
            // areas, which all dismiss on tap, act as the outside of the dialog.
            WindowManager.LayoutParams lpWindow = window.getAttributes();
            lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
            lpWindow.height = WindowManager.LayoutParams.MATCH_PARENT;
            lpWindow.y = 1;
            window.setAttributes(lpWindow);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            View layoutEmpty = findViewById(R.id.layoutEmpty);
            layoutEmpty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Setting the click listener again here replaces the earlier one with the same dismiss
            // action.
            LinearLayout.LayoutParams lpEmpty = (LinearLayout.LayoutParams) layoutEmpty.getLayoutParams();
            lpEmpty.width = CommFuncs.panelWidth;
            layoutEmpty.setLayoutParams(lpEmpty);
            layoutEmpty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            View layoutStart = findViewById(R.id.layoutStart);
            layoutStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Sizes layoutStart to the screen y of the list's parent panel, so the dialog content
            // starts at the top of that panel.
            View alarm_list_panel = (View)listView.getParent();
            int[] desktop_location = new int[2];
            alarm_list_panel.getLocationOnScreen(desktop_location);
            LinearLayout.LayoutParams lpStartEmpty = (LinearLayout.LayoutParams) layoutStart.getLayoutParams();
            lpStartEmpty.height = desktop_location[1];
            layoutStart.setLayoutParams(lpStartEmpty);

            View layoutEnd = findViewById(R.id.layoutEnd);
            layoutEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }


    //define alarm list listener
    public interface AlarmListener {
        /**
         * Called after a row click has toggled that row's edit mode.
         */
        void onAlarmClicked(Alarm alarm);
        /**
         * Called after cancel or delete in a row's edit mode.
         */
        void onAlarmsChanged();
    }
}
