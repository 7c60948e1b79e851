/*
 * Contract for turning entity XML files into GOT_Entity objects, either as a batch or as one file
 * typed by its class.
 */
package dravedor.erp.gotmodel.gotnode;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * 实体XML文件解析接口
 */
public interface GOTEntityParser {

	/**
	 * 按文件顺序解析，任一文件失败则整体失败
	 */
	public List<GOT_Entity> parser(Collection<File> entityXmls);

	public <T extends GOT_Entity> T parser(Class<T> entityClass, File entityXml);

}
