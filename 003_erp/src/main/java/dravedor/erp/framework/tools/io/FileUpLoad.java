/*
 * Servlet entry point for file uploads. GET and POST both put a fresh random session id on the
 * thread and hand the request to the FileUpLoadManager from ObjectContainer. When no HTTP session
 * exists, the default data area is read from config/DataArea.xml under the framework base
 * directory and stored before the upload runs. Any exception is passed to the file-upload
 * exception policy.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileUpload;

public class FileUpLoad extends HttpServlet
{


  private static final long serialVersionUID = -2490011423720767160L;

  Logger log = Logger.getLogger(FileUpload.class);
  
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    try
    {
      String dravedorSessionId =  UUID.randomUUID().toString();
      ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, dravedorSessionId);
      
      HttpSession httpSession = HttpContext.current().getSession();
      if (httpSession == null) {
        File file = new File(FrameworkEnvironment.getBaseDir().getAbsolutePath() + "/config/DataArea.xml");
        Configuration conf = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(file);
        String defaultDataArea = conf.getSection("general-configuration").getProperty("dravedor.framework.data.default_data_area");
        // The key is the generated session id value itself, not a fixed constant, so the default
        // data area is tied to this request's id.
        ThreadLocalManager.setProperty(dravedorSessionId, defaultDataArea);

      }
      ObjectContainer.getInstance(FileUpLoadManager.class).proccess(request, response);
    }
    catch (Exception e)
    {
      handleException(e);
    }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // POST takes the same path as GET, so the manager sees the same setup for both methods.
    this.doGet(request, response);
  }

  private static void handleException(Exception e)
  {
    ExceptionPolicy.handleException(e, ExceptionConstants.FILE_UPLOAD_EXCEPTION_POLICY);
  }
}
