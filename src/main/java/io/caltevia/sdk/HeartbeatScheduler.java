/*
 * Sends one ping after a delay given in seconds, then asks the transport manager for a new
 * scheduler, so pings repeat at that interval.
 */
package io.caltevia.sdk;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatScheduler {

    private CalteVia calteVia;
    private Timer timer;

    public HeartbeatScheduler(Integer delay, CalteVia calteVia) {
        timer = new Timer();
        this.calteVia = calteVia;

        // The delay is in seconds: 30 becomes 30000 ms.
        timer.schedule(new HeartbeatTask(), delay * 1000);
    }

    class HeartbeatTask extends TimerTask {
        public void run() {
            HashMap request = new HashMap();
            request.put("t","ping");
            calteVia.transportManager.send(request);
            timer.cancel();
            // Runs whether or not the ping went out, so the chain continues while the client is
            // not OPEN.
            calteVia.transportManager.scheduleHeartbeat();
        }
    }
}
