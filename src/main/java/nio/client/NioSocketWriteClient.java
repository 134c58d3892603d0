package nio.client;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;

/**
 * Handles write readiness on the shared selector. It sends "test" plus index and switches the
 * channel back to reading. It stops once the channel is closed.
 */
public class NioSocketWriteClient extends Thread{

	private Selector selector ;
	private ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
	private String host ;
	private int port ;
	private String key ;
	private Charset charset ;
	private CharsetDecoder decoder ;
	private static String DEFAULT_CHARSET = "GB2312";
	private SocketChannel socketChannel = null;
	
	public NioSocketWriteClient(Selector selector ,SocketChannel socketChannel ,String host ,int port){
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
			while(this.socketChannel.isOpen()){
				synchronized (selector) {
				
					// Wakes at least once a second even when nothing is ready.
					int nkeys = selector.select(1000);
					Iterator iterator = selector.selectedKeys().iterator();
					System.out.println("write:" + index + ", nkeys=" + nkeys);
					while(iterator.hasNext()){
					
						SelectionKey key = (SelectionKey) iterator.next();
					
						if(key.isWritable()){
							// Only handled keys are removed; the others stay for the reader.
							iterator.remove();
							System.out.println("isWritable");
							SocketChannel socketChannel = (SocketChannel) key.channel();
							// Completes a connect that is still pending before writing.
							if (socketChannel.isConnectionPending())
								socketChannel.finishConnect();
							socketChannel.write(ByteBuffer.wrap(("test" + index).getBytes()));
							index ++ ;
							// Interest goes back to read only, so the reader thread sees the next
							// reply.
							socketChannel.register(selector, SelectionKey.OP_READ);
						}
					}
					// Hands the selector to the other thread and waits for its round.
					selector.notifyAll();
					selector.wait(1000);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
