// Stands in for the publish library's reply panel listener (send, and panel display changes).
package com.tormevex.publish.view;

public interface PublishReplyListener {
    void doReply();

    void onDisplayStatusChanged(int status);
}
