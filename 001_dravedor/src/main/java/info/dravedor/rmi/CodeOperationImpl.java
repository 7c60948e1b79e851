/*
 * Remote object that lets another process open a class or method of the LayerProject in the
 * Eclipse editor. openCode resolves the type and an optional method on the calling thread. It then
 * opens the editor inside syncExec and passes any error back to the RMI caller.
 */
package info.dravedor.rmi;

import dravedor.designer.rmi.CodeOperation;

import info.dravedor.util.JavaElementHelp;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 代码操作远程对象：在分层项目（LayerProject）中查找类/方法并在Eclipse编辑器中打开
 */
public class CodeOperationImpl extends UnicastRemoteObject implements CodeOperation {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(CodeOperationImpl.class);

	public CodeOperationImpl() throws RemoteException {
		// Constructing a UnicastRemoteObject exports it on an anonymous port.
		super();
	}

	@Override
	public boolean openCode(String className, String methodName) throws RemoteException {
		try {
			IJavaProject project = JavaElementHelp.getLayerProject();
			// false is returned only for a missing project or type; any other failure throws.
			if (project == null) {
				return false;
			}
			// className must be fully qualified.
			IType type = project.findType(className);
			if (type == null) {
				return false;
			}
			IJavaElement element = type;
			if (methodName != null && !"".equals(methodName)) {
				// Overloads share a name, so the first match in getMethods order is opened; with
				// no match the type itself is opened.
				for (IMethod method : type.getMethods()) {
					if (methodName.equals(method.getElementName())) {
						element = method;
						break;
					}
				}
			}
			final IJavaElement target = element;
			// A one-element array carries an exception out of the Runnable, which cannot throw
			// checked exceptions.
			final Exception[] error = new Exception[1];
			// Editors can be opened only on the UI thread; syncExec waits for the Runnable to
			// finish, so the error check below sees its result.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						JavaUI.openInEditor(target);
						Shell shell = Display.getDefault().getActiveShell();
						if (shell != null) {
							// Brings the Eclipse window to the front, over the calling
							// application.
							shell.forceActive();
						}
					} catch (Exception e) {
						error[0] = e;
					}
				}
			});
			if (error[0] != null) {
				throw error[0];
			}
			return true;
		} catch (Exception e) {
			log.error(String.format("打开代码异常：%s.%s", className, methodName), e);
			// Logged locally and sent back as a RemoteException that carries the cause.
			throw new RemoteException("打开代码异常：" + e.getMessage(), e);
		}
	}
}
