package dravedor.gdt.svn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * 本地file://仓库的工作副本：标记为 tags/&lt;层&gt;/&lt;版本&gt;/&lt;工作副本中的相对路径&gt;，不存在的文件跳过；有未提交修改时checkBeforeMark拒绝。
 */
class SVNClientTest {

	@TempDir
	Path tmp;

	@Test
	void tagsACleanWorkingCopyAndRefusesUncommittedChanges() throws Exception {
		SVNURL rootURL = SVNRepositoryFactory.createLocalRepository(tmp.resolve("repo").toFile(), true, false);
		File importDir = tmp.resolve("import").toFile();
		FileUtils.writeStringToFile(new File(importDir, "Project/Server/layers/sys/Layer.xml"), "<layer/>", "UTF-8");
		SVNClientManager manager = SVNClientManager.newInstance();
		manager.getCommitClient().doImport(importDir, rootURL.appendPath("trunk", false), "import", null, false, false,
				SVNDepth.INFINITY);
		File wc = tmp.resolve("wc").toFile();
		manager.getUpdateClient().doCheckout(rootURL.appendPath("trunk", false), wc, SVNRevision.HEAD,
				SVNRevision.HEAD, SVNDepth.INFINITY, false);

		File layerDir = new File(wc, "Project/Server/layers/sys");
		// The Client path does not exist in the working copy, so marking has to skip it.
		File[] files = { layerDir, new File(wc, "Project/Client/layers/sys") };
		SVNClient client = SVNClient.get();
		assertEquals(rootURL, client.getRepositoryRootURL(layerDir));
		client.checkBeforeMark(files);
		// The tag "/sys/1.0.0" places each path at tags/sys/1.0.0/ followed by its path relative
		// to the working copy.
		client.markTagByWC(files, "/sys/1.0.0", "标记");

		SVNRepository repository = SVNRepositoryFactory.create(rootURL);
		assertEquals(SVNNodeKind.FILE,
				repository.checkPath("tags/sys/1.0.0/Project/Server/layers/sys/Layer.xml", -1));
		repository.closeSession();

		// Editing Layer.xml without committing makes the working copy dirty.
		FileUtils.writeStringToFile(new File(layerDir, "Layer.xml"), "<layer><version/></layer>", "UTF-8");
		assertThrows(Exception.class, () -> client.checkBeforeMark(files));
	}
}
