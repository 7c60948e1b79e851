/*
 * Registers a new layer, solution, solution plugin or extension with the Eclipse workspace by
 * editing the layers project's .project and .classpath files on disk. Each create method takes the
 * same steps in order: it re-resolves the layer list, adds an empty user library and its classpath
 * container entry, adds a linked folder pointing at the unit's compiled classes under DravedorDir,
 * adds a source entry whose output is that link, and then refreshes the workspace projects so
 * Eclipse sees the edited files. Each helper reads, changes and rewrites its file on every call,
 * replacing any entry of the same name, so repeating a create call does not duplicate entries.
 */
package dravedor.gdt.core;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.UserLibraryManager;

/**
 * 管理IDE中的项目资源及相关配置文件。
 * <p>IDE自动管理的资源是有父子关系的，特别是IProject与IResources。大多数情况下都是通过一方对与之关联的另一方的依赖来进行一些管理工作。</p>
 * <p>本类在管理过程中直接操作配置文件，对IDE工作空间的资源树没有任何依赖，简单粗暴，必须在一些变更保存后与IDE的磁盘进行同步。</p>
 *
 */
public class EclipseProjectManagerImpl implements IDEProjectManager {
	/**
	 * For layer base this creates user library layer_base, a link layer_base_classes to
	 * DravedorDir/Project/Server/DravedorERP/WEB-INF/layers/base/binary/classes, and a src entry
	 * for the layer's source folder whose output is that link, so Eclipse writes compiled classes
	 * into the server's layer classes folder.
	 */
	@Override
	public void createLayer(String layerName) {
		/*更新层次清单*/
		LayerDefinationManager layerManager =
				ObjectContainer.getInstance(LayerDefinationManager.class);
		layerManager.resolveLayers();
		
		/*创建用户库引用*/
		String layerUserLibraryName =
				String.format("layer_%s", layerName);
		createUserLibraryReference(layerUserLibraryName, true);
		
		/*添加项目文件夹链接源*/
		String linkName =
				String.format("layer_%s_classes", layerName);
		String locationURI =
				String.format("/Project/Server/DravedorERP/WEB-INF/layers/%s/binary/classes", layerName);
		addProjectLinkedResource(linkName, locationURI);
		
		/*添加项目源码文件夹引用*/
		File layerSourceRootDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceRootDir(layerName);
		// Only the last name segment is kept, so the entry resolves only when the source root sits
		// directly under the layers project folder that holds .classpath.
		String srcPath = layerSourceRootDir.getName();//添加相对工程目录的目录名
		makeSourceEntry(srcPath, linkName);
		
		/*刷新项目*/
		refreshLayerProject("LayerProject", "DravedorERP");
	}
	
	/**
	 * Solutions use the app_ prefix and sit one level deeper; for example, solution s links to
	 * .../WEB-INF/layers/app/s/binary/classes.
	 */
	@Override
	public void createSolution(String solutionName) {
		/*更新层次清单*/
		LayerDefinationManager layerManager =
				ObjectContainer.getInstance(LayerDefinationManager.class);
		layerManager.resolveLayers();
		
		/*创建用户库引用*/
		String solutionUserLibraryName =
				String.format("app_%s", solutionName);
		createUserLibraryReference(solutionUserLibraryName, true);
		
		/*添加项目文件夹链接源*/
		String linkName =
				String.format("app_%s_classes", solutionName);
		String locationURI =
				String.format("/Project/Server/DravedorERP/WEB-INF/layers/%s/%s/binary/classes", "app", solutionName);
		addProjectLinkedResource(linkName, locationURI);
		
		/*添加项目源码文件夹引用*/
		File solutionSourceRootDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceRootDir(solutionName);
		String srcPath = solutionSourceRootDir.getName();//添加相对工程目录的目录名
		makeSourceEntry(srcPath, linkName);
		
		/*刷新项目*/
		refreshLayerProject("LayerProject", "DravedorERP");
	}
	
