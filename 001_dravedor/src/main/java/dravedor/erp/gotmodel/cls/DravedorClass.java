package dravedor.erp.gotmodel.cls;

/**
 * Class实体(GOT Class)对应JAVA类的基类
 * 
 * 层中的Class实体类(dravedor.erp.layers.&lt;layer&gt;.classes.&lt;Name&gt;)由它派生；
 * 查找注入FormItem的方法时，沿父类向上查找到它为止。
 */
public abstract class DravedorClass {

}
