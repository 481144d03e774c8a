/*
 * Requests every open channel with empty params. The reply, open_channels.list, reaches the
 * handler as a list in server order, or as an empty list when there are none.
 */
package io.caltevia.sdk;

import java.util.HashMap;
import java.util.List;

public class OpenChannelListQuery {
    public void get(ResultHandler resultHandler) {
        HashMap request = new HashMap();
        request.put("t", "open_channels.list");
        HashMap<String, Object> params = new HashMap<String, Object>();
        request.put("d", params);
        request.put("l", resultHandler);
        CalteVia.instance.transportManager.send(request);
    }

    public interface ResultHandler {
        public void onResult(final List<OpenChannel> openChannelList);
    }
}
