/*
 * Replacement for the design library's Snackbar, which no registry here serves: a bar with the
 * message and one action button, laid over the bottom of the view's window for the given time.
 */
package android.support.design.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lays a message bar along the bottom of the window's content view and removes it after the delay
 * or when its action is clicked; unlike the design library, nothing queues bars, so two shown at
 * once overlap.
 */
public class Snackbar {
    public static final int LENGTH_LONG = 0;
    private static final int LONG_MILLIS = 2750;

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final int duration;

    private final Runnable dismiss = new Runnable() {
        @Override
        public void run() {
            parent.removeView(bar);
        }
    };

    private Snackbar(View view, int resId, int duration) {
        parent = (ViewGroup) view.getRootView().findViewById(android.R.id.content);
        this.duration = duration;
        bar = new LinearLayout(view.getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.rgb(0x32, 0x32, 0x32));
        TextView message = new TextView(view.getContext());
        message.setText(resId);
        message.setTextColor(Color.WHITE);
        message.setPadding(24, 24, 24, 24);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    public static Snackbar make(View view, int resId, int duration) {
        return new Snackbar(view, resId, duration);
    }

    public Snackbar setAction(int resId, final View.OnClickListener listener) {
        Button action = new Button(bar.getContext());
        action.setText(resId);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss.run();
            }
        });
        bar.addView(action);
        return this;
    }

    public void show() {
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        bar.postDelayed(dismiss, duration == LENGTH_LONG ? LONG_MILLIS : duration);
    }
}
