/*
 * Wraps commons-io file operations and dom4j XML reading, writing and parsing, and keeps one
 * process-wide temporary working directory. That directory is a static field that starts as the
 * JVM temp directory. After setTempDirectory is called, every caller sees the new value.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 文件工具：commons-io文件操作，加上可设置的临时工作目录和dom4j文档的读写。
 * The file operations throw IOException as commons-io does; the dom4j helpers wrap every error
 * in an ERPException.
 */
public class FileUtils {

	/** 临时工作目录，启动时由ERPServer、DesignerServer或插件设置；未设置时为java.io.tmpdir */
	private static File tempDirectory = org.apache.commons.io.FileUtils.getTempDirectory();

	/**
	 * 设置临时工作目录
	 */
	public static void setTempDirectory(File directory) {
		tempDirectory = directory;
	}

	/**
	 * 获取临时工作目录
	 */
	public static File getTempDirectory() {
		return tempDirectory;
	}

	public static void deleteDirectory(File directory) throws IOException {
		// commons-io returns quietly when the directory does not exist, and throws IOException if
		// something inside it cannot be deleted.
		org.apache.commons.io.FileUtils.deleteDirectory(directory);
	}

	/**
	 * Deletes a file or a directory with its contents and never throws.
	 */
	public static boolean deleteQuietly(File file) {
		return org.apache.commons.io.FileUtils.deleteQuietly(file);
	}

	/**
	 * Copies the directory, taking only the files and subdirectories the filter accepts.
	 */
	public static void copyDirectory(File srcDir, File destDir, FileFilter filter) throws IOException {
		// A null filter copies everything, and destDir is created when it is missing.
		org.apache.commons.io.FileUtils.copyDirectory(srcDir, destDir, filter);
	}

	public static void copyDirectory(File srcDir, File destDir, boolean preserveFileDate) throws IOException {
		// With preserveFileDate true, each copied file keeps the source file's last-modified time.
		org.apache.commons.io.FileUtils.copyDirectory(srcDir, destDir, preserveFileDate);
	}

	public static void copyFile(File srcFile, File destFile) throws IOException {
		// If destFile already exists, it is overwritten.
		org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
	}

	public static void copyFileToDirectory(File srcFile, File destDir) throws IOException {
		// The copy keeps the source file name, and destDir is created if needed.
		org.apache.commons.io.FileUtils.copyFileToDirectory(srcFile, destDir);
	}

	public static void moveFile(File srcFile, File destFile) throws IOException {
		// Throws an IOException when destFile already exists. When a rename is not possible, it
		// copies the file and then deletes the source.
		org.apache.commons.io.FileUtils.moveFile(srcFile, destFile);
	}

	/**
	 * 按UTF-8读取文件内容
	 */
	public static String readFileToString(File file) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	public static String readFileToString(File file, String encoding) throws IOException {
		// encoding is a charset name such as GBK; an unknown name causes an exception instead of a
		// fallback.
		return org.apache.commons.io.FileUtils.readFileToString(file, encoding);
	}

	/**
	 * Writes the text in the given encoding, replacing the file and creating its parent
	 * directories.
	 */
	public static void write(File file, String data, String encoding) throws IOException {
		org.apache.commons.io.FileUtils.write(file, data, encoding);
	}

	/**
	 * 读取XML文件为dom4j文档
	 */
	public static Document readFileToDocument(File file) {
		try {
			// A new SAXReader is built on each call. Any parse error is rethrown with the file's
			// absolute path in the message.
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			throw new ERPException(String.format("读取XML文件%s出现错误", file.getAbsolutePath()), e);
		}
	}

	/**
	 * 将dom4j文档以缩进格式、UTF-8编码写入文件；上级目录不存在时创建
	 */
	public static void writeDocumentToFile(File file, Document document) {
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		try (OutputStream out = org.apache.commons.io.FileUtils.openOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(document);
			// flush pushes XMLWriter's buffered output into the stream before try-with-resources
			// closes it. The XMLWriter itself is never closed.
			writer.flush();
		} catch (IOException e) {
			throw new ERPException(String.format("保存XML文件%s出现错误", file.getAbsolutePath()), e);
		}
	}

	/**
	 * 将XML文本解析为dom4j文档
	 */
	public static Document parseStringToDocument(String text) {
		try {
			// Any DocumentException, such as one from malformed text, becomes an ERPException with
			// the original as its cause.
			return DocumentHelper.parseText(text);
		} catch (DocumentException e) {
			throw new ERPException("解析XML文本出现错误", e);
		}
	}
}
