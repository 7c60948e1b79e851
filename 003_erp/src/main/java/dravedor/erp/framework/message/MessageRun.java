/*
 * Delivers a MessageObject to open WebSocket connections. dispatch splits the to field into
 * recipients, and sendMessage serializes the message and scans the WebSocketManager's set for each
 * one.
 */
package dravedor.erp.framework.message;

import com.alibaba.fastjson.JSON;

import dravedor.erp.framework.core.WebSocketManager;
import dravedor.erp.framework.core.WebSocketModel;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Iterator;
import java.util.Set;

public class MessageRun
{
	public static void dispatch(MessageObject messageObject)
	{
		MessageObject mo = messageObject;
		// The pipe sits in a character class because a bare | is regex alternation. For example,
		// "s1,u1|userSessionId,u2" sends to session s1 of user u1 and to every session of user u2.
		String[] ss = mo.to.split("[|]");
		for (int i = 0; i < ss.length; i++)
		{
			String userSessionId = ss[i].split(",")[0];
			// 占位会话id表示发送给该用户的所有会话
			if (userSessionId.equals("userSessionId"))
			{
				userSessionId = null;
			}
			String userId = ss[i].split(",")[1];

			sendMessage(userId, userSessionId, mo);
		}
	}
	
	/**
	 * 发送消息
	 * 
	 * @param userId
	 *            用户id
	 * @param userSessionId
	 *            用户会话id(当只是同一个会话的话,可以传入null,这样同一个用户的不同会话都可以收到)
	 * @param messageObject
	 *            消息体
	 */
	public static void sendMessage(String userId, String userSessionId, MessageObject messageObject)
	{
		if (userId == null)
		{
			throw new ERPException(ERPExceptionType.WARN, "消息发送的userId不得为空");
		}
		// 序列化
		String message = JSON.toJSONString(messageObject);
		// 获取会话
		WebSocketManager manager = DataAreaHelper.getInstance(WebSocketManager.class);
		Set<WebSocketModel> webSocketSet = manager.getWebSocketSet();
		Iterator<WebSocketModel> iterator = webSocketSet.iterator();
		while (iterator.hasNext())
		{
			WebSocketModel webSocket = iterator.next();
			String thisuserid = webSocket.getUserId();
			// A null session id matches all of the user's sockets; otherwise both user id and
			// session id must be equal.
			if (userSessionId == null)
			{
				if (userId.equals(thisuserid))
				{
					webSocket.sendMessage(message);
				}
			}
			else
			{
				String currentUserSessionId = webSocket.getUserSessionId();
				if (userSessionId.equals(currentUserSessionId) && userId.equals(thisuserid))
				{
					webSocket.sendMessage(message);
				}
			}
		}
	}

}
