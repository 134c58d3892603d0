/*
 * Opens one non-blocking channel and registers it for connect on a static selector. It then gives
 * both to a reader thread and a writer thread. server returns right after starting them, so main
 * ends while the two threads carry on the exchange. host and port are public statics that main
 * sets before calling server.
 */
package nio.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class NioSocketManage {

	private static Selector selector ;
	
	public static String host ;
	public static int port ;
	
	public static void main(String[] args) {
		
		host = System.getProperty("host", "10.232.130.8");
		port = 9999;
		server() ;
		
	}
	
	public static void server(){
		try {
			if(selector == null){
				selector = Selector.open();
			}
			SocketChannel socketChannel = null ;
			try {
				socketChannel = SocketChannel.open() ;
				// 设置为非阻塞
				socketChannel.configureBlocking(false);
				socketChannel.connect(new InetSocketAddress(host, port));
				// 注册connect，以后connect准备好之后，就可以读和写了。
				socketChannel.register(selector, SelectionKey.OP_CONNECT);
			} catch (IOException e) {
				e.printStackTrace();
				// When opening or connecting fails, no threads are started.
				return;
			}
			
			
			// Both threads select on the same selector and take turns on it. Only the reader
			// handles OP_CONNECT and the first write.
			NioSocketReadClient nioSocketReadClient = new NioSocketReadClient(selector,socketChannel,host,port);
			NioSocketWriteClient nioSocketWriteClient = new NioSocketWriteClient(selector,socketChannel,host,port);
			
			nioSocketReadClient.start();
			nioSocketWriteClient.start();
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
