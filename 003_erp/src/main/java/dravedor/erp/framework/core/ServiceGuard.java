/*
 * Checks that a service identifier follows the naming rule, then makes sure the current thread
 * carries a service user session in the given data area. The data area is switched in through a
 * DataAreaSwitcher from ObjectContainer, and the session is registered while it is active. The
 * session id is stored in ThreadLocalManager so later code on the same thread can find it.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.ArrayList;
import java.util.UUID;

public final class ServiceGuard {
	
	public static void ensureFrameworkPolicy(String serviceId, String dataArea) {
		if (!serviceId.startsWith("service_")) {
				throw new ERPException(ERPExceptionType.WARN,
						String.format("%s并不符合服务标识的设计规范", serviceId));
		}
			
		// The limit includes the service_ prefix, so the longest accepted id is service_ followed
		// by 24 more characters.
		int maxUserIdLength = 32;
		if (serviceId.length() > maxUserIdLength) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("%s, %s并不符合服务标识的设计规范，长度不允许大于%s", dataArea, serviceId, maxUserIdLength));
		}
		
		DataAreaSwitcher dataAreaManagerExtension = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
		dataAreaManagerExtension.startUsingDataArea(dataArea);
		
		ensureSecurityPolicy(serviceId, dataArea);
		
		dataAreaManagerExtension.endUsingDataArea(dataArea);
	}
	
	private static void ensureSecurityPolicy(String serviceId, String dataArea) {
		// Each call makes a new id of service_ followed by a random UUID and points the thread at
		// it, replacing any session id the thread held before.
		String userSessionId = new StringBuilder("service_").append(UUID.randomUUID().toString()).toString();
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, userSessionId);
		
		
		// Lookup and registration use the session manager of the data area switched in by the
		// caller, so this method must run between startUsingDataArea and endUsingDataArea.
		if (DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).getSession(userSessionId) == null) {
			UserSession session = new UserSession(SessionType.Service, userSessionId, serviceId);
			session.setUserName(serviceId);
			session.setUserGroups(new ArrayList<String>());
			session.setProperty("Dravedor_ERP_Data_Area", dataArea);
			
			DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).registerNewSession(session);
		}
	}
}
