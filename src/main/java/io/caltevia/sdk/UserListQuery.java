/*
 * Asks the server for the participants of one open channel. The get method packs an
 * "open_channels.get_participants" request with the channel id and the caller's listener, then
 * hands it to the shared CalteVia.instance transport. That instance must already be set.
 */
package io.caltevia.sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserListQuery {

    private OpenChannel openChannel;
    protected UserListQuery(OpenChannel openChannel){
        this.openChannel = openChannel;
    }
    // request keys: "t" = type, "d" = data, "l" = result listener
    public void get(ResultListener listener){
        Map request = new HashMap();
        request.put("t", "open_channels.get_participants");
        Map data = new HashMap();
        // The id is read on each call, so repeated get calls on one query use the channel's
        // current id.
        data.put("id", openChannel.getId());
        request.put("d", data);
        request.put("l", listener);
        CalteVia.instance.transportManager.send(request);
    }

    public interface ResultListener {
        void onResult(List<User> list);
    }
}
