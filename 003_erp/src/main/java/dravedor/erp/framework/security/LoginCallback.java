/*
 * The type parameter T lets each caller choose its own result type for both outcomes.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.exception.LoginFailException;

/**
 * 登录回调：登录成功或失败后，由它给出返回给调用方的数据。
 */
public interface LoginCallback<T> {

	T onLoginSuccess();

	T onLoginFail(LoginFailException e);
}
