/*
 * Keeps each user's form settings as files under the resource directory: getDir builds the folder,
 * read returns a file's text or null, and the four lookups build on these two. The default file
 * holds only a setting's name, which loadUserSetDefault then resolves to <name>.xml in the same
 * folder.
 */
package dravedor.erp.gotmodel.userset.form;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 用户的Form设置存放在资源目录下的文件中：userset/&lt;userId&gt;/&lt;type&gt;/&lt;formId&gt;/&lt;dsId&gt;/&lt;设置名称&gt;.xml，
 * 缺省设置的名称记在同目录的default文件中。各设置的名称以"userId 设置名称"列出。
 */
public class UserSetFormDAOImpl implements UserSetFormDAO {

	private static final String DEFAULT_FILE = "default";

	/**
	 * A null or empty dsId maps to the folder "form"; for example user u1, type Design, form F and
	 * dsId "" give userset/u1/Design/F/form.
	 */
	private File getDir(String type, String formId, String dsId, String userId) {
		return new File(FrameworkEnvironment.getResourceDir(), String.format("userset/%s/%s/%s/%s", userId, type, formId,
				dsId == null || dsId.isEmpty() ? "form" : dsId));
	}

	/**
	 * A missing path or a directory yields null instead of an error; only a failed read of an
	 * existing file becomes an ERPException.
	 */
	private static String read(File file) {
		try {
			return file.isFile() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			throw new ERPException(e);
		}
	}

	@Override
	public String getDefaultUserSet(String type, String formId, String dsId, String menuItemId, String userId) {
		return read(new File(getDir(type, formId, dsId, userId), DEFAULT_FILE));
	}

	@Override
	public String loadUserSetDefault(String type, String formId, String dsId, String menuItemId, String userId) {
		String name = getDefaultUserSet(type, formId, dsId, menuItemId, userId);
		// A null name means there is no default file, so null is returned without a second read.
		return name == null ? null : loadUserSet(type, formId, dsId, menuItemId, userId, name);
	}

	@Override
	public List<String> getUserSet(String type, String formId, String dsId, String menuItemId, String userId) {
		List<String> names = new ArrayList<String>();
		// A missing folder makes listFiles return null, which leaves the list empty; the .xml
		// filter keeps the default file out of the names.
		File[] files = getDir(type, formId, dsId, userId).listFiles((dir, name) -> name.endsWith(".xml"));
		if (files != null) {
			for (File file : files) {
				names.add(userId + " " + FilenameUtils.getBaseName(file.getName()));
			}
		}
		return names;
	}

	@Override
	public String loadUserSet(String type, String formId, String dsId, String menuItemId, String userId, String name) {
		return read(new File(getDir(type, formId, dsId, userId), name + ".xml"));
	}
}
