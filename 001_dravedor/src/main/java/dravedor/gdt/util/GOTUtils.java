package dravedor.gdt.util;

import com.ximpleware.VTDException;

import java.util.HashMap;
import java.util.Map;

/**
 *  GDT Object Transformer, gdt对象转换器
 *  
 */
public abstract class GOTUtils {

	/**
	 * 创建字段数据源对象
	 * @param name
	 * @param id
	 * @param layerName
	 * @param type
	 * @param refEntityId
	 * @param refInnerId
	 * @param fieldName
	 * @return
	 * @throws VTDException
	 */
	public static String createFormDataSourceField(String name,String id,String layerName,String type,String refEntityId,String refInnerId,String fieldName) throws VTDException{
		Map<String,Object> context = new HashMap<>();
		context.put("name", name);context.put("id", id);
		context.put("layerName",layerName);context.put("type", type);
		context.put("refEntityId",refEntityId);context.put("refInnerId", refInnerId);
		context.put("fieldName",fieldName);
		// Resolves the template beside this class, e.g. "dravedor.gdt.util.GOTUtils" becomes
		// "/dravedor/gdt/util/FormDataSourceField.vm", so the .vm file must stay in this package.
		String templateFilePath = "/"+GOTUtils.class.getName().replace('.', '/');
		templateFilePath = templateFilePath.substring(0, templateFilePath.lastIndexOf("/")+1)+"FormDataSourceField.vm";
		return VelocityUtils.generateForClasspath(templateFilePath, context);
	}
	
}
