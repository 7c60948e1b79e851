/*
 * Serializable argument type for fadeInfo; it declares no fields itself.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * fadeInfo命令的参数
 */
public class FadeInfoArg implements Serializable {
	private static final long serialVersionUID = 1L;
}
