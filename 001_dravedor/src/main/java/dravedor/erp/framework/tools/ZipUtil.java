/*
 * Packs files and directories into a zip, unpacks a zip into a directory, and gzips text in
 * memory. zipFiles opens the output once, and zipFile recurses through directories, writing one
 * entry per directory and per file. unZipFiles walks the entries in their stored order, creating
 * directories and files under the target directory.
 */
package dravedor.erp.framework.tools;

import dravedor.erp.framework.exception.ERPException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * zip打包、解包，以及JSON文本的gzip压缩。
 */
public class ZipUtil {

	/**
	 * 把文件和目录（含其全部内容）打包为zip文件。
	 * 
	 * @param zipFile
	 *            生成的zip文件，已存在时覆盖
	 * @param base
	 *            包内的路径前缀，""表示放在包的根下，否则以"/"结尾，如"model/"
	 * @param files
	 *            要打包的文件和目录，各自以文件名放在base下
	 */
	public static void zipFiles(File zipFile, String base, File[] files) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : files) {
				zipFile(out, file, base);
			}
		}
	}

	/** 目录写一个"名称/"条目后递归其内容，文件写入内容 */
	private static void zipFile(ZipOutputStream out, File file, String base) throws IOException {
		// With base "model/" and a directory named forms that holds a.xml, the entries are
		// model/forms/ and model/forms/a.xml.
		String entryName = base + file.getName();
		if (file.isDirectory()) {
			// A directory entry carries no data, so it is closed at once. The trailing slash is
			// what marks it as a directory.
			out.putNextEntry(new ZipEntry(entryName + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			for (File child : children) {
				zipFile(out, child, entryName + "/");
			}
		} else {
			out.putNextEntry(new ZipEntry(entryName));
			try (InputStream in = new FileInputStream(file)) {
				IOUtils.copy(in, out);
			}
			out.closeEntry();
		}
	}

	/**
	 * 把zip文件解包到目录，保持包内的目录结构。
	 * 
	 * @param zipFile
	 *            zip文件路径
	 * @param targetDir
	 *            解包目录
	 */
	public static void unZipFiles(String zipFile, String targetDir) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(targetDir, entry.getName());
				// Both paths are made canonical so that .. segments and links are resolved before
				// the comparison. An entry named ../x resolves outside the target, which stops
				// unpacking with an IOException; entries already written stay in place.
				String dirPath = new File(targetDir).getCanonicalPath();
				String targetPath = target.getCanonicalPath();
				if (!targetPath.equals(dirPath) && !targetPath.startsWith(dirPath + File.separator)) {
					throw new IOException("zip条目路径不在解包目录内: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent directories are created because a file entry may come before its
					// directory entry, or without one.
					target.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
						IOUtils.copy(in, out);
					}
				}
			}
		}
	}

	/**
	 * 把文本按UTF-8编码后用gzip压缩。
	 * 返回的字节数组由fastjson在JSON应答中写为Base64字符串，客户端Base64解码后gunzip即得原文本。
	 */
	public static byte[] compress(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ERPException("压缩文本出现错误", e);
		}
		return bytes.toByteArray();
	}
}
