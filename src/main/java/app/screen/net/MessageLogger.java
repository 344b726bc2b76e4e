/*
 * Forwards each log message, with the Context given at construction, to LogFiles.logScreen.
 */
package app.screen.net;

import android.content.Context;

import app.sync.LogFiles;

public class MessageLogger {
    private Context context;
    public MessageLogger(Context context) {
        this.context = context;
    }
    public void log(String msg) {
        LogFiles.logScreen(this.context, msg);
    }
}
