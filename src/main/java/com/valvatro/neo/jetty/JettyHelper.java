/*
 * Starts one embedded Jetty server with DefaultHandler on PORT, bound to the loopback address so
 * only this device can reach it.
 */
package com.valvatro.neo.jetty;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.mortbay.ijetty.handler.DefaultHandler;

/**
 * Runs the server on this device that streams locked videos decrypted.
 */
public class JettyHelper {

	public static final int PORT = 15802;

	/**
	 * volatile, because the start thread writes it.
	 */
	public static volatile boolean isRunning = false;

	private static Server server;

	/**
	 * server is set before its start thread runs, so any later call returns at once.
	 */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		server.setHandler(new DefaultHandler());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					server.start();
					isRunning = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
