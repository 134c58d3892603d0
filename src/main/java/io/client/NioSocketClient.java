/*
 * Connects one non-blocking socket channel to host and port, and exchanges short text messages
 * with the server through a selector loop. Once connected it sends "test" plus a counter. After
 * that it alternates between waiting for a reply, which it decodes and prints, and writing the
 * next message. The loop ends after the round in which the counter reaches 100, or returns early
 * when a read gives no data. main runs the exchange on the calling thread and prints the elapsed
 * milliseconds.
 */
package io.client;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.Set;

public class NioSocketClient extends Thread{

	/**
	 * Static, so it is opened by the first run and reused by any later instance in the same JVM.
	 */
	private static Selector selector ;
	/**
	 * One 1024-byte buffer per instance, reused for every read and cleared after each successful
	 * read.
	 */
	private ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
	private String host ;
	private int port ;
	private String key ;
	private Charset charset ;
	private CharsetDecoder decoder ;
	private static String DEFAULT_CHARSET = "GB2312";
	
	public NioSocketClient(String host ,int port){
		this.host = host ;
		this.port = port ;
		this.charset = Charset.forName(DEFAULT_CHARSET);
		this.decoder = charset.newDecoder();
	}
	
	public void server() throws Exception{
		
		// Calls run directly, so the exchange blocks the caller instead of starting a new thread.
		this.run();
	}
	
	public void run(){
		try {
			if(selector == null){
				selector = Selector.open();
			}
			SocketChannel socketChannel = SocketChannel.open() ;
			socketChannel.configureBlocking(false);
			socketChannel.connect(new InetSocketAddress( host , port));
			// Interest starts as OP_CONNECT only; each handler below re-registers the channel to
			// swap interest between read and write.
			socketChannel.register(selector, SelectionKey.OP_CONNECT);
			int index = 0 ;
			while(true){
				
				int nkeys = selector.select();
				Set readyKeys = selector.selectedKeys();
				Iterator i = readyKeys.iterator();
				System.out.println(index + ", nkeys=" + nkeys);
				while(i.hasNext()){
					
					SelectionKey sk = (SelectionKey) i.next();
					// The selector never clears its selected set itself, so a key left in it would
					// be reported again on the next select.
					i.remove();
					if(sk.isConnectable()){
						System.out.println("isConnectable");
						SocketChannel sc = (SocketChannel) sk.channel();
						if(sc.isConnectionPending())
							sc.finishConnect();
						// The first message is "test0"; getBytes uses the platform default
						// charset, not the decoder's.
						sc.write(ByteBuffer.wrap(("test" + index).getBytes()));
						index ++ ;
						sc.register(selector, SelectionKey.OP_READ);
					}
					
					if(sk.isReadable()){
						System.out.println("isReadable");
						 SocketChannel sc = (SocketChannel) sk.channel();
						 int count = 0;
						 try {
							count = sc.read(byteBuffer);
						} catch (Exception e) {
							e.printStackTrace();
						}
						 if (count > 0) {
							byteBuffer.flip();
							CharBuffer charBuffer = this.decoder.decode(byteBuffer);
							// Registering again on the same selector replaces the interest set, so
							// the next select reports the channel as writable and the next message
							// goes out.
							sc.register(selector, SelectionKey.OP_WRITE);
							System.out.println(charBuffer);
						}else{
							// A read of zero or less closes the channel and ends the run. This
							// includes end of stream (-1) and a caught read failure.
							sc.close();
							return;
						}
						 byteBuffer.clear();
						
					}else if(sk.isWritable()){
						SocketChannel sc = (SocketChannel) sk.channel();
						if (sc.isConnectionPending())
							sc.finishConnect();
						sc.write(ByteBuffer.wrap(("test" + index).getBytes()));
						index ++ ;
						sc.register(selector, SelectionKey.OP_READ);
					}
				}
				
				// index grows once per write, so the loop stops after 100 messages: the connect
				// write plus 99 writable rounds.
				if(index >= 100){
					break;
				}
			}
			
			// Reached only through the break above; the early return closes the channel itself.
			socketChannel.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args){
		
		NioSocketClient nioSocketClient = new NioSocketClient(System.getProperty("host", "10.232.130.8"), 9999);
		long start = System.currentTimeMillis();
		
		try {
			nioSocketClient.server();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		long end = System.currentTimeMillis();
		System.out.println("time = " + (end - start));
	}
}
