package lt.telvovia.navigacija;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Captures the arguments of one button setup and forwards them, with the clicked view, to
 * MainActivity on each click. The final fields fix each instance to one index.
 */
public final class ButtonSetupClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final ImageButton firstButton;
    public final Handler handler;
    public final int index;
    public final Runnable runnable;
    public final ImageButton secondButton;
    public final TextView textView;

    public ButtonSetupClickListener(MainActivity activity, ImageButton imageButton, ImageButton imageButton2, TextView textView, Handler handler, Runnable runnable, int i) {

        this.activity = activity;
        this.firstButton = imageButton;
        this.secondButton = imageButton2;
        this.textView = textView;
        this.handler = handler;
        this.runnable = runnable;
        this.index = i;
    }

    @Override
    public final void onClick(View view) {
        this.activity._lambda$buttonSetup$3$MainActivity(this.firstButton, this.secondButton, this.textView, this.handler, this.runnable, this.index, view);
    }
}