	/**
	 * The library and link names carry only the plugin name, so a plugin of the same name under
	 * another solution replaces these entries.
	 */
	@Override
	public void createSolutionPlugin(String solutionName, String solutionPluginName) {
		/*更新层次清单*/
		LayerDefinationManager layerManager =
				ObjectContainer.getInstance(LayerDefinationManager.class);
		layerManager.resolveLayers();
		
		/*创建用户库引用*/
		String solutionPluginUserLibraryName =
				String.format("plg_%s", solutionPluginName);
		createUserLibraryReference(solutionPluginUserLibraryName, true);
		
		/*添加项目文件夹链接源*/
		String linkName =
				String.format("plg_%s_classes", solutionPluginName);
		// For example, solution "s" with plugin "p" gives location
		// /Project/Server/DravedorERP/WEB-INF/layers/plg/s/p/binary/classes.
		String locationURI =
				String.format("/Project/Server/DravedorERP/WEB-INF/layers/%s/%s/%s/binary/classes", "plg", solutionName, solutionPluginName);
		addProjectLinkedResource(linkName, locationURI);
		
		/*添加项目源码文件夹引用*/
		File solutionPluginSourceRootDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceRootDir(solutionName, solutionPluginName);
		String srcPath = solutionPluginSourceRootDir.getName();//添加相对工程目录的目录名
		makeSourceEntry(srcPath, linkName);
		
		/*刷新项目*/
		refreshLayerProject("LayerProject", "DravedorERP");
	}
	
	/**
	 * Extensions are keyed by solution name alone: ext_s, ext_s_classes and
	 * .../WEB-INF/layers/ext/s/binary/classes.
	 */
	@Override
	public void createExtension(String solutionName) {
		/*更新层次清单*/
		LayerDefinationManager layerManager =
				ObjectContainer.getInstance(LayerDefinationManager.class);
		layerManager.resolveLayers();
		
		/*创建用户库引用*/
		String extensionUserLibraryName =
				String.format("ext_%s", solutionName);
		createUserLibraryReference(extensionUserLibraryName, true);
		
		/*添加项目文件夹链接源*/
		String linkName =
				String.format("ext_%s_classes", solutionName);
		String locationURI =
				String.format("/Project/Server/DravedorERP/WEB-INF/layers/%s/%s/binary/classes", "ext", solutionName);
		addProjectLinkedResource(linkName, locationURI);
		
		/*添加项目源码文件夹引用*/
		File solutionExtensionSourceRootDir =
				ObjectContainer.getInstance(SolutionExtensionLocator.class)
						.getSolutionExtensionSourceRootDir(solutionName);
		String srcPath = solutionExtensionSourceRootDir.getName();//添加相对工程目录的目录名
		makeSourceEntry(srcPath, linkName);
		
		/*刷新项目*/
		refreshLayerProject("LayerProject", "DravedorERP");
	}
	
	/**
	 * Refreshes each named workspace project to full depth so Eclipse picks up the files edited on
	 * disk. A missing workspace or project, or a failed refresh, is swallowed separately for each
	 * name, so the remaining names are still refreshed and creation never fails at this step.
	 */
	private void refreshLayerProject(String... projectNames) {
		if (projectNames != null) {
			for (String projectName : projectNames) {
				try {
					IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
					IProject project = root.getProject(projectName);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				} catch (Throwable t) {
					//ignore
				}
			}
		}
	}
	
