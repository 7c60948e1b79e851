/*
 * Serializes an object graph into a byte array with standard Java serialization, wrapping any
 * IOException in an ERPException.
 */
package dravedor.erp.framework.tools;

import dravedor.erp.framework.exception.ERPException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Java序列化工具
 */
public class SerializeHelper {

	/**
	 * 用Java序列化把对象转为字节数组；对象图中的对象须实现Serializable
	 */
	public static byte[] ObjectToByte(Object obj) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		} catch (IOException e) {
			throw new ERPException(String.format("对象%s序列化错误", obj.getClass().getName()), e);
		}
		// Read only after the try block has closed the ObjectOutputStream, which flushes its
		// buffered data into the byte stream.
		return bytes.toByteArray();
	}
}
