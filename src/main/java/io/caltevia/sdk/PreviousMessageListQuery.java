/*
 * Loads earlier messages of one open channel. The query remembers the channel, and load sends its
 * id with the caller's limit and ordering flag.
 */
package io.caltevia.sdk;

import java.util.HashMap;
import java.util.List;

public class PreviousMessageListQuery {

    private OpenChannel openChannel;

    protected PreviousMessageListQuery(OpenChannel openChannel) {
        this.openChannel = openChannel;
    }

    /**
     * limit and reverse are passed to the server unchanged. The reply, open_channels.history,
     * arrives as a list of Message objects.
     */
    public void load(final Integer limit, final Boolean reverse, final ResultListener resultListener) {
        HashMap request = new HashMap();
        request.put("t", "open_channels.get_history");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", openChannel.getId());
        params.put("limit", limit);
        params.put("reverse", reverse);
        request.put("d", params);
        request.put("l", resultListener);
        CalteVia.instance.transportManager.send(request);
    }

    public interface ResultListener {
        public void onResult(final List<Message> messageList);
    }
}
