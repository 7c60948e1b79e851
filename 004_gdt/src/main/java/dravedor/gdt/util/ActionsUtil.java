/*
 * Static helpers around building a project: they detect files locked by other programs, show an
 * error dialog whose stack trace can be expanded, refuse to go on while the local Tomcat HTTP port
 * answers, and back up, restore and clean up an XML file. Every lock check goes through
 * isFileLocked, which tries a lock on a read-write channel. The XML helpers share one file: the
 * copy returned by backupTempXml is the tempXmlFile that rollbackXmlAndDelete restores from and
 * deleteTempXmlFile removes. Error messages strip the Dravedor home path, so only the relative
 * part shows.
 */
package dravedor.gdt.util;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ActionsUtil {

	protected final static Logger log = Logger.getLogger(ActionsUtil.class);

	/**
	 * 检查文件是否被占用
	 */
	public static boolean checkFileOccupation(File... sourceFiles) throws Exception {
		// Stops at the first argument that exists and holds a locked file, so later arguments go
		// unchecked. With no arguments, or only missing files, the method returns true.
		for (File file : sourceFiles) {
			if (file.exists() && isFileLockedRecursive(file)) {
				throw new Exception("操作错误，原因：文件被占用（" + file.getPath().replace(FrameworkEnvironment.getDravedorDir().getPath(), "") + "）,请手动删除该文件后重试。");
			}
		}
		return true;
	}

	/**
	 * Depth-first walk: a directory counts as locked as soon as any file below it is. An empty
	 * directory, or one whose listFiles returns null, counts as unlocked.
	 */
	private static boolean isFileLockedRecursive(File file) throws Exception {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					if (isFileLockedRecursive(child)) {
						return true;
					}
				}
			}
			return false;
		} else {
			return isFileLocked(file);
		}
	}

	/**
	 * 判断文件是否被占用
	 *
	 * @return true：文件被占用，无法修改；false：文件没有占用，可以修改
	 */
	public static boolean isFileLocked(File targetFile) throws Exception {
		// 空文件或不存在的文件认为未被占用
		if (targetFile == null || !targetFile.exists()) {
			return false;
		}
		// Directories are rejected here; callers that pass a directory go through
		// isFileLockedRecursive instead.
		if (targetFile.isDirectory()) {
			throw new Exception("目标是目录而不是文件: " + targetFile.getPath().replace(FrameworkEnvironment.getDravedorDir().getPath(), ""));
		}
		// tryLock returns null when another program holds an overlapping lock. When the file
		// cannot even be opened for writing, the IOException is reported as occupied by throwing.
		// The try-with-resources releases the lock at once, so the check leaves the file
		// unchanged.
		try (RandomAccessFile raf = new RandomAccessFile(targetFile, "rw");
			 FileChannel channel = raf.getChannel();
			 FileLock localLock = channel.tryLock()) {
			return (localLock == null);
		} catch (IOException e) {
			throw new Exception("操作错误，原因：文件被占用（" + targetFile.getPath().replace(FrameworkEnvironment.getDravedorDir().getPath(), "") + "）,请手动删除该文件后重试。");
		}
	}

	/**
	 * 显示详细异常信息，堆栈详细信息折叠
	 *
	 * @param parentShell Shell 父窗口
	 * @param title       String 对话框标题
	 * @param message     String 对话框显示文本
	 * @param throwable   Throwable 异常
	 */
	public static void showExceptionDialog(final Shell parentShell, final String title, final String message,
										   final Throwable throwable) {
		// asyncExec runs the dialog later on the UI thread, so this method returns without
		// waiting. The nested event loop at the end keeps the runnable alive until the user closes
		// the dialog.
		Display.getDefault().asyncExec(() -> {
			Shell shell = new Shell(parentShell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
			shell.setText(title);
			shell.setLayout(new GridLayout(1, false));
			Label msgLabel = new Label(shell, SWT.WRAP);
			msgLabel.setText(message);
			msgLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			Composite fixedElementsComposite = new Composite(shell, SWT.NONE);
			GridData fixedElementsGD = new GridData(SWT.END, SWT.CENTER, true, false);
			fixedElementsGD.verticalIndent = 20;
			fixedElementsComposite.setLayoutData(fixedElementsGD);
			fixedElementsComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
			Button detailsButton = new Button(fixedElementsComposite, SWT.PUSH);
			detailsButton.setText("详情 >>");
			detailsButton.setLayoutData(new RowData(100, 26));
			Button closeButton = new Button(fixedElementsComposite, SWT.PUSH);
			closeButton.setText("确定");
			closeButton.setLayoutData(new RowData(100, 26));
			// The details area starts hidden and excluded from layout, so the first size covers
			// only the message and the buttons.
			Composite detalsComposite = new Composite(shell, SWT.BORDER | SWT.NONE);
			GridData detailGD = new GridData(SWT.FILL, SWT.FILL, true, true);
			detailGD.heightHint = 250;
			detailGD.exclude = true;
			detalsComposite.setLayoutData(detailGD);
			detalsComposite.setLayout(new FillLayout());
			detalsComposite.setVisible(false);
			Text detailsText = new Text(detalsComposite, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
			detailsText.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			detailsText.setText(getStackTraceAsString(throwable));
			// The same width is the message's wrap hint and the width passed to computeSize, so
			// only the height follows the content.
			int width = 500; // TODO: calculate based on content and screen size
			GridData gridData = (GridData) msgLabel.getLayoutData();
			gridData.widthHint = width;
			shell.layout(true, true);
			shell.pack();
			Point computedSize = shell.computeSize(width, SWT.DEFAULT);
			shell.setSize(computedSize);
			shell.open();
			// Centering uses the bounds after open, and the dialog is then raised by 50 pixels.
			centerShell(shell);
			Point location = shell.getLocation();
			// shift the dialog slightly above the screen center
			shell.setLocation(location.x, location.y - 50);
			closeButton.addListener(SWT.Selection, e -> shell.close());
			// When the details were visible, they are hidden and excluded again; otherwise they
			// are shown and included. Resizing at the fixed width lets the height grow by roughly
			// the 250-pixel height hint.
			detailsButton.addListener(SWT.Selection, e -> {
				boolean visible = detalsComposite.isVisible();
				detalsComposite.setVisible(!visible);
				detailGD.exclude = visible;
				detailsButton.setText(visible ? "详情 >>" : "详情 <<");
				shell.layout(true, true);
				Point p = shell.computeSize(width, SWT.DEFAULT);
				shell.setSize(p);
			});
			Display display = parentShell.getDisplay();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		});
	}

	/**
	 * Centers on the primary monitor, not on the parent's monitor. For example, a screen at x 0
	 * with width 1920 and a shell 500 wide gives x = 0 + (1920 - 500) / 2 = 710.
	 */
	private static void centerShell(final Shell shell) {
		Monitor monitor = shell.getDisplay().getPrimaryMonitor();
		Rectangle screen = monitor.getBounds();
		Rectangle shellSize = shell.getBounds();
		// Calculate the appropriate X position
		int x = screen.x + (screen.width - shellSize.width) / 2;

		// Calculate the appropriate Y position
		int y = screen.y + (screen.height - shellSize.height) / 2;

		// Center the shell
		shell.setLocation(x, y);
	}

	private static String getStackTraceAsString(final Throwable throwable) {
		// A null throwable leaves the details text empty.
		if (throwable == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * tomcat 是否运行，运行中不允许编译工程。
	 */
	@SneakyThrows
	public static void checkTomcatIsClose() {
		// 本机端口占用检测
		String portStr = "";
		// Reads Tomcat/conf/server.xml under the Dravedor home and takes the port of the first
		// Connector anywhere in the document whose protocol is exactly "HTTP/1.1".
		File file = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Tomcat/conf/server.xml");
		Document classpathDocument = FileUtils.readFileToDocument(file);
		Element rootElement = classpathDocument.getRootElement();
		List<Element> selectNodes = rootElement.selectNodes("//Connector");
		for (Element temp : selectNodes) {
			String v = temp.attributeValue("protocol");
			if ("HTTP/1.1".equals(v)) {
				portStr = temp.attributeValue("port");
				break;
			}
		}

		// With no such connector or a blank port, the check is skipped.
		if (StringHelper.isBlank(portStr)) {
			return;
		}

		// A successful connection means something is listening on that port, and it is treated as
		// a running Tomcat. A refused connection raises an IOException and the check passes.
		// @SneakyThrows lets checked errors from reading the XML escape undeclared.
		try(Socket s = new Socket("localhost", Integer.valueOf(portStr))) {
			throw new RuntimeException("Tomcat正在运行，请先关闭。");
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * 将xml文件备份到临时目录
	 */
	public static File backupTempXml(File xmlFile) {
		try {
			// TODO 必须要用UUID？
			File tmpDir = new File(FileUtils.getTempDirectory(), "xml_backup" + "/" + UUID.randomUUID().toString());
			tmpDir.mkdirs();
			File tempXmlFile = new File(tmpDir, xmlFile.getName());
			FileUtils.copyFile(xmlFile, tempXmlFile);
			return tempXmlFile;
		} catch (Exception e) {
			throw new RuntimeException("备份" + xmlFile.getName() + "时发生错误：" + e.getMessage());
		}
	}

	/**
	 * 回滚xml文件并删除BakProject下的打包文件
	 */
	public static void rollbackXmlAndDelete(File tempXmlFile, File xmlFile, String tmpName) {
		try {
			// The model twin has the same name in a "model" subfolder, for example a/x.xml →
			// a/model/x.xml. Both are restored from the single backup.
			final File modelFile = new File(xmlFile.getParent() + "/model/" + xmlFile.getName());
			if (tempXmlFile == null || !tempXmlFile.exists()) {
				throw new RuntimeException("备份文件为空，导致版本回滚失败。");
			}

			// A locked target is skipped without error and is left unrestored.
			if (!isFileLocked(xmlFile)) {
				xmlFile.delete();
				FileUtils.copyFile(tempXmlFile, xmlFile);
			}

			if (!isFileLocked(modelFile)) {
				modelFile.delete();
				FileUtils.copyFile(tempXmlFile, modelFile);
			}

			// A blank tmpName means there is no packaged file to remove.
			if (StringHelper.isBlank(tmpName)) {
				return;
			}

			File tmpFile = new File(FrameworkEnvironment.getDravedorDir(), "BakProject/" + tmpName);

			if (tmpFile.exists() == false) {
				return;
			}

			// File.delete removes only a file or an empty directory.
			if (!isFileLocked(tmpFile)) {
				tmpFile.delete();
			}
		} catch (Exception e) {
			// Any failure, including those from isFileLocked, is rethrown unchecked, prefixed with
			// the XML file's name.
			throw new RuntimeException(xmlFile.getName() + "回滚时发生错误：" + e.getMessage());
		}
	}

	/**
	 * 清理临时xml文件及其所在目录
	 */
	public static void deleteTempXmlFile(File tempXmlFile) throws Exception {
		// The parent is the random folder made by backupTempXml. The folder is removed only when
		// it is empty once the copy is gone, and nothing is deleted while the copy is locked.
		File f = new File(tempXmlFile.getParent());

		if (isFileLocked(tempXmlFile)) {
			return;
		}

		tempXmlFile.delete();
		f.delete();
	}

}
