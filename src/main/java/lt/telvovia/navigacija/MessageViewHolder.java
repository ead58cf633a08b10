/*
 * Holds references to the avatar, time, message text and name views of one message row.
 */
package lt.telvovia.navigacija;

import android.widget.ImageView;
import android.widget.TextView;

class MessageViewHolder {
    public ImageView avatar;
    public TextView timeBody;
    public TextView messageBody;
    public TextView name;
}
