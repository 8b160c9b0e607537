package com.norvaza.rpc.thrift.main;

import com.norvaza.rpc.thrift.idl.RpcService;
import com.norvaza.rpc.thrift.server.RpcServiceImpl;

import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.THsHaServer;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Application {

	private static ApplicationContext app;
	private static Logger logger = LoggerFactory.getLogger(Application.class);

	public static Object getBean(String name) {
		return app.getBean(name);
	}

	public static void main(String[] args) {
		app = new ClassPathXmlApplicationContext("spring/*.xml");
		start();
	}

	@SuppressWarnings("unchecked")
	private static void start() {
		TNonblockingServerSocket socket = null;
		try {
			// If the port cannot be bound, the error is logged and main returns without serving.
			socket = new TNonblockingServerSocket(9991);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			return;
		}
		TCompactProtocol.Factory protFactory = new TCompactProtocol.Factory();
		RpcService.Processor<RpcService.Iface> processor = new RpcService.Processor<RpcService.Iface>(
				new RpcServiceImpl());
		THsHaServer.Args arg = new THsHaServer.Args(socket);
		// The Thrift server runs between 100 and 200 worker threads. Each RpcServiceImpl call then
		// hands its work to that class's own 512-thread pool.
		arg.minWorkerThreads(100);
		arg.maxWorkerThreads(200);
		arg.processor(processor);
		arg.protocolFactory(protFactory);
		// Incoming frames are read only up to 2,000,000 bytes.
		arg.maxReadBufferBytes = 2000000;
		TServer server = new THsHaServer(arg);

		logger.info("Starting...");
		// This blocks the main thread for as long as the server runs.
		server.serve();
	}
}
