/*
 * Runs a Netty TCP server on the loopback address that frames each message with a 4-byte length
 * prefix and hands the frames to a ServiceDispatcher in each connection's pipeline. start builds
 * and binds the server once, and stop shuts the event loop down and clears it so start can run
 * again.
 */
package dravedor.gdt.services;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import org.apache.log4j.Logger;

public class PluginServer {
	private static Logger log = Logger.getLogger(PluginServer.class);
	private String host = "127.0.0.1";
	private int port;
	private EventLoopGroup eventLoopGroup;
	private ServiceDispatcher serviceDispatcher;

	public PluginServer(int port) {
		serviceDispatcher = new ServiceDispatcher();
		this.port = port;
	}

	public void start() {
		if (eventLoopGroup != null) {
			log.warn("Plugin Server已启动，不允许重复启动");
			return;
		}
		// One event loop group serves both accepting and the accepted connections.
		eventLoopGroup = new NioEventLoopGroup();

		try {
			ServerBootstrap serverBootstrap = new ServerBootstrap();

			serverBootstrap
					.group(eventLoopGroup)
					.channel(NioServerSocketChannel.class)
					.option(ChannelOption.SO_BACKLOG,
							Math.min(Runtime.getRuntime().availableProcessors(),
									8))
					.childHandler(new ChannelInitializer<SocketChannel>() {

						@Override
						protected void initChannel(SocketChannel socketChannel)
								throws Exception {
							ChannelPipeline pipeline = socketChannel
									.pipeline();

							// Frames are split on a 4-byte length at offset 0, and the header is
							// not stripped, so later handlers receive it together with the
							// payload.
							pipeline.addLast(new LengthFieldBasedFrameDecoder(
									Integer.MAX_VALUE, 0, 4));

							// Each connection's pipeline gets its own dispatcher instance.
							pipeline.addLast(new ServiceDispatcher());

							// Outbound messages get their byte length written in front as 4 bytes,
							// so a 10-byte reply goes out as 14 bytes.
							pipeline.addLast(new LengthFieldPrepender(4));
						}

					});

			// Blocks until the bind completes; a failure here shuts the group down through stop
			// and is rethrown unchecked.
			serverBootstrap.bind(host, port).sync();

		} catch (Exception e) {
			stop();
			throw new RuntimeException("Plugin Server启动错误", e);
		}
	}

	public void stop() {
		if (eventLoopGroup != null && !eventLoopGroup.isShutdown()) {
			try {
				eventLoopGroup.shutdownGracefully().sync();
			} catch (Throwable e) {
				log.warn("Plugin Server关闭错误", e);
			}
		}
		eventLoopGroup = null;
	}
}
