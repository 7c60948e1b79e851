/*
 * Puts four values into an in-memory cache: two with a one-second lifetime (one class-scoped, one
 * put by key alone), one without expiry and one with a thirty-day lifetime. It then polls until
 * the two short-lived values are gone or five seconds pass, and checks that exactly those two were
 * removed.
 */
package dravedor.erp.framework.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * 全局缓存的过期：带过期时间的值到期后由每秒一次的检查移除，不带过期时间或未到期的值保留。
 */
class GlobalCacheManagerTest {

	@Test
	void expiredValueIsRemovedAndValueWithoutExpiryStays() throws InterruptedException {
		GlobalCacheManager cache = new GlobalCacheManagerMemoryImpl();
		cache.put(GlobalCacheManagerTest.class, "short", "a", 1);
		cache.put(GlobalCacheManagerTest.class, "forever", "b");
		// 30天的过期时间以毫秒计超出int
		cache.put(GlobalCacheManagerTest.class, "month", "d", 30 * 24 * 3600);
		cache.put("defaultSpace", "c", 1);

		assertEquals("a", cache.get(GlobalCacheManagerTest.class, "short"));
		assertEquals("c", cache.get("defaultSpace"));

		// 到期1秒后，检查最迟再过约1秒执行；最多等5秒
		long deadline = System.currentTimeMillis() + 5000;
		// The loop exits as soon as both short-lived values read null. The deadline bounds the
		// wait, so a check that never runs fails the assertions below instead of hanging the test.
		while ((cache.get(GlobalCacheManagerTest.class, "short") != null || cache.get("defaultSpace") != null)
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}

		assertNull(cache.get(GlobalCacheManagerTest.class, "short"));
		assertNull(cache.get("defaultSpace"));
		assertEquals("b", cache.get(GlobalCacheManagerTest.class, "forever"));
		assertEquals("d", cache.get(GlobalCacheManagerTest.class, "month"));
	}
}
