/*
 * A plain carrier for a message's fields; MessageRun serializes it to JSON as it stands and pushes
 * it to WebSocket clients.
 */
package dravedor.erp.framework.message;

/**
 * <p>Description：消息格式</p>
 */
public class MessageObject
{
	/**
	 * 消息标识
	 */
	public String messageId;

	/**
	 * 消息类型
	 */
	public String type;
	
	/**
	 * 消息存储到OA是是否已读
	 */
	public boolean readed;
	
	/**
	 * 消息发送者
	 */
	public String from;

	/**
	 * 消息接受者
	 */
	public String to;

	/**
	 * 消息主题
	 */
	public String subject;

	/**
	 * 消息发送时间
	 */
	public String time;

	/**
	 * 消息内容头部(也称为消息内容标签)
	 */
	public String bodyLabel;
	
	/**
	 * 消息内容类型(频道消息)
	 */
	public String bodyType;
	
	/**
	 * 消息内容
	 */
	public String body;
	
	/**
	 * 是否用于模态消息
	 */
	public boolean modal;

	// 创建副本
	public MessageObject createCopy()
	{
		// Copies the field values into a new object; the copy refers to the same String instances.
		MessageObject mb = new MessageObject();
		mb.type = type;
		mb.from = from;
		mb.to = to;
		mb.subject = subject;
		mb.time = time;
		mb.bodyLabel = bodyLabel;
		mb.bodyType = bodyType;
		mb.body = body;
		mb.modal = modal;
		return mb;
	}
}
