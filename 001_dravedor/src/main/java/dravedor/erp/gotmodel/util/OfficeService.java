package dravedor.erp.gotmodel.util;

import java.io.File;

/**
 * Office文件转换服务
 */
public interface OfficeService {

	/**
	 * 把Excel文件(xls、xlsx)转换为PDF文件
	 * 
	 * @param xls
	 *            输入Excel文件
	 * @param pdf
	 *            输出PDF文件
	 */
	public void excel2Pdf(File xls, File pdf);
}
