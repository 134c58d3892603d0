/*
 * Runs a single-threaded non-blocking echo server: the constructor opens a selector and binds a
 * listening channel on the static port, and call loops on that selector, passing each ready key to
 * handle. A client goes accept, read, write, then read again, with handle moving the channel
 * between OP_READ and OP_WRITE and carrying the decoded text to the write as the key's attachment.
 * One buffer and one decoder serve all clients, which works because each read empties the buffer
 * before the next key is handled.
 */
package nio.server;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;

public class SocketOldServer {
	private static String DEFAULT_CHARSET = "GB2312";
	public static long TIME_OUT = 10000;
	private static int port = 9999;
	private static boolean stop = false;
	
	 /**
	  * Shared by every client; it holds data only within a single readable event, since handle
	  * clears it at the end of each read.
	  */
	 private ByteBuffer buffer = null;  //用于读取信息的缓冲区 
	 private Charset charset;  
	 private CharsetDecoder decoder;   //用于编码解码的组件 
	 private Selector selector;  
	
	
    ServerSocketChannel serverSocketChannel = null;
    public SocketOldServer() throws Exception{
    	buffer=ByteBuffer.allocate(1024); 
		charset=Charset.forName(DEFAULT_CHARSET); 
		decoder = charset.newDecoder(); 
		selector = Selector.open(  );  
      	
        //open the server socket channel  
		serverSocketChannel = ServerSocketChannel.open();  
       
        //configure as non-blocking 
        serverSocketChannel.configureBlocking(false);  
        
        //bind the server socket to the specified address and port  
        serverSocketChannel.socket().bind(new InetSocketAddress(port));  
       
        //register the current channel with the given selector 
        serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT );      
    }
    
    
    public void call() throws Exception {
    	System.out.println("startTo listen in " + port + "....");
    	int nkeys = 0;
    	while (!stop) {
            // Blocks up to TIME_OUT milliseconds; a return of 0 just logs and selects again, so
            // the loop ends only if select or handle throws, as nothing here sets stop.
            nkeys = selector.select(TIME_OUT);
            System.out.println("nkeys:" + nkeys);
            if(nkeys > 0) {
            	 Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();   
            	 while (keyIterator.hasNext()) {   
                     SelectionKey key = keyIterator.next();   
                     if(key.isValid()) {  
                    	 handle(key);
                     }
                     // The selector never removes handled keys from its selected set, so without
                     // this the same key would be handled again after the next select.
                     keyIterator.remove();   
                 } 

            }
            System.out.println("loop...");
    	}
    }
    
    private void handle(SelectionKey key) throws Exception {
    	if(key.isAcceptable()){  
    		System.out.println("key.isAcceptable())");
            // Accept the new connection  
            ServerSocketChannel channel = (ServerSocketChannel) key.channel();  
            SocketChannel sc = channel.accept();  
            sc.configureBlocking(false);  
            sc.register(selector, SelectionKey.OP_READ);  
        } else if(key.isReadable()) {  
            // Read the data  
            SocketChannel channel = (SocketChannel)key.channel();  
            int count = 0;
            try {
            	// A failed read leaves count at 0, so it closes the channel below just like end of
            	// stream (-1).
            	count =channel.read(buffer);
            }catch(Exception e) {
            	e.printStackTrace();
            }
            if(count > 0) {
            	// Turns the buffer from filling to draining: after reading 5 bytes, position 5
            	// becomes limit 5 with position 0, so decode sees exactly those 5 bytes.
            	buffer.flip();  
            	try {
            		CharBuffer charBuffer = decoder.decode(buffer);  
            		//register the current channel with the given selector 
            		SelectionKey wKey = channel.register(selector, SelectionKey.OP_WRITE);
            		wKey.attach(charBuffer.toString());
            		System.out.println("read:" + charBuffer.toString());
            	} catch(Exception e) {
            		e.printStackTrace();
            		channel.close();
            	}
            } else {
            	System.out.println("read: count <= 0  close");
            	channel.close();
            }
            buffer.clear();  
          }else if(key.isWritable()) {
        	  key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
        	  SocketChannel channel = (SocketChannel)key.channel();
        	  // Encodes with the platform default charset, not the charset used to decode the
        	  // request.
        	  ByteBuffer block = ByteBuffer.wrap(((String)key.attachment()).getBytes());
        	  int size = 0;
        	  try {
        		  size = channel.write(block);
        	  } catch(Exception e) {
        		  e.printStackTrace();
        		  channel.close();
        		  return;
        	  }
        	  System.out.println("write:" + block + " size=" + size);
        	  // Nothing written: the same reply is tried again when the channel is writable.
        	  if(size == 0) {
        		  System.out.println("isWritable size = 0");
        		  key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
        		  return;
        	  }
        	  // Any nonzero write count ends the reply and sets the key back to OP_READ only.
        	  channel.register(selector, SelectionKey.OP_READ);
          } else 
          {
        	  System.out.println("SelectionKey vaild");
          }
    }
    
	public static void main(String arg[]) throws Exception {
		SocketOldServer server = new SocketOldServer();
		server.call();
	}
    
}
