/*
 * Builds the reply for opening a form by computing three parts and comparing each with the md5 the
 * client sent. The definition comes from the global cache, or is built and cached there. The
 * prefetch result is built from that definition, and the user settings are built for this user and
 * menu item. Each part whose md5 matches stays null.
 */
package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.cache.CacheHelper;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * 打开Form时下发的全部内容：Form定义、预先执行的命令结果及用户设置。
 * 各部分与客户端的md5相同时不下发(为null)，客户端使用其缓存。
 */
public class FormWholeObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public FormObjectStandard formObjectStandard;
	public FormPrefetchCommandResult formPrefetchCommandResult;
	public FormObjectUserSet formObjectUserSet;

	/**
	 * mapMd5Authority(用户组 => md5)对应的权限对象在本版本中没有，不下发
	 */
	public FormWholeObject(String menuItemId, String formId, String userId, String md5Standard,
			String md5PrefetchCommandResult, String md5UserSet, Map<String, String> mapMd5Authority) {
		// Form定义按formId缓存，重新初始化Form时(GOTManager.reInitializeForm)清除
		FormObjectStandard standard = (FormObjectStandard) CacheHelper.getGlobalCache(FormObjectStandard.class, formId);
		if (standard == null) {
			standard = new FormObjectStandard(formId);
			CacheHelper.putGlobalCache(FormObjectStandard.class, formId, CompletableFuture.completedFuture(standard));
		}
		// A null md5 from the client never matches, so a client without a cache always receives
		// the part.
		if (!standard.md5.equals(md5Standard)) {
			this.formObjectStandard = standard;
		}

		// Rebuilt on every call, unlike the definition; only its md5 decides whether it is sent.
		FormPrefetchCommandResult prefetch = new FormPrefetchCommandResult(formId, standard);
		if (!prefetch.md5.equals(md5PrefetchCommandResult)) {
			this.formPrefetchCommandResult = prefetch;
		}

		// Keyed by form, menu item and user, so the same form can carry different settings under
		// different menu items.
		FormObjectUserSet userSet = new FormObjectUserSet(formId, menuItemId, userId);
		if (!userSet.md5.equals(md5UserSet)) {
			this.formObjectUserSet = userSet;
		}
	}
}
