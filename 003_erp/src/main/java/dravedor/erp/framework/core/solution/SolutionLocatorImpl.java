/*
 * Derives every solution path from two roots: the layers root's app folder for deployed solutions,
 * and the dravedor dir for source projects. Except getSolutionFile, the methods only build File
 * objects without checking that they exist. For solution demo under app root R, the paths are
 * R/demo, R/demo/model, R/demo/model/got, R/demo/model/resource, R/demo/binary,
 * R/demo/binary/classes and R/demo/binary/lib.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * 方案定位器的实现
 */
public class SolutionLocatorImpl implements SolutionLocator {

    @Override
    public File getSolutionsRoot() {
        // Every non-source path is built from this root, so changing it moves them all.
        return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "app");
    }

    @Override
    public File getSolutionFile(String solutionName) {
        // The package <name>.app first, then the source folder <name>; null when neither is a solution.
        SolutionResolver solutionResolver = ObjectContainer.getInstance(SolutionResolver.class);
        File solutionPackageFile = new File(getSolutionsRoot(), solutionName + ".app");
        // A package wins even when a source folder of the same name exists. The resolver must
        // accept the file; the .app name alone is not enough.
        if (solutionPackageFile.isFile() && solutionResolver.isSolutionFile(solutionPackageFile)) {
            return solutionPackageFile;
        }
        File solutionRootDir = getSolutionRootDir(solutionName);
        return solutionRootDir.isDirectory() && solutionResolver.isSolutionDir(solutionRootDir) ? solutionRootDir : null;
    }

    @Override
    public File getSolutionRootDir(String solutionName) {
        return new File(getSolutionsRoot(), solutionName);
    }

    @Override
    public File getSolutionModelDir(String solutionName) {
        return new File(getSolutionsRoot(), new StringBuilder().append(solutionName).append("/").append("model").toString());
    }

    @Override
    public File getSolutionBinaryDir(String solutionName) {
        return new File(getSolutionsRoot(), new StringBuilder().append(solutionName).append("/").append("binary").toString());
    }

    @Override
    public File getSolutionGOTDir(String solutionName) {
        return new File(getSolutionModelDir(solutionName), "/got");
    }

    @Override
    public File getSolutionResourceDir(String solutionName) {
        return new File(getSolutionModelDir(solutionName), "/resource");
    }

    @Override
    public File getSolutionSourceRootDir(String solutionName) {
        // Source projects sit under the dravedor dir, not under the layers root.
        return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), String.format("/Project/Server/LayerProject/app_%s", solutionName));
    }

    @Override
    public File getSolutionSourceDir(String solutionName) {
        // Dots in the name become folder separators, so com.demo gives
        // app_com.demo/com/demo/layers/app under the source root.
        return new File(getSolutionSourceRootDir(solutionName), String.format("%s/layers/%s", solutionName.replace(".", File.separator), "app"));
    }

    @Override
    public File getSolutionClientSourceRootDir(String solutionName) {
        return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), String.format("/Project/Client/src/app_%s", solutionName));
    }

    @Override
    public File getSolutionClientSourceDir(String solutionName) {
        // Same layout as the server source dir, but under Project/Client/src.
        return new File(getSolutionClientSourceRootDir(solutionName), String.format("%s/layers/%s", solutionName.replace(".", File.separator), "app"));
    }

    @Override
    public File getSolutionClassesDir(String solutionName) {
        return new File(getSolutionBinaryDir(solutionName), "classes");
    }

    @Override
    public File getSolutionLibDir(String solutionName) {
        return new File(getSolutionBinaryDir(solutionName), "/lib");
    }
}
