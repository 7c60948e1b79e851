/*
 * Two-value tag for the kind of calling client; it carries no behaviour itself.
 */
package dravedor.erp.framework.core;

/**
 * 调用服务的客户端种类：H5（经HTTP/JSON调用）和Flex（经AMF消息通道调用）。
 */
public enum ClientType {
	H5,
	Flex,
}