	/**
	 * Rewrites .project so it holds a single link named linkName, creating linkedResources if it
	 * is absent; any earlier link of that name is dropped and the new one is appended.
	 */
	private void addProjectLinkedResource(String linkName, String locationURI) {
		File layersSourceRoot = ObjectContainer.getInstance(LayerLocator.class).getLayersSourceRoot();
		File projectFile = new File(layersSourceRoot, ".project");
		Document document = FileUtils.readFileToDocument(projectFile);
		Element linkedResources = document.getRootElement().element("linkedResources");
		if (linkedResources == null)
			linkedResources = document.getRootElement().addElement("linkedResources");
		/*如果相同名称的链接目录，删除*/
		Element linkElement =
				(Element) linkedResources.selectSingleNode(String.format("./link/name[text()='%s']/..", linkName));
		if (linkElement != null)
			linkedResources.remove(linkElement);
		/*添加链接目录项*/
		linkElement = linkedResources.addElement("link");
		linkElement.addElement("name").setText(linkName);
		// Type 2 marks the link as a folder link in the Eclipse project description.
		linkElement.addElement("type").setText("2");
		// The location starts with the path variable DravedorDir, so the link resolves through that
		// variable instead of an absolute path.
		linkElement.addElement("locationURI").setText("DravedorDir" + locationURI);
		/*保存*/
		FileUtils.writeDocumentToFile(projectFile, document);
	}
	
	/**
	 * Drops every src entry whose path equals path and puts the new entry first under the
	 * classpath root, ahead of the container entries and all other entries.
	 */
	private void makeSourceEntry(String path, String output) {
		File layersSourceRoot = ObjectContainer.getInstance(LayerLocator.class).getLayersSourceRoot();
		File classpathFile = new File(layersSourceRoot, ".classpath");
		Document document = FileUtils.readFileToDocument(classpathFile);
		List<Element> srcClasspathentrys = (List<Element>) document.getRootElement().selectNodes("./classpathentry[@kind='src']");
		for (ListIterator<Element> iterator = srcClasspathentrys.listIterator(); iterator.hasNext();) {
			Element srcClasspathentry = iterator.next();
			if (path.equals(srcClasspathentry.attributeValue("path"))) {
				iterator.remove();
				/*selectNodes返回的是独立列表，须从文档中删除*/
				document.getRootElement().remove(srcClasspathentry);
			}
		}
		Element classpathentry = DocumentHelper.createElement("classpathentry");
		classpathentry.addAttribute("kind", "src");
		classpathentry.addAttribute("path", path);
		classpathentry.addAttribute("output", output);
		@SuppressWarnings("unchecked")
		List<Element> items = document.getRootElement().elements();
		// dom4j's elements() list is backed by the element, so add(0, ...) inserts into the
		// document itself.
		items.add(0, classpathentry);
		FileUtils.writeDocumentToFile(classpathFile, document);
	}
	
	/**
	 * Sets an empty JDT user library under this name; then, when addReference is true (every
	 * caller passes true), it replaces any container entry org.eclipse.jdt.USER_LIBRARY/name in
	 * .classpath with a fresh one.
	 */
	private void createUserLibraryReference(String userLibraryName, boolean addReference) {
		UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
		/*创建空的用户库*/
		manager.setUserLibrary(userLibraryName, new IClasspathEntry[0], false);
		/*添加用户库引用*/
		if (addReference) {
			File layersSourceRoot = ObjectContainer.getInstance(LayerLocator.class).getLayersSourceRoot();
			File classpathFile = new File(layersSourceRoot, ".classpath");
			Document document = FileUtils.readFileToDocument(classpathFile);
			String path = String.format(
					"./classpathentry[@kind='con' and @path='org.eclipse.jdt.USER_LIBRARY/%s']",
					userLibraryName);
			Element layerUserLibraryRef = (Element) document.getRootElement().selectSingleNode(path);
			if (layerUserLibraryRef != null) {
				document.getRootElement().remove(layerUserLibraryRef);
			}
			// Unlike src entries, this container entry is appended at the end of the classpath.
			layerUserLibraryRef = document.getRootElement().addElement("classpathentry");
			layerUserLibraryRef.addAttribute("kind", "con");
			layerUserLibraryRef.addAttribute("path", "org.eclipse.jdt.USER_LIBRARY/" + userLibraryName);
			FileUtils.writeDocumentToFile(classpathFile, document);
		}
	}

}
