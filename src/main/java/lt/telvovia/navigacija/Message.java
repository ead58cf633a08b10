/*
 * Value object for one chat message as parsed from a server row: text, sender name, time string,
 * avatar number, and whether the sender is the current user. Fields are set only in the
 * constructor and read through the getters.
 */
package lt.telvovia.navigacija;

public class Message {
    private String text;
    private String name;
    private String time;
    private int avatar;
    private boolean belongsToCurrentUser;

    public Message(String text, String name, String time, int avatar, boolean belongsToCurrentUser) {
        this.text = text;
        this.name = name;
        this.time = time;
        this.avatar = avatar;
        this.belongsToCurrentUser = belongsToCurrentUser;
    }


    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public int getAvatar() {
        return avatar;
    }

    public boolean isBelongsToCurrentUser() {
        return belongsToCurrentUser;
    }
}
