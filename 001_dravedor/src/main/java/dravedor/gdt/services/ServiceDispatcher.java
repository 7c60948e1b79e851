/*
 * Netty inbound handler placed between the frame decoder and the length prepender of each
 * plugin-server connection; it keeps a name-keyed service table and, on any pipeline error, logs
 * it and closes the channel.
 */
package dravedor.gdt.services;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ServiceDispatcher extends ChannelInboundHandlerAdapter {
	private static Logger log = Logger.getLogger(ServiceDispatcher.class);
	private Map<String, Service> services;

	public ServiceDispatcher() {
		services = new HashMap<String, Service>();
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		// Logs the error and closes the connection.
		log.error("ServiceDispatcher处理异常", cause);
		ctx.close();
	}
}
