/*
 * Backs a chat list view with messages kept in arrival order. add appends one message and asks the
 * list to redraw. getView then builds each row from one of two layouts, chosen by whether the
 * message is the current user's. Rows from other users also get a name and an avatar from a fixed
 * icon table, and each row carries a filled MessageViewHolder as its tag.
 */
package lt.telvovia.navigacija;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the chat's messages: own ones in my_message, others' in their_message with the sender's
 * avatar (the same order as MainActivity's icons) and name.
 */
public class MessageAdapter extends BaseAdapter {
    /**
     * Indexed by Message.getAvatar(), so avatars must lie in 0..7. For example, avatar 3 gives
     * ic_glider, while 8 or a negative value throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] AVATARS = {R.drawable.ic_airplane, R.drawable.ic_biplane, R.drawable.ic_drone,
            R.drawable.ic_glider, R.drawable.ic_helicopter, R.drawable.ic_paraglider, R.drawable.ic_air_balloon,
            R.drawable.ic_ufo};
    private final List<Message> messages = new ArrayList<>();
    private final Context context;

    public MessageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Appending keeps list positions in arrival order. notifyDataSetChanged makes the attached
     * list ask again for the count and the rows.
     */
    public void add(Message message) {
        messages.add(message);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Each call makes a new holder and inflates a new row, replacing whatever convertView was
        // passed in.
        MessageViewHolder holder = new MessageViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        Message message = messages.get(i);
        // Own messages use my_message, which has no avatar or name views, so only the other branch
        // looks those up.
        if (message.isBelongsToCurrentUser()) {
            convertView = inflater.inflate(R.layout.my_message, viewGroup, false);
        } else {
            convertView = inflater.inflate(R.layout.their_message, viewGroup, false);
            holder.avatar = convertView.findViewById(R.id.avatar);
            holder.name = convertView.findViewById(R.id.name);
            holder.avatar.setImageResource(AVATARS[message.getAvatar()]);
            holder.name.setText(message.getName());
        }
        // Both layouts must contain message_body and time_body, because these lookups run on
        // either branch.
        holder.messageBody = convertView.findViewById(R.id.message_body);
        holder.timeBody = convertView.findViewById(R.id.time_body);
        holder.messageBody.setText(message.getText());
        holder.timeBody.setText(message.getTime());
        convertView.setTag(holder);
        return convertView;
    }
}
