/*
 * Keeps a map from each Java source file's absolute path to a CodeHQLReference for the
 * LayerProject workspace project. A background Eclipse Job fills the map once, and then two
 * commons-io polling monitors keep it current. The layers-directory monitor re-checks every
 * reference against a table whenever a table XML file changes, and marks created or changed XML
 * files whose first name attribute does not match the file name. The LayerProject monitor rebuilds
 * or drops the entry of a changed .java file. Until the Job sets initFinish, Java events, the
 * table re-check and getReferences are all no-ops, and getIFile turns absolute paths into
 * workspace resources throughout.
 */
package dravedor.gdt.code;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.gdt.util.Dravedor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;

public class CodeHQLManager {
    private static Logger log = Logger.getLogger(CodeHQLManager.class);
    /**
     * Keyed by absolute OS path. The initial scan builds the key from IFile.getLocation() and the
     * watchers from File.getAbsolutePath(), so both must produce the same string for an event to
     * replace an entry. It is concurrent because the Job thread, the monitor threads and
     * getReferences callers all touch it.
     */
    private static Map<String, CodeHQLReference> hqlReferences = new ConcurrentHashMap<String, CodeHQLReference>();
    /**
     * Each startWatch call overwrites this field, so afterwards it holds the monitor on the
     * LayerProject directory.
     */
    private static FileAlterationMonitor monitor = null;
    /**
     * Written by the Job thread and read by the monitor threads and callers, hence volatile. It is
     * set true even when the scan throws, so after a failure the gates open over a partial map.
     */
    private static volatile boolean initFinish = false;

