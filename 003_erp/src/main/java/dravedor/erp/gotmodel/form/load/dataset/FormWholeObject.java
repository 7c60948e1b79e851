/*
 * Dataset counterpart of the form loader. The dataset definition is built for the user on each
 * call, and the prefetch result always comes from the shared form 40000039, whose definition is
 * cached globally. Each part stays null when its md5 equals the one the client sent.
 */
package dravedor.erp.gotmodel.form.load.dataset;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.gotmodel.form.load.FormPrefetchCommandResult;

import java.io.Serializable;
import java.util.concurrent.CompletableFuture;

/**
 * 打开数据集时下发的内容：数据集的Form定义及预先执行的命令结果；与客户端的md5相同时不下发(为null)
 */
public class FormWholeObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public FormObjectStandard formObjectStandard;
	public FormPrefetchCommandResult formPrefetchCommandResult;

	public FormWholeObject(String dataSetName, String userId, String md5Standard, String md5PrefetchCommandResult) {
		// Built on every call with the userId and never cached here.
		FormObjectStandard standard = new FormObjectStandard(dataSetName, userId);
		if (!standard.md5.equals(md5Standard)) {
			this.formObjectStandard = standard;
		}

		// 数据集共用的Form(40000039)的方法
		String formId = "40000039";
		// Fully qualified because this package has its own FormObjectStandard with the same simple
		// name.
		dravedor.erp.gotmodel.form.load.FormObjectStandard formStandard = (dravedor.erp.gotmodel.form.load.FormObjectStandard) CacheHelper
				.getGlobalCache(dravedor.erp.gotmodel.form.load.FormObjectStandard.class, formId);
		if (formStandard == null) {
			formStandard = new dravedor.erp.gotmodel.form.load.FormObjectStandard(formId);
			CacheHelper.putGlobalCache(dravedor.erp.gotmodel.form.load.FormObjectStandard.class, formId,
					CompletableFuture.completedFuture(formStandard));
		}
		FormPrefetchCommandResult prefetch = new FormPrefetchCommandResult(formId, formStandard);
		// Every dataset compares against the prefetch result of the same shared form, so they all
		// share one prefetch md5.
		if (!prefetch.md5.equals(md5PrefetchCommandResult)) {
			this.formPrefetchCommandResult = prefetch;
		}
	}
}
