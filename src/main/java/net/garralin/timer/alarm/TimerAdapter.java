/*
 * Shows active timers from a TimerDao in a ListView and redraws the running ones about once a
 * second. Each Timer keeps the row view it is drawn in; getView assigns that view and takes it
 * away from any other timer. The ticker Runnable, posted on a Handler, calls tick and bindTimer
 * for timers in state 1 or 4; the running flag gates it, addTimer and getView start it, and stop
 * ends it and saves all timers. Play/pause and delete write the timer to the store and send
 * NotiService an Intent that names the timer by title.
 */
package net.garralin.timer.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.garralin.timer.R;
import net.garralin.timer.Service.NotiService;
import net.garralin.timer.Utils.CommFuncs;
import net.garralin.timer.alarm2.AlertItem;
import net.garralin.timer.alarm2.TimerDao;
import net.garralin.timer.alarm2.Timer;

public class TimerAdapter extends BaseAdapter {
    private TimerDao store = null;
    private ArrayList<Timer> timers;
    private ListView listView = null;
    private Context context = null;
    private TimerListener listener = null;
    private Handler handler = null;
    /**
     * True while ticks should keep running; addTimer and getView check it so they do not post a
     * second ticker.
     */
    private boolean running = false;

    public interface TimerListener {
        void onTimersChanged();
    }

    public TimerAdapter(Context context, ListView listView, TimerListener listener) {
        this.context = context;

        store = new TimerDao(context);
        timers = store.getActiveTimers();
        this.listView = listView;
        this.listener = listener;
        handler = new Handler();
    }

    /**
     * Does nothing for a timer without a view. restTime is rounded to whole seconds, rounding up
     * only above 500 ms: 12600 gives 13000, 12500 gives 12000, and -1400 gives -1000 because Java
     * division truncates toward zero and the remainder is -400.
     */
    private void bindTimer(Timer timer) {
        View v = timer.view;
        if (v == null)
            return;

        TextView tvTitle = (TextView)v.findViewById(R.id.tvTitle);
        TextView tvTime = (TextView)v.findViewById(R.id.tvTime);
        ImageView ivButton = (ImageView)v.findViewById(R.id.ivButton);
        ImageView ivDelete = (ImageView)v.findViewById(R.id.ivDelete);
        ProgressBar pbTime = (ProgressBar)v.findViewById(R.id.pbTime);

        //round rest time to whole seconds
        long rest = (timer.restTime / 1000) * 1000;
        if ((timer.restTime % 1000) > 500) {
            rest += 1000;
        }

        tvTitle.setText(timer.title);
        tvTime.setText(timer.formatTime(rest));
        // Time is up: the button is hidden, the bar emptied, and the delete icon alternates on
        // each call, using a tag keyed by R.id.ivDelete to remember which icon is showing.
        if (rest < 0) {
            ivButton.setVisibility(View.INVISIBLE);
            pbTime.setProgress(0);

            //blink the delete button while time is up
            Integer resId = (Integer)ivDelete.getTag(R.id.ivDelete);
            if (resId != null && resId == R.drawable.ic_delete_blank) {
                ivDelete.setImageResource(R.drawable.ic_delete);
                ivDelete.setTag(R.id.ivDelete, R.drawable.ic_delete);
            } else {
                ivDelete.setImageResource(R.drawable.ic_delete_blank);
                ivDelete.setTag(R.id.ivDelete, R.drawable.ic_delete_blank);
            }
        } else {
            ivDelete.setImageResource(R.drawable.ic_delete);
            // State 1 shows the pause icon, state 2 the play icon, and state 4 hides the button
            // and shows the blank delete icon.
            if (timer.state == 1) {
                ivButton.setVisibility(View.VISIBLE);
                ivButton.setImageResource(R.drawable.ic_pause);
            } else if (timer.state == 2) {
                ivButton.setVisibility(View.VISIBLE);
                ivButton.setImageResource(R.drawable.ic_play);
            } else if (timer.state == 4) {
                ivButton.setVisibility(View.INVISIBLE);
                ivDelete.setImageResource(R.drawable.ic_delete_blank);
                ivDelete.setTag(R.id.ivDelete, R.drawable.ic_delete_blank);
            }

            // Percent of the set time that has passed: setTime 60000 and rest 15000 give 45000 /
            // 60000 × 100 = 75.
            pbTime.setProgress((int)( (float)(timer.setTime - rest) / (float)timer.setTime * 100) );
        }
    }

