/*
 * Stores user sessions in Redis instead of memory: initialize opens one shared connection pool and
 * registers one manager per data area, each putting its data area name in its key prefix. Each
 * call borrows a connection and gives it back through try-with-resources. Sessions are saved as
 * serialized bytes and toSession reads them back, so every read returns a new object.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.SerializeHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis中的用户会话（Config.xml的session-configuration为Redis时使用），每个账套一个实例：
 * 会话以Java序列化保存在键dravedor:session:&lt;账套&gt;:&lt;会话ID&gt;下，多台服务器可共用。
 * Redis的地址取session-configuration的dravedor.framework.security.session.redis_host/redis_port。
 */
public class RedisSessionManager implements UserSessionManager {

	/**
	 * Static and shared by all data areas; it is null until initialize runs and again after
	 * destroy, so instance methods work only in between.
	 */
	private static JedisPool jedisPool;

	private final String keyPrefix;

	private RedisSessionManager(String dataArea) {
		this.keyPrefix = "dravedor:session:" + dataArea + ":";
	}

	/**
	 * 连接Redis，并为每个账套登记一个Redis用户会话管理器。
	 */
	public static void initialize() {
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
				.getSection("session-configuration");
		String host = section.getProperty("dravedor.framework.security.session.redis_host");
		String port = section.getProperty("dravedor.framework.security.session.redis_port");
		// Missing properties fall back to localhost and 6379; a port that is not a number makes
		// parseInt throw and stops initialization.
		jedisPool = new JedisPool(host == null ? "localhost" : host, port == null ? 6379 : Integer.parseInt(port));
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			ObjectContainer.registerInstance(UserSessionManager.class, dataArea.getName(),
					new RedisSessionManager(dataArea.getName()));
		}
	}

	public static void destroy() {
		if (jedisPool != null) {
			jedisPool.close();
			jedisPool = null;
		}
	}

	@Override
	public UserSession getSession(String userSessionId) {
		if (userSessionId == null) {
			return null;
		}
		try (Jedis jedis = jedisPool.getResource()) {
			// The key is sent as UTF-8 bytes so that the binary value comes back; a missing key
			// gives null, which toSession returns as null.
			return toSession(jedis.get((keyPrefix + userSessionId).getBytes(StandardCharsets.UTF_8)));
		}
	}

	@Override
	public UserSession getCurrentSession() {
		return getSession(UserSession.currentUserSessionId());
	}

	@Override
	public void registerNewSession(UserSession userSession) {
		try (Jedis jedis = jedisPool.getResource()) {
			// Stores a snapshot: later changes to the UserSession object are not seen until it is
			// registered again. No expiry is set, so the key stays until removeSession deletes it.
			jedis.set((keyPrefix + userSession.getUserSessionId()).getBytes(StandardCharsets.UTF_8),
					SerializeHelper.ObjectToByte(userSession));
		}
	}

	@Override
	public void removeSession(UserSession userSession) {
		if (userSession == null) {
			return;
		}
		try (Jedis jedis = jedisPool.getResource()) {
			jedis.del(keyPrefix + userSession.getUserSessionId());
		}
	}

	@Override
	public Collection<UserSession> getSessions() {
		List<UserSession> sessions = new ArrayList<UserSession>();
		try (Jedis jedis = jedisPool.getResource()) {
			// The pattern matches only this data area's keys; a key deleted between KEYS and GET
			// reads as null and is skipped.
			for (String key : jedis.keys(keyPrefix + "*")) {
				UserSession session = toSession(jedis.get(key.getBytes(StandardCharsets.UTF_8)));
				if (session != null) {
					sessions.add(session);
				}
			}
		}
		return sessions;
	}

	private static UserSession toSession(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (UserSession) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new ERPException("读取Redis中的用户会话出现错误", e);
		}
	}
}