    /**
     * Returns as soon as the Job is scheduled, so the map is still empty when this method returns
     * and is filled later on the Job's thread.
     */
    public static void initReferences(){
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        final IProject project = root.getProject("LayerProject");
        if(project == null){
            return;
        }
        new Job("初始化CodeHQLManager") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    IJavaProject javaProject = JavaCore.create(project);
                    IPackageFragment[] packages = javaProject.getPackageFragments();

                    // Progress counts one unit per package fragment, binary fragments included,
                    // even though only source fragments are scanned.
                    monitor.beginTask("初始化CodeCompletetionManager", packages.length);
                    for (IPackageFragment mypackage : packages) {
                        monitor.subTask(new StringBuilder("正在初始化").append(mypackage.getElementName()).toString());
                        // Only source fragments are scanned; fragments from libraries hold no
                        // editable compilation units.
                        if (mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
                            for (ICompilationUnit unit : mypackage.getCompilationUnits()) {
                                IFile file = (IFile) unit.getResource();
                                if(file.getName().endsWith(".java")){
                                    IFile javaFile = (IFile)unit.getResource();
                                    String path = javaFile.getLocation().toOSString();
                                    // Only this initial scan passes the ICompilationUnit; watcher
                                    // events build references from the IFile alone.
                                    CodeHQLReference hqlReference = new CodeHQLReference(javaFile,unit);
                                    hqlReferences.put(path, hqlReference);
                                }
                            }
                        }
                        monitor.worked(1);
                    }
                }catch (Exception e) {
                    log.error("初始化Code和HQL关联关系异常", e);
                }
                // Reached after both success and a caught exception, so Java events and
                // getReferences are enabled either way.
                initFinish = true;
                return Status.OK_STATUS;
            }

        }.schedule();
    }

    /**
     * Starts the scan, then both monitors, with no wait in between. File events can therefore
     * arrive while the scan is still running, and the initFinish checks drop them.
     */
    public static void startWatch(){
        initReferences();
        try {
            // The observer walks the whole layers tree, so files in subfolders such as tables are
            // reported too.
            File layerDirectoryPath = new File(FrameworkEnvironment.getDravedorDir(),"Project/Server/DravedorERP/WEB-INF/layers");
            final FileAlterationObserver xmlObserver = new FileAlterationObserver(layerDirectoryPath);
            //FileAlterationListenerAdaptor的实现要 覆盖你需要监听的事件
            xmlObserver.addListener(xmlFileListenerAdaptor);
            //创建文件变化监听器  轮询间隔时间ms 默认 10 秒
            final long pollingInterval = 1000 ;
            monitor = new FileAlterationMonitor(pollingInterval, new FileAlterationObserver[] { xmlObserver } );
            monitor.start();
            log.info("文件监听服务已启动，监听目录: "+layerDirectoryPath.getAbsolutePath());
        } catch (Exception e) {
            // If this throws, the method exits here and the LayerProject watcher below is never
            // started.
            throw new RuntimeException("启动文件监听服务失败",e);
        }

        try {
            // Watches the on-disk LayerProject tree, the same tree the initial scan covered
            // through JDT.
            File javaDirectoryPath = new File(FrameworkEnvironment.getDravedorDir(),"Project/Server/LayerProject");
            final FileAlterationObserver javaObserver = new FileAlterationObserver(javaDirectoryPath);
            //FileAlterationListenerAdaptor的实现要 覆盖你需要监听的事件
            javaObserver.addListener(javaFileListenerAdaptor);
            //创建文件变化监听器  轮询间隔时间ms 默认 10 秒
            final long pollingInterval = 1000 ;
            monitor = new FileAlterationMonitor(pollingInterval, new FileAlterationObserver[] { javaObserver } );
            monitor.start();
            log.info("文件监听服务已启动，监听目录: "+javaDirectoryPath.getAbsolutePath());
        } catch (Exception e) {
            throw new RuntimeException("启动文件监听服务失败",e);
        }
    }

    /**
     * Create and change events are handled identically: any old entry is dropped, then a fresh
     * reference is built from the current file.
     */
    private static FileAlterationListenerAdaptor javaFileListenerAdaptor = new FileAlterationListenerAdaptor() {
        @Override
        public void onFileCreate( File file ) {
            try{
                // Events that arrive before the initial scan finishes are ignored.
                if(!initFinish){
                    return;
                }
                if(!file.getName().endsWith(".java")){
                    return;
                }
                String path = file.getAbsolutePath();
                // Removing first means that if getIFile then yields null, the stale entry does not
                // survive.
                if(hqlReferences.containsKey(path)){
                    hqlReferences.remove(path);
                }
                // getIFile needs the workspace to report the file as existing. A file written to
                // disk but not yet refreshed in the workspace gets no entry.
                IFile iFile = getIFile(file);
                if(iFile != null){
                    hqlReferences.put(path,new CodeHQLReference(iFile));
                }
            }catch(Exception ex){
                log.error("javaFileCreate时出现异常",ex);
            }
        }

        @Override
        public void onFileChange( File file ) {
            try{
                if(!initFinish){
                    return;
                }
                if(!file.getName().endsWith(".java")){
                    return;
                }
                String path = file.getAbsolutePath();
                if(hqlReferences.containsKey(path)){
                    hqlReferences.remove(path);
                }
                IFile iFile = getIFile(file);
                if(iFile != null){
                    CodeHQLReference hqlReference = new CodeHQLReference(iFile);
                    hqlReferences.put(path,hqlReference);
                }
            }catch(Exception ex){
                log.error("javaFileChange时出现异常",ex);
            }
        }

        @Override
        public void onFileDelete( File file ) {
            try{
                if(!initFinish){
                    return;
                }
                if(!file.getName().endsWith(".java")){
                    return;
                }
                String path = file.getAbsolutePath();
                if(hqlReferences.containsKey(path)){
                    hqlReferences.remove(path);
                }
            }catch(Exception ex){
                log.error("javaFileDelete时出现异常",ex);
            }
        }
    };

    /**
     * Unlike the Java listener, this one is not gated on initFinish. The marker check runs at any
     * time, and only distributionXmlChange waits for the scan.
     */
    private static FileAlterationListenerAdaptor xmlFileListenerAdaptor = new FileAlterationListenerAdaptor() {
        @Override
        public void onFileCreate( File file ) {
            try{
                if(file.getName().endsWith(".xml") ){
                    // An XML file's parent folder named tables marks it as a table definition,
                    // which triggers the reference re-check.
                    String folderName = file.getParentFile().getName();
                    if(folderName.equals("tables")){
                        distributionXmlChange(file);
                    }
                    IFile iFile = getIFile(file);
                    if(iFile != null){
                        layerXmlCheck(iFile);
                    }
                }
            }catch(Exception ex){
                log.error("xmlFileCreate时出现异常",ex);
            }
        }

        @Override
        public void onFileChange( File file ) {
            try{

                // Ids.xml is skipped only on change; a newly created Ids.xml is still checked.
                if(!file.getName().endsWith(".xml") || file.getName().equals("Ids.xml")){
                    return;
                }
                String folderName = file.getParentFile().getName();
                if(folderName.equals("tables")){
                    distributionXmlChange(file);
                }
                IFile iFile = getIFile(file);
                if(iFile != null){
                    layerXmlCheck(iFile);
                }
            }catch(Exception ex){
                log.error("xmlFileChange时出现异常",ex);
            }
        }

        @Override
        public void onFileDelete( File file ) {
            try{
                // On delete only the reference re-check runs, since there is no file left to mark.
                if(!file.getName().endsWith(".xml")){
                    return;
                }
                String folderName = file.getParentFile().getName();
                if(folderName.equals("tables")){
                    distributionXmlChange(file);
                }
            }catch(Exception ex){
                log.error("xmlFileDelete时出现异常",ex);
            }
        }
    };

    /**
     * Cached project locations, computed on the first getIFile call and reused afterwards.
     */
    private static String layerProjectPath = null;
    private static String dravedorERPPath = null;
    /**
     * Maps a file system file to its workspace IFile by stripping a project location prefix. For
     * example, with LayerProject at /ws/LayerProject, /ws/LayerProject/src/a/B.java becomes
     * src/a/B.java. LayerProject is tried before DravedorERP. Returns null for a missing file, a
     * path under neither project, or a resource the workspace does not report as existing.
     */
    private static IFile getIFile(File file){
        if(file == null || !file.exists()){
            return null;
        }
        //需要获取对应的IFile，文件可能存在于LayerProject中，也可能存在于GongqiERP中
        if(StringUtils.isBlank(layerProjectPath)){
            layerProjectPath = ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject").getLocation().toOSString();
        }

        if(StringUtils.isBlank(dravedorERPPath)){
            dravedorERPPath = ResourcesPlugin.getWorkspace().getRoot().getProject("DravedorERP").getLocation().toOSString();
        }

        IFile iFile = null;
        String filePath = file.getAbsolutePath();
        String relativePath = filePath;
        if(filePath.startsWith(layerProjectPath)){
            relativePath = filePath.substring(layerProjectPath.length());
            // Drops the leading separator so that the Path is relative to the project rather than
            // absolute.
            if(relativePath.startsWith(File.separator)){
                relativePath = relativePath.substring(1);
            }
            iFile = ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject").getFile(new Path(relativePath));
        }else if(filePath.startsWith(dravedorERPPath)){
            relativePath = filePath.substring(dravedorERPPath.length());
            if(relativePath.startsWith(File.separator)){
                relativePath = relativePath.substring(1);
            }
            iFile = ResourcesPlugin.getWorkspace().getRoot().getProject("DravedorERP").getFile(new Path(relativePath));
        }else{
            return null;
        }

        if(iFile != null && iFile.exists()){
            return iFile;
        }else{
            return null;
        }
    }

    /**
     * Deletes the file's existing XML markers before checking, so a corrected file loses its old
     * marker. Only the first tag carrying a name attribute is compared with the file name.
     */
    private static void layerXmlCheck(IFile xmlFile){
        try(InputStream inputStream = xmlFile.getContents()){
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))){
                Dravedor.deleteMarker(xmlFile, Dravedor.XML_MARKER_ID);

                String xmlFolderName = xmlFile.getParent().getName();
                //资源文件夹下的MainMenu.xml不检测
                if(xmlFolderName.equals("resource") && xmlFile.getName().equals("MainMenu.xml")){
                    return;
                }

                // The whole file is read with its original line endings, and the marker offsets
                // index into this string.
                String content = IOUtils.toString(reader);
                // Matches any tag with name="…" or name='…' and captures the value. For example,
                // if Foo.xml's first such tag is <table name="Bar">, then "Bar.xml" differs from
                // "Foo.xml" and a marker covers the characters of Bar.
                String regex = "<[^>]+name\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(content);
                if (matcher.find()){
                    String entityNodeName = matcher.group(1);
                    if(!(entityNodeName+".xml").equals(xmlFile.getName())){
                        int startIndex = matcher.start(1);
                        int endIndex =  matcher.end(1);
                        Dravedor.createMarker(xmlFile, Dravedor.XML_MARKER_ID, startIndex, endIndex, "文件名与实体节点的name属性值不一致");
                    }
                }
            }
        }catch(Exception e){
            log.error("xml文件检测时出现异常",e);
        }
    }

    /**
     * Derives a table id from the XML file name and asks every tracked reference to check it; does
     * nothing before the initial scan finishes.
     */
    private static void distributionXmlChange(File xmlFile){
        if(!initFinish){
            return;
        }
        String xmlFileName = xmlFile.getName();
        if(!xmlFileName.endsWith(".xml")){
            return;
        }
        // Strips the four-character ".xml" suffix and turns dots into underscores, so
        // sales.order.xml gives sales_order.
        String tableLocalId = xmlFileName.substring(0, xmlFileName.length()-4).replace(".", "_");
        // Every tracked Java file is checked on each table event, so the cost grows with the
        // number of sources.
        for (CodeHQLReference hqlReference : hqlReferences.values()) {
            hqlReference.checkTableReference(tableLocalId);
        }
    }

    public static Collection<CodeHQLReference> getReferences(){
        if(!initFinish){
            return Collections.emptyList();
        }
        // Copies the map so callers iterate a snapshot that later watcher updates cannot change.
        Map<String, CodeHQLReference> tempMap = new HashMap<>(hqlReferences);
        return tempMap.values();
    }
}
