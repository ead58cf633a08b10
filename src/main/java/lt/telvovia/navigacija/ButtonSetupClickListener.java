package lt.telvovia.navigacija;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The zoom-minus button's click listener: holds the zoom buttons, the zoom text and the task that
 * hides it after timeToWait ms, and hands them, with the clicked view, to MainActivity on each click.
 */
public final class ButtonSetupClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final ImageButton zoomMinusButton;
    public final Handler handler;
    public final int timeToWait;
    public final Runnable runnable;
    public final ImageButton zoomPlusButton;
    public final TextView textView;

    public ButtonSetupClickListener(MainActivity activity, ImageButton zoomMinusButton, ImageButton zoomPlusButton, TextView textView, Handler handler, Runnable runnable, int timeToWait) {

        this.activity = activity;
        this.zoomMinusButton = zoomMinusButton;
        this.zoomPlusButton = zoomPlusButton;
        this.textView = textView;
        this.handler = handler;
        this.runnable = runnable;
        this.timeToWait = timeToWait;
    }

    @Override
    public final void onClick(View view) {
        this.activity.zoomMinusClick(this.zoomMinusButton, this.zoomPlusButton, this.textView, this.handler, this.runnable, this.timeToWait, view);
    }
}
