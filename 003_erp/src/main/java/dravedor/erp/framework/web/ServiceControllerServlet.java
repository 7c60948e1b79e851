/*
 * HTTP entry point that passes the "request" parameter to the ServiceController taken from
 * ObjectContainer and writes back the returned JSON as UTF-8 bytes; GET is handled the same as
 * POST.
 */
package dravedor.erp.framework.web;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServiceControllerServlet extends HttpServlet {

	private static final long serialVersionUID = 1582890088857210541L;
	
	private static Logger log = Logger.getLogger(ServiceControllerServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		// false means an existing session is looked up but never created; its id is used only in
		// the log line.
		HttpSession httpSession = req.getSession(false);
		String httpSessionId = null;
		if(httpSession != null)
			httpSessionId = httpSession.getId();
		
		log.debug(new StringBuilder("进入ServiceControllerServlet，httpSession：").append(httpSessionId).toString());
		
		ServiceController controller = ObjectContainer.getInstance(ServiceController.class);
		// A missing parameter passes null to call. No content type is set here, and the body is
		// written as raw UTF-8 bytes.
		String result = controller.call(req.getParameter("request"));
		resp.getOutputStream()
				.write(result.getBytes(Charset.forName("utf-8")));
		log.debug("ServiceControllerServlet doPost执行完成");
	}
}