    public void resizeList() {
        if (timers.size() == 0) {
            listView.setVisibility(View.GONE);
        } else {
            int nHeight;
            if (timers.size() <= 3) {
                nHeight = (int) (timers.size() * 55 * CommFuncs.density);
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
     * Adds the timer in memory only, then starts the ticker if it is not running.
     */
    public void addTimer(Timer timer) {
        if (timers == null) {
            timers = new ArrayList<>();
        }
        timers.add(timer);
        resizeList();
        notifyDataSetChanged();

        //start timer updating
        if (running == false) {
            running = true;
            handler.postDelayed(ticker, 1000);
        }
        listView.post(new Runnable() {
            public void run() {
                listView.setSelection(timers.size() - 1);
            }
        });
    }

    public void reload() {
        timers = store.getActiveTimers();
        // The list may have been hidden or shorter before, so it is always resized.
        resizeList();
        notifyDataSetChanged();
    }

    /**
     * Stops future ticks, removing the tick that is already posted, and saves the current timer
     * state.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(ticker);
        // An empty list is not written back.
        if (timers != null && timers.size() > 0) {
            store.updateTimers(timers);
        }
    }

    @Override
    public int getCount() {
        return timers.size();
    }

    @Override
    public Object getItem(int position) {
        return timers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_timer, parent, false);
        }

        // Positions outside the list get the view back unbound, with only its tag set.
        if (timers == null || position < 0 || position >= timers.size()) {
            view.setTag(Integer.valueOf(position));
            return view;
        }

        final Timer timer = timers.get(position);
        // A recycled view may still belong to another timer, which must not draw into it any more.
        for (Timer other : timers)
            if (other.view == view) other.view = null;
        timer.view = view;
        // Brings the remaining time up to now before drawing.
        timer.tick(System.currentTimeMillis());
        bindTimer(timer);

        //start timer updating
        if ((timer.state == 1 || timer.state == 4) && running == false) {
            running = true;
            handler.postDelayed(ticker, 1000);
        }

        // Play/Pause button setting
        ImageView ivButton = (ImageView) view.findViewById(R.id.ivButton);
        ivButton.setTag(Integer.valueOf(position));
        ivButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Integer position = (Integer) v.getTag();
                if (position == null || position < 0 || position >= timers.size())
                    return;

                boolean isPlay = false;
                final Timer timer = timers.get(position);
                if (timer != null) {
                    // State 1 becomes 2; state 2 becomes 1 with startTime reset to now and isPlay
                    // set. Any other state is left as is and reported with on = false.
                    if (timer.state == 1) {
                        timer.state = 2;
                    } else if (timer.state == 2) {
                        timer.state = 1;
                        timer.startTime = System.currentTimeMillis();
                        isPlay = true;
                    }

                    timer.tick(System.currentTimeMillis());
                    store.updateTimer(timer);
                    bindTimer(timer);

                    //send play/pause event
                    Intent intent = new Intent(v.getContext(), NotiService.class);
                    intent.setAction("net.garralin.timer.CMD_UPDATE");
                    intent.putExtra("update", 1);
                    intent.putExtra("on", isPlay);
                    intent.putExtra("type", AlertItem.TIMER);
                    intent.putExtra("title", timer.title);
                    v.getContext().startService(intent);
                }
            }
        });
        if (timer.state == 4) {
            ivButton.setVisibility(View.INVISIBLE);
        } else {
            ivButton.setVisibility(View.VISIBLE);
        }


        // Delete button setting
        ImageView ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
        ivDelete.setTag(Integer.valueOf(position));
        ivDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Integer position = (Integer) v.getTag();
                if (position == null || position < 0 || position >= timers.size())
                    return;

                //mark as deleted in DB
                Timer timer = timers.get(position);
                timer.state = 3;
                store.updateTimer(timer);

                //remove from list
                timers.remove(timer);

                // As with alarms, four rows and three rows both take 165 dp, so only lists below
                // three need resizing.
                if (timers.size() < 3) {
                    resizeList();
                }

                Intent intent = new Intent(v.getContext(), NotiService.class);
                intent.setAction("net.garralin.timer.CMD_DEL");
                intent.putExtra("type", AlertItem.TIMER);
                // Timers are matched in NotiService by title, not by id.
                intent.putExtra("title", timer.title);
                v.getContext().startService(intent);

                //refresh listview
                notifyDataSetChanged();
                if (listener != null)
                    listener.onTimersChanged();
            }
        });
        view.setTag(Integer.valueOf(position));

        return view;
    }

    /**
     * Returns without rescheduling once running is false, so a tick that fires after stop does
     * nothing.
     */
    private Runnable ticker = new Runnable() {
        public void run() {
            long tm = System.currentTimeMillis();

            if (running == false)
                return;

            if (timers != null) {
                long currentMilli = System.currentTimeMillis();
                for (final Timer timer : timers) {
                    if (timer == null)
                        continue;

                    if (timer.state != 1 && timer.state != 4)
                        continue;

                    timer.tick(currentMilli);
                    bindTimer(timer);
                }
            }

            //schedule the next tick one second after this one started
            if (running) {
                // Subtracts the time this pass took: 30 ms of work gives a 970 ms delay, and a
                // pass of a second or more posts the next tick at once.
                tm = System.currentTimeMillis() - tm;
                long next = 1000 - tm;
                if (next > 0) {
                    handler.postDelayed(ticker, next);
                } else {
                    handler.post(ticker);
                }
            }
        }
    };
}
