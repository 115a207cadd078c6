// Stand-in for the JPush SDK's NotificationMessage (cn.jpush.android.api), which no registry serves: only the members this app uses.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationExtras;

    @Override
    public String toString() {
        return "NotificationMessage{notificationExtras='" + notificationExtras + "'}";
    }
}
