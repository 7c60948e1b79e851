/*
 * Writes a new zip from files and directories. It recurses into directories, so each directory is
 * stored under its own name, followed by its contents.
 */
package dravedor.gdt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 打包zip文件，文件和目录（含其全部内容）以其名称放入包中
 */
public final class ZipUtils {

	private ZipUtils() {
	}

	/**
	 * 把各文件、目录放在包的根下，已存在的zip文件被覆盖
	 */
	public static void zipFiles(File zipFile, List<File> files) throws IOException {
		zipFiles(zipFile, Collections.<String, Collection<File>> singletonMap("", files));
	}

	/**
	 * 按目录打包：键为包内的目录（如"page"，""为包的根），值为放在该目录下的文件、目录，已存在的zip文件被覆盖
	 */
	public static void zipFiles(File zipFile, Map<String, Collection<File>> foldersToFiles) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Map.Entry<String, Collection<File>> folderToFiles : foldersToFiles.entrySet()) {
				// The empty key maps to the root, and any other key gets one slash; for example,
				// key page and file a.xml give the entry page/a.xml.
				String base = folderToFiles.getKey().isEmpty() ? "" : folderToFiles.getKey() + "/";
				for (File file : folderToFiles.getValue()) {
					zipFile(out, file, base);
				}
			}
		}
	}

	private static void zipFile(ZipOutputStream out, File file, String base) throws IOException {
		String entryName = base + file.getName();
		if (file.isDirectory()) {
			// An explicit entry with a trailing slash keeps empty directories in the archive.
			out.putNextEntry(new ZipEntry(entryName + "/"));
			out.closeEntry();
			for (File child : file.listFiles()) {
				zipFile(out, child, entryName + "/");
			}
		} else {
			out.putNextEntry(new ZipEntry(entryName));
			try (InputStream in = new FileInputStream(file)) {
				// Copies the whole file into the current entry, and the input stream is closed
				// before the entry is closed.
				IOUtils.copy(in, out);
			}
			out.closeEntry();
		}
	}
}
