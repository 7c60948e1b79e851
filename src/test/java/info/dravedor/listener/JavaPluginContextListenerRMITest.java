package info.dravedor.listener;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.rmi.CodeOperation;

import info.dravedor.cfg.Configuration;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 插件启动时的远程对象：按environment.cfg的主机和端口建注册表并绑定CodeOperationImpl，
 * 本机的RMI客户端查到它并调用。工作台之外没有LayerProject，openCode给出它的异常结果。
 */
class JavaPluginContextListenerRMITest {

	private static int port;

	@BeforeAll
	static void bind() throws Exception {
		// Port 0 lets the operating system choose a free port; the socket is closed at once so
		// that port is left for the registry.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// dravedor/conf/environment.cfg的副本，只换成空闲端口
		File conf = new File("target/rmi-test/dravedor/conf");
		conf.mkdirs();
		String cfg = new String(Files.readAllBytes(new File("dravedor/conf/environment.cfg").toPath()), StandardCharsets.UTF_8);
		File cfgFile = new File(conf, "environment.cfg");
		// Takes effect only while the source file contains rmi.port=1099 verbatim; any other text
		// leaves the copied port as it was.
		Files.write(cfgFile.toPath(), cfg.replace("rmi.port=1099", "rmi.port=" + port).getBytes(StandardCharsets.UTF_8));
		Configuration.initConfiguration(cfgFile);

		// start(BundleContext)里"初始化远程对象"这一步
		Method initializedRMI = JavaPluginContextListener.class.getDeclaredMethod("initializedRMI");
		initializedRMI.setAccessible(true);
		initializedRMI.invoke(new JavaPluginContextListener());
	}

	@AfterAll
	static void unbind() throws Exception {
		try {
			// Unbind sits in try so the unexport in finally still runs if the lookup or unbind
			// throws.
			LocateRegistry.getRegistry("127.0.0.1", port).unbind("code");
		} finally {
			Field operation = JavaPluginContextListener.class.getDeclaredField("operation");
			operation.setAccessible(true);
			// get(null) reads a static field; true forces the unexport even if calls are still in
			// progress.
			UnicastRemoteObject.unexportObject((CodeOperation) operation.get(null), true);
		}
	}

	@Test
	void clientOnThisMachineCallsTheBoundObject() throws Exception {
		Registry registry = LocateRegistry.getRegistry("127.0.0.1", port);
		CodeOperation code = (CodeOperation) registry.lookup("code");
		assertNotNull(code);
		// 工作台之外工作空间未就绪：openCode把异常作为RemoteException交给调用方
		RemoteException e = assertThrows(RemoteException.class, () -> code.openCode("dravedor.erp.layers.sys.tables.Currency", null));
		assertTrue(String.valueOf(e.getMessage()).contains("打开代码异常"), e.getMessage());
		// 服务端抛出的RemoteException到客户端包在ServerException里；
		// 其原因是ResourcesPlugin.getWorkspace()的Workspace is already closed or not ready yet
		assertTrue(e instanceof ServerException, String.valueOf(e));
		// Two levels down: ServerException wraps the server's RemoteException, whose own cause is
		// the IllegalStateException.
		assertTrue(e.getCause().getCause() instanceof IllegalStateException, String.valueOf(e.getCause()));
	}
}
