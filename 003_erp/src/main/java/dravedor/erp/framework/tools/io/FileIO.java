/*
 * Static helpers over java.io.File and Commons IO for path-based access. load fails with an
 * ERPException, while save, rename and xDeleteFolder catch the failure, log it and return false,
 * so callers must check the result.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * 按路径读写文本文件（UTF-8）、改名和删除目录。
 * 写、改名、删除以返回值表示成败，失败时记录日志。
 */
public class FileIO {

	private static Logger log = Logger.getLogger(FileIO.class);

	/**
	 * 文件或目录是否存在
	 */
	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * 读取文本文件的全部内容
	 */
	public static String load(String path) {
		try {
			// The whole file is read into memory as UTF-8; a missing or unreadable file ends in
			// the ERPException below.
			return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ERPException(String.format("读取文件%s出现错误", path), e);
		}
	}

	/**
	 * 写入文本文件，已存在时覆盖
	 */
	public static boolean save(String path, String content) {
		try {
			// Commons IO creates missing parent directories before writing.
			FileUtils.write(new File(path), content, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			log.error(String.format("保存文件%s出现错误", path), e);
			return false;
		}
	}

	/**
	 * 文件或目录改名
	 */
	public static boolean rename(String origPath, String newPath) {
		// File.renameTo reports failure only as false and gives no reason, so the log can show
		// only the two paths.
		boolean renamed = new File(origPath).renameTo(new File(newPath));
		if (!renamed) {
			log.error(String.format("将%s改名为%s失败", origPath, newPath));
		}
		return renamed;
	}

	/**
	 * 删除目录及其全部内容；删除后目录不再存在时返回true（原本不存在也是true）
	 */
	public static boolean xDeleteFolder(String path) {
		try {
			// Commons IO returns without error when the directory does not exist, which is why a
			// missing folder still yields true.
			FileUtils.deleteDirectory(new File(path));
			return true;
		} catch (IOException e) {
			log.error(String.format("删除目录%s出现错误", path), e);
			return false;
		}
	}
}
