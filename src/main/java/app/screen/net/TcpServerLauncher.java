/*
 * Starts a TcpServer on a single background thread and turns each line it receives into a Message
 * on the given Handler, with the text as obj, so the lines arrive on the Handler's thread.
 */
package app.screen.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TcpServerLauncher {
    private TcpServer server;
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MessageLogger logger;
    public TcpServerLauncher(MessageLogger logger) {
        this.logger = logger;
    }
    public void startServer(Handler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                server = new TcpServer(logger, new TcpServer.MessageListener() {
                    @Override
                    public void onMessage(String text) {
                        Message message = handler.obtainMessage();
                        message.obj = text;
                        handler.sendMessage(message);
                    }
                });
                // Blocks this executor thread for as long as the server keeps accepting, so a
                // second startServer call waits in the queue behind it.
                server.start();
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        });
    }
}
