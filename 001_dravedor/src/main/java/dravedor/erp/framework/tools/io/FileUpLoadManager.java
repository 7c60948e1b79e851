/*
 * Single entry point for handling a file upload from a servlet request and response; processing
 * may raise UnsupportedEncodingException.
 */
package dravedor.erp.framework.tools.io;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FileUpLoadManager {

	/**
	 * 文件上传统一处理方法
	 * @param request
	 * @param response
	 * @throws UnsupportedEncodingException
	 */
	public void proccess(HttpServletRequest request, HttpServletResponse response)
			throws UnsupportedEncodingException;

}
