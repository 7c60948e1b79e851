package dravedor.erp.gotmodel.core;

import java.io.File;
import java.util.Map;

/**
 * GOT定位器
 *
 */
public interface GOTLocator {

	/**
	 * 聚合GOT模型数据到缓存中
	 */
	void aggregateModels();
	
	/**
	 * 获取某个GOT实体类型的所有GOT实体的Map,key是name,value是文件
	 * @param entityType
	 */
	Map<String, File> getEntityFiles(EntityType entityType);
	
	/**
	 * 由一个实体的名字和它所属的类型来定位这个实体
	 */
	File getEntityFile(EntityType entityType, String name);

	/**
	 * 获取某个GOT实体类型的所有GOT实体的Map,key是实体id,value是实体的XML文本
	 */
	Map<String, String> getEntityDocumentMap(EntityType entityType);
}
