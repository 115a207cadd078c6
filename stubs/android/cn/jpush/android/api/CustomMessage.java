// Stand-in for the JPush SDK's CustomMessage (cn.jpush.android.api), which no registry serves: only the members this app uses.
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
    public String extra;

    @Override
    public String toString() {
        return "CustomMessage{message='" + message + "', extra='" + extra + "'}";
    }
}
