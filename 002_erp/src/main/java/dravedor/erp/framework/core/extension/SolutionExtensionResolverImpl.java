/*
 * Finds, checks and parses solution extensions that come either as ".app.ext" packages (deployment
 * mode Package) or as folders (mode Source). resolveSolutionExtensions scans a root folder, keeps
 * the entries that isExtensionFile or isExtensionDir accepts, and resolves each one through
 * resolveSolutionExtension. It then merges the results by solution name, so a Package entry
 * displaces a Source entry of the same solution. A package is first unzipped to a temp folder and
 * then handled like a folder by resolveSolutionExtensionDir. That method may also unpack one
 * ".got" archive from the model folder before it reads Extension.xml into a
 * SolutionExtensionDefinition. A failure in one entry is logged and the entry is skipped. A
 * Package+Package or Source+Source duplicate throws and ends the whole scan.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SolutionExtensionResolverImpl implements SolutionExtensionResolver {
    private static Logger log = Logger.getLogger(SolutionExtensionResolverImpl.class);

    /**
     * Each kept definition is inserted at index 0, so the list comes out in reverse of the order
     * listFiles returned.
     */
    @Override
    public List<SolutionExtensionDefinition> resolveSolutionExtensions(String solutionExtensionsPath) throws IOException {
        log.info(String.format("开始解析方案扩展包，方案扩展包的根目录为：%s", solutionExtensionsPath));
        List<SolutionExtensionDefinition> solutionExtensions = new ArrayList<SolutionExtensionDefinition>();

        /* 枚举扫描到的所有方案包和方案文件夹 */
        File solutionExtensionsDir = new File(solutionExtensionsPath);
        // A root that is missing or is not a folder throws a WARN ERPException from the else
        // branch; it does not return an empty list.
        if (solutionExtensionsDir.exists() && solutionExtensionsDir.isDirectory()) {

            // Entries that fail both checks are dropped without a log line here, unlike in
            // haveSolutionExtensions.
            File[] files = solutionExtensionsDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isFile()) {
                        return isExtensionFile(file);
                    } else if (file.isDirectory()) {
                        return isExtensionDir(file);
                    }
                    return false;
                }
            });

            log.info(String.format("遍历解析目录中的扩展包，共找到%s个扩展包或扩展文件夹", files.length));

            for (File file : files) {
                SolutionExtensionDefinition solutionExtension;

                log.info(String.format("开始解析方案扩展包：%s", file.getName()));

                // Resolution errors are caught per entry, so one broken package or folder does not
                // stop the others.
                try {
                    solutionExtension = resolveSolutionExtension(file);
                } catch (Exception e) {
                    log.warn(String.format("扩展解析错误：%s", file.getName()), e);
                    continue;
                }

                // Duplicates are matched by solution name.
                SolutionExtensionDefinition existedSolutionExtension = tryGetSolutionExtensionInList(solutionExtensions,
                        solutionExtension.getSolutionName());
                if (existedSolutionExtension == null) {
                    solutionExtensions.add(0, solutionExtension);
                } else {

                    log.warn(String.format("系统中存在两个Id为%s方案扩展包，将以Package部署模式的方案扩展包优先！",
                            solutionExtension.getSolutionDefinition().getSolutionId()));

                    // Decision table for a name seen twice. Existing Source with new Package: the
                    // old one is removed and the new one is put first. Existing Package with new
                    // Source: the outer else-if is false and the existing one is kept. Same mode
                    // twice: the inner branches throw.
                    if (existedSolutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source
                            && solutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
                        /* 将以Source部署模式的方案扩展包适配成Package模式 */

                        /* 将列表中旧的解析删除 */
                        removeSolutionExtensionInList(solutionExtensions,
                                solutionExtension.getSolutionDefinition().getSolutionId());
                        /* 将新的解析添加到首位 */
                        solutionExtensions.add(0, solutionExtension);
                    } else if (existedSolutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Package
                            || solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
                        // This is reached only when the pair is not an existing Package followed
                        // by a new Source.
                        if (existedSolutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Package
                                && solutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
                            throw new ERPException(ERPExceptionType.WARN,
                                    String.format("系统中存在两个Package部署模式的%s方案扩展包！",
                                            solutionExtension.getSolutionDefinition().getSolutionId()));
                        } else if (existedSolutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source
                                && solutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                            throw new ERPException(ERPExceptionType.WARN,
                                    String.format("系统中存在两个源代码部署模式的%s方案扩展包！",
                                            solutionExtension.getSolutionDefinition().getSolutionId()));
                        }
                    }
                }
            }

            return solutionExtensions;
        } else {
            throw new ERPException(ERPExceptionType.WARN, String.format("指定的路径并不是一个合法的方案扩展包定义根目录：%s", solutionExtensionsPath));
        }
    }

    @Override
    public SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionPath) throws IOException {
        SolutionExtensionDefinition solutionExtension = null;
        // The type checks are repeated here because this public method can be called directly, not
        // only from the filtered scan.
        if (solutionExtensionPath.isFile() && isExtensionFile(solutionExtensionPath)) {
            solutionExtension = resolveSolutionExtensionPackage(solutionExtensionPath.getAbsolutePath());
            // The mode is set after parsing because resolveSolutionExtensionDir cannot tell
            // whether its folder came from a package.
            solutionExtension.setDeploymentMode(SolutionExtensionDeploymentMode.Package);
        } else if (solutionExtensionPath.isDirectory() && isExtensionDir(solutionExtensionPath)) {
            solutionExtension = resolveSolutionExtensionDir(solutionExtensionPath);
            solutionExtension.setDeploymentMode(SolutionExtensionDeploymentMode.Source);
        } else {
            // Anything else, including a path that does not exist, throws an ERROR ERPException.
            throw new ERPException(ERPExceptionType.ERROR, String.format("%s并不是符合方案扩展包规范的got包！", solutionExtensionPath.getName()));
        }
        return solutionExtension;
    }

    @Override
    public boolean haveSolutionExtensions(File solutionExtensionsRootDir) {
        // A missing root returns false without logging.
        if (solutionExtensionsRootDir.exists()) {
            File[] solutionExtensions = solutionExtensionsRootDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isFile()) {
                        // The check goes through whichever SolutionExtensionResolver the container
                        // returns, which need not be this instance.
                        boolean isSolutionFile = ObjectContainer.getInstance(SolutionExtensionResolver.class).isExtensionFile(file);
                        if (!isSolutionFile) {
                            log.warn(String.format("扩展根目录%s下存在无效的扩展文件%s", solutionExtensionsRootDir.getAbsolutePath(), file.getName()));
                        }
                        return isSolutionFile;
                    } else if (file.isDirectory()) {
                        boolean isSolutionDir = ObjectContainer.getInstance(SolutionExtensionResolver.class).isExtensionDir(file);
                        if (!isSolutionDir) {
                            log.warn(String.format("扩展根目录%s下存在无效的扩展目录%s", solutionExtensionsRootDir.getAbsolutePath(), file.getName()));
                        }
                        return isSolutionDir;
                    } else {
                        return false;
                    }
                }
            });
            // One valid entry is enough to return true. A null array from listFiles counts as no
            // entries.
            if (solutionExtensions != null && solutionExtensions.length > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isExtensionDir(File file) {
        if (!file.exists())
            return false;
        // A folder qualifies only with the full layout: binary/classes, binary/lib, model/got,
        // model/resource and the file model/Extension.xml. The first missing piece returns false.
        if (file.isDirectory()) {

            /* 检查二进制目录 */
            File binaryDir = new File(file, "binary");
            if (!(binaryDir.isDirectory() && binaryDir.exists()))
                return false;

            /* 检查二进制目录下的Classes目录 */
            File binary_classes_Dir = new File(binaryDir, "classes");
            if (!(binary_classes_Dir.isDirectory() && binary_classes_Dir.exists()))
                return false;

            /* 检查二进制目录下的lib目录 */
            File binary_lib_Dir = new File(binaryDir, "lib");
            if (!(binary_lib_Dir.isDirectory() && binary_lib_Dir.exists()))
                return false;

            /* 检查模型目录 */
            File modelDir = new File(file, "model");
            if (!(modelDir.isDirectory() && modelDir.exists()))
                return false;

            /* 检查模型目录下的got目录 */
            File model_got_Dir = new File(modelDir, "got");
            if (!(model_got_Dir.isDirectory() && model_got_Dir.exists()))
                return false;

            /* 检查模型目录下的resources目录 */
            File model_resources_Dir = new File(modelDir, "resource");
            if (!(model_resources_Dir.isDirectory() && model_resources_Dir.exists()))
                return false;

            // Extension.xml must be in the folder's own model dir here, even though
            // resolveSolutionExtensionDir may later read it from an unpacked .got archive instead.
            File solutionConfigFile = new File(modelDir, "Extension.xml");
            if (solutionConfigFile.isFile() && solutionConfigFile.exists())
                return true;
            else
                return false;
        }
        return false;
    }

    @Override
    public boolean isExtensionFile(File file) {
        if (!file.exists())
            return false;
        // Only the case-sensitive name suffix is tested; the file contents are not examined.
        if (file.isFile() && file.getName().endsWith(".app.ext")) {
            return true;
        } else {
            return false;
        }
    }

    private SolutionExtensionDefinition tryGetSolutionExtensionInList(List<SolutionExtensionDefinition> solutionExtensions,
            String solutionName) {
        for (SolutionExtensionDefinition solutionExtension : solutionExtensions) {
            // A null name never matches, so an extension without solutionName is always added as
            // new.
            if (solutionName != null && solutionName.equals(solutionExtension.getSolutionName())) {
                return solutionExtension;
            }
        }
        return null;
    }

    private void removeSolutionExtensionInList(List<SolutionExtensionDefinition> solutionExtensions, String solutionId) {
        int size = solutionExtensions.size();
        // The loop runs backwards so that removing index i does not shift elements still to be
        // visited. It removes every entry with the id and matches on solution id, whereas
        // tryGetSolutionExtensionInList matches on name.
        for (int i = size - 1; i >= 0; i--) {
            if (solutionExtensions.get(i).getSolutionDefinition().getSolutionId().equals(solutionId)) {
                solutionExtensions.remove(i);
            }
        }
    }

    /**
     * 将方案包解压到临时目录，并且解析
     *
     * @param solutionExtensionPath
     * @return
     * @throws IOException
     */
    private SolutionExtensionDefinition resolveSolutionExtensionPackage(String solutionExtensionPath) throws IOException {

        File solutionExtensionFile = new File(solutionExtensionPath);

        /* 判断临时解压缩文件夹是否已经存在 */
        File tmpDir = FileUtils.getTempDirectory();
        // The temp folder is named after the package's base name: getBaseName drops only the last
        // extension, so "com.demo.app.ext" becomes <temp>/unpackextensions/com.demo.app.
        File solutionExtensionTempDir = new File(tmpDir,
                String.format("/unpackextensions/%s", FilenameUtils.getBaseName(solutionExtensionFile.getName())));
        // Leftovers from an earlier unpack of the same package are cleared so old files do not mix
        // with new ones. A plain file at that path is removed with File.delete, whose result is
        // not checked.
        if (solutionExtensionTempDir.isDirectory()) {
            try {
                FileUtils.deleteDirectory(solutionExtensionTempDir);
            } catch (IOException e) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("删除临时目录失败：%s", solutionExtensionTempDir.getAbsolutePath()), e);
            }
        } else {
            solutionExtensionTempDir.delete();
        }

        solutionExtensionTempDir.mkdirs();

        // The unpacked copy is then parsed like a source folder, so the definition's folder paths
        // point into the temp copy, not at the package file.
        ZipUtil.unZipFiles(solutionExtensionPath, solutionExtensionTempDir.getAbsolutePath());

        return resolveSolutionExtensionDir(solutionExtensionTempDir);
    }

    /**
     * 解析方案扩展包目录
     *
     * @param solutionExtensionDir
     * @return
     */
    private SolutionExtensionDefinition resolveSolutionExtensionDir(File solutionExtensionDir) {
        // 检查模型目录
        File modelDir = new File(solutionExtensionDir, "model");
        // Only model and binary are checked here; the finer layout rules live in isExtensionDir.
        if (!(modelDir.isDirectory() && modelDir.exists()))
            throw new ERPException(ERPExceptionType.ERROR, String.format("扩展目录结构错误：%s", solutionExtensionDir.getAbsolutePath()));

        // 检查二进制目录
        File binaryDir = new File(solutionExtensionDir, "binary");
        if (!(binaryDir.isDirectory() && binaryDir.exists()))
            throw new ERPException(ERPExceptionType.ERROR, String.format("扩展目录结构错误：%s", solutionExtensionDir.getAbsolutePath()));

        /* 如果模型目录下存在模型的zip文件，则先解压缩 */
        try {
            File[] gotPackageFiles = modelDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isFile() && file.getName().endsWith(".got")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // With no .got archive, the model folder is used as is. With exactly one, it is
            // unpacked to a new UUID-named temp folder that becomes the model folder. With more
            // than one, an error is thrown.
            if (gotPackageFiles != null && gotPackageFiles.length != 0) {
                if (gotPackageFiles.length != 1) {
                    throw new ERPException(ERPExceptionType.ERROR,
                            String.format("扩展目录结构错误，层模型目录下存在多个%s文件：%s", ".got", solutionExtensionDir.getAbsolutePath()));
                }
                File unpackExtensionGotModelDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
                unpackExtensionGotModelDir.mkdirs();
                ZipUtil.unZipFiles(gotPackageFiles[0].getAbsolutePath(), unpackExtensionGotModelDir.getAbsolutePath());
                // From here on, Extension.xml and the stored model dir, and so getEntityFiles, use
                // the unpacked archive. binaryDir still points at the original folder.
                modelDir = unpackExtensionGotModelDir;
            }
        } catch (IOException e) {
            throw new ERPException("解析扩展时出现错误", e);
        }

        /* 开始解析方案 */
        try {

            File solutionExtensionConfigFile = new File(modelDir, "Extension.xml");

            Reader reader = new InputStreamReader(new FileInputStream(solutionExtensionConfigFile), "UTF-8");
            // Java's UTF-8 decoder keeps a leading byte-order mark as a character. If the first
            // character is one of the two checked values it has now been consumed. Otherwise the
            // reader is reopened so the first real character is not lost.
            int bom = reader.read();
            if (bom != 0xFEFF && bom != 0xFFFE) {
                reader.close();
                reader = new InputStreamReader(new FileInputStream(solutionExtensionConfigFile), "UTF-8");
            }

            // Non-validating reader; the features below turn off external entities and loading of
            // external DTDs.
            SAXReader builder = new SAXReader(false);
            /* 禁止解析外部实体 */
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc;
            try {
                doc = builder.read(reader);
            } finally {
                reader.close();
            }
            Element root = doc.getRootElement();

            String rootName = root.getName();

            // The root element must be named exactly "solutionExtension".
            if (!"solutionExtension".equals(rootName)) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("方案的定义不合法：%s", solutionExtensionConfigFile.getAbsolutePath()));
            }

            // elementText gives null when a child element is missing, so either value may be null
            // in the definition.
            String solutionName = root.elementText("solutionName");
            String solutionExtensionClass = root.elementText("solutionExtensionClass");

            SolutionExtensionDefinition solutionExtension = new SolutionExtensionDefinition();
            solutionExtension.setSolutionName(solutionName);
            solutionExtension.setSolutionExtensionClass(solutionExtensionClass);
            // The extension dir is the folder passed in (the temp unpack folder for packages),
            // while the model dir may differ after a .got unpack.
            solutionExtension.setSolutionExtensionDir(solutionExtensionDir.getAbsolutePath());
            solutionExtension.setExtensionModelDir(modelDir.getAbsolutePath());
            solutionExtension.setExtensionBinaryDir(binaryDir.getAbsolutePath());

            return solutionExtension;

        } catch (Exception e) {
            // Every failure here, including a missing Extension.xml or the wrong root element
            // thrown just above, is wrapped again in an ERROR ERPException that names the
            // extension folder.
            throw new ERPException(ERPExceptionType.ERROR, String.format("解析方案扩展包时出现错误：%s", solutionExtensionDir.getAbsolutePath()), e);
        }

    }
}
