/*
 * Declares a runtime annotation for types or methods that selects the access policy applied to web
 * and WebSocket requests, Authenticated by default, plus an optional anonymous user id.
 */
package dravedor.erp.framework.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Authorize {
	/**
	 * Web请求授权策略
	 * Authenticated：默认，要求UserSession非空，调用方已经完成基于帐号的身份验证，且帐套信息未过期
	 * Anonymous：匿名访问，参数：_dataarea 指向账套名称
	 * None：不校验权限
	 */
	AuthorizePolicy policy() default AuthorizePolicy.Authenticated;

	/**
	 * 匿名登录时的用户id
	 */
	String userId() default "";
}
