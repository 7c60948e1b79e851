package dravedor.erp.framework.spring;

/**
 * Web请求授权策略
 * Authenticated：要求UserSession非空，调用方已经完成基于帐号的身份验证，且帐套信息未过期
 * Anonymous：匿名访问，参数：_dataarea 指向账套名称
 * None：不校验权限
 */
public enum AuthorizePolicy {
	Authenticated, Anonymous, None
}
