/*
 * Holds one open Thrift client connection: a framed socket transport carrying the compact
 * protocol. The constructor opens the transport, so an instance that was built is already
 * connected. close sets the transport to null, so isOpen then reports false and a second close
 * does nothing.
 */
package com.norvaza.rpc.thrift.client;

import com.norvaza.rpc.thrift.idl.RpcService;

import java.io.Closeable;

import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public class ThriftConnection implements Closeable {

	private TTransport transport;

	private RpcService.Client client;

	public ThriftConnection(String host, int port, int timeout) throws Exception {
		// Framing and the compact protocol must match the non-blocking server set up in
		// Application.
		transport = new TFramedTransport(new TSocket(host, port, timeout));
		TProtocol protocol = new TCompactProtocol(transport);
		client = new RpcService.Client(protocol);
		transport.open();
	}

	public boolean isOpen() {
		return transport == null ? false : transport.isOpen();
	}

	public RpcService.Client getClient() {
		return client;
	}

	@Override
	public void close() {
		if (transport != null) {
			transport.close();
		}
		transport = null;
	}

}
