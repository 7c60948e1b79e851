/*
 * Declares message operations: sending a message, marking one read by id, listing read and unread
 * system messages, counting unread ones, clearing read ones, and signalling that a user's count
 * changed.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.message.MessageObject;

import java.util.List;

public interface MessageService {

    public void dispatchMessage(MessageObject msg);

    public void markMessageReaded(String msgId);

    public List<MessageObject> getSysMessageReadList();

    public int getUnReadedCounts();

    public List<MessageObject> getSysMessageUnReadList(int unReadedCounts);

    public void removeAllReaded();

    public void notifyMessageCountsChanged(String userId);
}
