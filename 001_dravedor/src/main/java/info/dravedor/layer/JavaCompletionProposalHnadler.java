package info.dravedor.layer;

/**
 * 层代码的Java代码提示。
 * 插件的图标资源（icons/）经本类的类加载器读取，见{@link info.dravedor.util.Images}。
 */
public class JavaCompletionProposalHnadler {

}
