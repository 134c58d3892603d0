/*
 * Reader half of a two-thread client. While holding the selector's monitor, it selects for up to
 * one second. A connect key sends the first message and switches the channel to reading. A
 * readable key decodes and prints the reply, then switches interest to write so the writer thread
 * sends the next message. After each round it notifies and waits, giving the writer the monitor.
 */
package nio.client;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;

public class NioSocketReadClient extends Thread{

	private Selector selector ;
	/**
	 * Reused for every read and cleared after each successful one.
	 */
	private ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
	private String host ;
	private int port ;
	private String key ;
	private Charset charset ;
	private CharsetDecoder decoder ;
	private static String DEFAULT_CHARSET = "GB2312";
	private SocketChannel socketChannel = null;
	
	public NioSocketReadClient(Selector selector ,SocketChannel socketChannel ,String host ,int port){
		this.host = host ;
		this.port = port ;
		this.charset = Charset.forName(DEFAULT_CHARSET);
		this.decoder = charset.newDecoder();
		this.selector = selector ;
		this.socketChannel = socketChannel ;
	}
	
	public void server() throws Exception{
		
		this.run();
	}
	
	public void run(){
		try {
			int index = 0 ;
			while(true){
				// The writer also selects inside a block on this same monitor, so only one thread
				// selects at a time.
				synchronized (selector) {
				
					// The timeout bounds how long a round holds the monitor when nothing is ready.
					int nkeys = selector.select(1000);
					// 返回那些可以进行I/O操作的Channel对应的selectionKey
					Iterator iterator = selector.selectedKeys().iterator();
					System.out.println("read:" + index + ", nkeys=" + nkeys);
					while(iterator.hasNext()){
					
						SelectionKey key = (SelectionKey) iterator.next();
						// 处理前需要手动进行remove。如果不remove，那么下次就还可以读到这个key。
						iterator.remove();
						if(key.isConnectable()){
							System.out.println("isConnectable");
							SocketChannel socketChannel = (SocketChannel) key.channel();
							if(socketChannel.isConnectionPending())
								socketChannel.finishConnect();
							// With index 0 this sends "test0" and counts that write.
							socketChannel.write(ByteBuffer.wrap(("test" + index).getBytes()));
							index ++ ;
							socketChannel.register(selector, SelectionKey.OP_READ);
						}
					
						if(key.isReadable()){
							System.out.println("isReadable");
							 SocketChannel socketChannel = (SocketChannel) key.channel();
							 int count = 0;
							 try {
								count = socketChannel.read(byteBuffer);
							} catch (Exception e) {
								e.printStackTrace();
							}
							 if (count > 0) {
								byteBuffer.flip();
								// 保证每次读入的时候都是从byteBuffer的第一位置开始。
								CharBuffer charBuffer = this.decoder.decode(byteBuffer);
								System.out.println(charBuffer);
								index ++ ;
								// Index counts the first write and each reply. Once it exceeds 101, closes the
								// channel given to the constructor and ends the thread.
								if(index > 101){
									this.socketChannel.close();
									return;
								}
								// The writer thread handles this OP_WRITE key in its own round.
								socketChannel.register(selector, SelectionKey.OP_WRITE);
							}else{
								// Zero, end of stream or a caught read failure closes the channel and
								// ends the thread.
								socketChannel.close();
								return;
							}
							 byteBuffer.clear();
						
						}else if(key.isWritable()){
							System.out.println("no !!!!isWritable");
						}
					}
					// Hands the selector to the other thread and waits for its round.
					selector.notifyAll();
					// wait releases the monitor so the writer can enter; the one-second timeout
					// resumes this thread even without a notify.
					selector.wait(1000);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args){
	}
}
