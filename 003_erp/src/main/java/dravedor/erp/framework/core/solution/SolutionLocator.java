/*
 * Maps a solution name to the files and folders it uses: its package or root folder under the
 * solutions root; its model, binary, resource, GOT, classes and lib folders; and its server and
 * client source trees.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;

public interface SolutionLocator {

    //定位方案存放的根目录
    File getSolutionsRoot();

    //定位某方案的方案包（.app）或源码目录，都不存在时返回null
    File getSolutionFile(String solutionName);

    //定位某方案在方案层下的根目录
    File getSolutionRootDir(String solutionName);

    //获取方案的定义目录
    File getSolutionModelDir(String solutionName);

    //获取方案的二进制目录
    File getSolutionBinaryDir(String solutionName);

    //定位方案元模型存放的目录
    File getSolutionGOTDir(String solutionName);

    //获取某方案的资源目录
    File getSolutionResourceDir(String solutionName);

    //定位某方案对应的源码工程根目录
    File getSolutionSourceRootDir(String solutionName);

    //定位某方案的源码目录
    File getSolutionSourceDir(String solutionName);

    //定位客户端的某方案的源码根目录
    File getSolutionClientSourceRootDir(String solutionName);

    //获取客户端的代码目录
    File getSolutionClientSourceDir(String solutionName);

    //定位某方案的JAR存放目录
    File getSolutionLibDir(String solutionName);

    //定位某方案的编译输出目录
    File getSolutionClassesDir(String solutionName);
}
