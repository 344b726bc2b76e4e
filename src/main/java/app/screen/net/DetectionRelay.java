/*
 * Runs a UDP detection receiver on a background thread and passes each detection it produces to an
 * Android Handler as a Message whose obj is the POSScreenDetection response. The executor has one
 * thread and listen blocks, so a later relay call starts only after the previous listen returns.
 */
package app.screen.net;

import android.os.Handler;
import android.os.Message;

import br.com.torvelio.pdvdroid.screen.client.POSScreenDetection;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DetectionRelay {
    /**
     * Assigned on the executor thread when a relay task begins, so it stays null until then.
     */
    public UdpBroadcaster broadcaster;
    private final Executor executor = Executors.newSingleThreadExecutor();
    private MessageLogger logger;

    public DetectionRelay(MessageLogger logger) {
        this.logger = logger;
    }

    public void relay(final Handler handler, POSScreenDetection android) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                broadcaster = new UdpBroadcaster(logger, new UdpBroadcaster.DetectionListener() {
                    @Override
                    public void onDetection(POSScreenDetection response) {
                        logger.log("messageReceived response " + response);
                        Message message = handler.obtainMessage();
                        message.obj = response;
                        handler.sendMessage(message);
                    }
                });
                broadcaster.listen(android);
            }
        });
    }
}
