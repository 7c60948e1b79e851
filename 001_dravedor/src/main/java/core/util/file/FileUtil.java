/*
 * Thin static wrappers over Commons IO that delete a directory recursively and write a string to a
 * file as UTF-8, replacing any previous content.
 */
package core.util.file;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * 文件工具
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * 删除目录及其下所有内容
	 */
	public static void deleteDirectory(File directory) throws IOException {
		FileUtils.deleteDirectory(directory);
	}

	/**
	 * 以UTF-8保存文本内容到文件（覆盖）
	 */
	public static void save(String path, String content) throws IOException {
		FileUtils.writeStringToFile(new File(path), content, "UTF-8");
	}
}
