/*
 * Creates and disposes DravedorSession instances. Each is kept in the inherited session map under
 * an id read from the current thread's properties. newDravedorSession registers one session per id
 * and records the current user session's id. closeDravedorSession closes whichever Hibernate
 * sessions were opened and drops the map entry, which lets the id be used again.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

public class DravedorStatelessSessionFactoryImpl extends DravedorSessionFactoryImpl
{
	@Override
	public DravedorSession newDravedorSession()
	{
		String id = (String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID);
		if (this.getSessionMap().containsKey(id))
		{
			// A second create for the same thread-supplied id is refused rather than replacing the
			// live session.
			throw new ERPException(ERPExceptionType.WARN, String.format("创建GongqiSession失败，存在重复GongqiSessionId【%s】", id));
		}
		
		DravedorSession dravedorSession = ObjectContainer.newInstance(DravedorSession.class);
		dravedorSession.setId(id);
		
		//设置UserSessionId
		UserSessionManager userSessionManager=DataAreaObjectContainer
				.getCurrentDataAreaInstance(UserSessionManager.class);
		// Without a UserSessionManager or a current user session, the user session id is left
		// null.
		if (userSessionManager != null)
		{
			UserSession userSession=userSessionManager.getCurrentSession();
			if(userSession!=null)
			{
				dravedorSession.setUserSessionId(userSession.getUserSessionId());
			}
		}		
		
		this.getSessionMap().put(id, dravedorSession);
		return dravedorSession;
	}

	@Override
	public void closeDravedorSession(DravedorSession dravedorSession)
	{
		if (dravedorSession != null)
		{
			// Only the sessions that were opened are closed: opening one needs the current
			// data area, which is gone once the user session is (logout).
			if (dravedorSession.hibernateStatelessSession != null)
			{
				dravedorSession.hibernateStatelessSession.close();
			}
			if (dravedorSession.hibernateSession != null)
			{
				dravedorSession.hibernateSession.close();
			}
			// Removed by the session's own id, so closing frees that id for a later
			// newDravedorSession.
			this.getSessionMap().remove(dravedorSession.getId());
		}
	}
}
