/*
 * Lazy singleton around SVNKit's SVNClientManager, with repository protocols registered once in
 * the constructor. checkBeforeMark checks a set of files, and markTagByWC copies each of them into
 * the tag tree on the server; both skip files that do not exist. SVNTagHistoryDialog uses the same
 * manager, and so the same authentication, through getClientManager.
 */
package dravedor.gdt.svn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * SVN操作：在打包后把工作副本中的层文件标记为 &lt;仓库根&gt;/tags/&lt;标记路径&gt; 下的版本。
 * 使用本机svn配置目录(~/.subversion)中保存的认证信息。
 */
public class SVNClient {

	private static SVNClient instance;

	private final SVNClientManager clientManager;

	private SVNClient() {
		// These calls register DAV (http/https), svn and file repository access, so that URLs of
		// those schemes can be opened.
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
		// Options and authentication come from the user's svn configuration directory;
		// readonly=true leaves that configuration unmodified.
		clientManager = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
				SVNWCUtil.createDefaultAuthenticationManager());
	}

	/**
	 * synchronized keeps two concurrent first calls from building two managers.
	 */
	public static synchronized SVNClient get() {
		if (instance == null)
			instance = new SVNClient();
		return instance;
	}

	/**
	 * 工作副本中文件所属仓库的根地址
	 */
	public SVNURL getRepositoryRootURL(File file) throws SVNException {
		return clientManager.getWCClient().doInfo(file, SVNRevision.WORKING).getRepositoryRootURL();
	}

	/**
	 * 标记前检查：存在的文件都须纳入版本控制、属于同一个仓库，且没有未提交的修改
	 */
	public void checkBeforeMark(File[] files) throws Exception {
		// Repository root of the first existing file; each later file must have the same root.
		SVNURL rootURL = null;
		for (File file : files) {
			if (!file.exists())
				continue;
			SVNInfo info;
			try {
				// A failing doInfo is taken to mean the file is not under version control, and the
				// SVNException becomes the cause.
				info = clientManager.getWCClient().doInfo(file, SVNRevision.WORKING);
			} catch (SVNException e) {
				throw new Exception(String.format("%s未纳入SVN版本控制", file.getAbsolutePath()), e);
			}
			if (rootURL == null)
				rootURL = info.getRepositoryRootURL();
			else if (!rootURL.equals(info.getRepositoryRootURL()))
				throw new Exception(String.format("%s与其他文件不在同一个SVN仓库", file.getAbsolutePath()));
			List<File> changedFiles = new ArrayList<File>();
			// Recursive status of the local working copy only (remote=false). The handler collects
			// every changed path, and the error names the first one.
			clientManager.getStatusClient().doStatus(file, SVNRevision.WORKING, SVNDepth.INFINITY, false, false, false,
					false, status -> {
						if (isChanged(status.getNodeStatus()))
							changedFiles.add(status.getFile());
					}, null);
			if (!changedFiles.isEmpty())
				throw new Exception(String.format("存在未提交的修改，请先提交：%s", changedFiles.get(0).getAbsolutePath()));
		}
	}

	/**
	 * 除正常、忽略及外部定义外的状态(修改、新增、删除、缺失、冲突、未纳入版本控制等)均视为未提交的修改
	 */
	private static boolean isChanged(SVNStatusType statusType) {
		return statusType != SVNStatusType.STATUS_NORMAL && statusType != SVNStatusType.STATUS_NONE
				&& statusType != SVNStatusType.STATUS_IGNORED && statusType != SVNStatusType.STATUS_EXTERNAL;
	}

	/**
	 * 把工作副本中的文件(含未提交的修改)复制到 &lt;仓库根&gt;/tags/&lt;tagPath&gt;/&lt;文件在工作副本根下的相对路径&gt;
	 */
	public void markTagByWC(File[] files, String tagPath, String message) throws Exception {
		for (File file : files) {
			if (!file.exists())
				continue;
			SVNInfo info = clientManager.getWCClient().doInfo(file, SVNRevision.WORKING);
			// The relative path comes from URIs; for example root /ws/proj and file
			// /ws/proj/layer/a.lyr give layer/a.lyr.
			String relativePath = info.getWorkingCopyRoot().toURI().relativize(file.getAbsoluteFile().toURI())
					.getPath();
			// tagPath is appended straight after "tags", so it must start with a slash. For
			// example, /app/crm/1.0 and layer/a.lyr give <root>/tags/app/crm/1.0/layer/a.lyr.
			SVNURL tagURL = info.getRepositoryRootURL().appendPath("tags" + tagPath, false).appendPath(relativePath,
					false);
			// Copies the local WORKING state straight to the repository, as one commit per file,
			// with isMove false, makeParents true and failWhenDstExists true.
			clientManager.getCopyClient().doCopy(
					new SVNCopySource[] { new SVNCopySource(SVNRevision.WORKING, SVNRevision.WORKING, file) }, tagURL,
					false, true, true, message, null);
		}
	}

	/**
	 * Package-private so that SVNTagHistoryDialog can open repository sessions with the same
	 * manager.
	 */
	SVNClientManager getClientManager() {
		return clientManager;
	}

}
