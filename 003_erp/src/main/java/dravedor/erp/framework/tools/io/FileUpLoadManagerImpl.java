/*
 * Stores the files of a multipart request under a directory derived from the path request
 * parameter. proccess splits the decoded path into a folder and an optional file name. The folder
 * is rooted in the temp directory for paths starting with @tmp/ and in the resource directory
 * otherwise. The request is then parsed with commons-fileupload and each file part is written
 * there, with every target first checked by isInsideDir against its root before any directory is
 * created or data written.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 描述：多文件上传
 */
public class FileUpLoadManagerImpl implements FileUpLoadManager
{
	/**
	 * Upper limit for the whole request: 1024*1024*1664 = 1,744,830,464 bytes, which still fits in
	 * an int.
	 */
	private int maxPostSize = 1024 * 1024 * 1664;

	/**
	 * Placeholder that, at the end of a file name, is replaced by the extension of the uploaded
	 * file's own name.
	 */
	private String SUFFIX_VARIABLE = ".{suffix}";
	
	@SuppressWarnings("unchecked")
	@Override
	public void proccess(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException
	{
		request.setCharacterEncoding("utf-8");

		String queryStringutf8 = request.getParameter("path");
		String img = request.getParameter("img");
		// With img=true the decoded path is used whole as the target file under the resource
		// directory, with no name splitting and no @tmp/ handling.
		boolean isImg = "true".equals(img);
		if (queryStringutf8 == null)
		{
			throw new ERPException(ERPExceptionType.ERROR, "上传失败：缺少路劲信息");
		}
		String querypath = URLDecoder.decode(queryStringutf8, "UTF-8");
		String fileName = null;
		File storageDir;
		File baseDir;
		if (!isImg)
		{
			int lastDotIndex;
			if (querypath.startsWith("@tmp/"))
			{
				// 避免路径中包含.
				lastDotIndex = querypath.substring(5).lastIndexOf(".");
			}
			else
			{
				lastDotIndex = querypath.lastIndexOf(".");
			}

			int lastPathSeparatorIndex = querypath.lastIndexOf("/");

			// 文件适用用泛用的扩展名，让系统自动识别
			if (querypath.endsWith("."))
			{
				if (lastPathSeparatorIndex != -1)
				{
					String temp = querypath;
					querypath = querypath.substring(0, lastPathSeparatorIndex + 1);
					fileName = temp.substring(lastPathSeparatorIndex + 1, temp.length() - 1);
				}
				else
				{
					fileName = querypath.substring(0, querypath.length() - 1);
					querypath = "";
				}
			}
			else if (lastDotIndex != -1)
			{
				if (lastPathSeparatorIndex != -1)
				{
					String temp = querypath;
					querypath = querypath.substring(0, lastPathSeparatorIndex + 1);
					fileName = temp.substring(lastPathSeparatorIndex + 1, temp.length());
				}
				else
				{
					fileName = querypath;
					querypath = "";
				}
			}
				
			if (querypath.startsWith("@tmp/"))
			{
				storageDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir(), querypath.substring(5));
				baseDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir(), ".");
			}
			else
			{
				storageDir = new File(FrameworkEnvironment.getResourceDir(), querypath);
				baseDir = new File(FrameworkEnvironment.getResourceDir(), ".");
			}
		}
		else
		{
			storageDir = new File(FrameworkEnvironment.getResourceDir(), querypath);// 不可能是临时路径。
			baseDir = new File(FrameworkEnvironment.getResourceDir(), ".");
		}
		
		response.setContentType("text/html;charset=UTF-8");

		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Parts up to 4 KB stay in memory; larger ones are buffered to temporary files by
		// DiskFileItemFactory.
		factory.setSizeThreshold(4 * 1024);
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setSizeMax(maxPostSize);

		try
		{
			int fileCount = 0;
			for (FileItem fileItem : (List<FileItem>) upload.parseRequest(request))
			{
				if (!fileItem.isFormField())
				{
					try
					{
						// Only the first file part can use the name from the path; that part takes
						// its own uploaded name when the path gave none, and so does every later
						// part.
						if(fileCount > 0 || fileName == null)
							fileName = fileItem.getName();
						
						if(fileName != null
								&& fileName.endsWith(SUFFIX_VARIABLE) && fileName.length() > SUFFIX_VARIABLE.length()) //全名为.{suffix}时忽略
						{
							String name = fileItem.getName();
							if(name.lastIndexOf(".") != -1)
							{
								String actualSuffix = name.substring(name.lastIndexOf(".") + 1);
								
								fileName = fileName.substring(0, fileName.length() - SUFFIX_VARIABLE.length()) + "." + actualSuffix; 
							}
							else
							{
								fileName = fileName.substring(0, fileName.length() - SUFFIX_VARIABLE.length());
							}
						}
						
						File storageFile = isImg ? storageDir : new File(storageDir, fileName);
						if (!isInsideDir(baseDir, storageFile))
							throw new ERPException(ERPExceptionType.WARN, "上传失败：文件路径超出允许的目录范围");
						File storeageParentDir = storageFile.getParentFile();

						if (storeageParentDir.exists())
						{
							if (storeageParentDir.isFile())
								throw new ERPException(ERPExceptionType.WARN, "无法创建父目录，因为已存在与父目录同名的文件：" + storeageParentDir.getAbsolutePath());
						}
						else
						{
							if (!storeageParentDir.mkdirs())
								throw new ERPException(ERPExceptionType.WARN, "创建父目录失败：" + storeageParentDir.getAbsolutePath());
						}

						if (fileName.indexOf(".") == -1) // 没有扩展名时直接写入文件内容
						{
							try(FileOutputStream outStream = new FileOutputStream(storageFile))
							{
								outStream.write(fileItem.get());
							}
						}
						else
						{
							fileItem.write(storageFile);
						}
					}
					catch (Exception e)
					{
						if(e instanceof ERPException)
							throw (ERPException)e;
            
						throw new ERPException("上传文件失败", e);
					}
					fileCount++;
				}
			}
		}
		catch (Throwable e)
		{
			// Any failure, including the ERPExceptions raised per file, leaves as a new
			// ERPException wrapping it.
			throw new ERPException(e);
		}

	}

	private static boolean isInsideDir(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator keeps a sibling such as /res2 from passing as inside /res, and
		// canonical paths resolve . and .., so docs/../../x is caught.
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

}
