/*
 * Serves a request/reply exchange from one selector loop, giving every accepted client its own
 * HandleClient with a private 1024-byte buffer, kept in clientMap keyed by channel. call selects
 * and hands keys to handle, which accepts new channels and routes readable or writable keys to
 * that client's HandleClient. A read decodes the bytes and attaches the text to the key; the
 * writable step passes that text through TestCase.unDecrypt, sends the result plus a newline, then
 * puts the channel back to reading. Port and select timeout can be set from the command line
 * before the constructor binds.
 */
package nio.server;

import com.taobao.test.wwuic.util.TestCase;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class SocketServer extends Thread{
	
	private static Logger logger = Logger.getLogger(SocketServer.class);
	
	private static String DEFAULT_CHARSET = "GB2312";
	public static long TIME_OUT = 5000;
	private static int port = 9999;
	private static boolean stop = false;
	
	
	 private Charset charset;  
	 private CharsetDecoder decoder;   //用于编码解码的组件 
	 private Selector selector;  
	
	
     ServerSocketChannel serverSocketChannel = null;
     /**
      * Only channels in this map are served; every close path in HandleClient removes the entry
      * first, so a key whose channel has left the map is skipped by handle.
      */
     HashMap<SocketChannel, HandleClient> clientMap  = new HashMap<SocketChannel, HandleClient>();
     
     public SocketServer() throws Exception{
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
    	logger.info("startTo listen in " + port + "....");
    	int nkeys = 0;
    	while (!stop) {
            nkeys = selector.select(TIME_OUT);
            logger.info("nkeys:" + nkeys + " client :" + clientMap.size());
            if(nkeys > 0) {
            	 Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();   
            	 while (keyIterator.hasNext()) {   
                     SelectionKey key = keyIterator.next();   
                     if(key.isValid()) {  
                    	 handle(key);
                     }
                     keyIterator.remove();   
                 } 

            }
    	}
    }
     
    private void handle(SelectionKey key) throws Exception {
    	if(key.isAcceptable()){  
            // Accept the new connection  
            ServerSocketChannel channel = (ServerSocketChannel) key.channel();  
            SocketChannel sc = channel.accept();  
            sc.configureBlocking(false);  
            sc.register(selector, SelectionKey.OP_READ);  
            clientMap.put(sc, new HandleClient());
            logger.info("isAcceptable client :" + clientMap.size());
    	} 
    	// Not an else-if, but the server key is only ever acceptable and a client key never is, so
    	// at most one branch runs per key.
    	if(key.isReadable() || key.isWritable()) {  
    		SocketChannel socketChannel = (SocketChannel)key.channel();  
    		HandleClient handle = clientMap.get(socketChannel);
    		// Null when the client was already removed and closed; the key is then ignored.
    		if(handle != null) {
    			handle.handle(key);
    		}
        }
    }
    
    private class HandleClient {
    	 private ByteBuffer buffer = ByteBuffer.allocate(1024);  //用于读取信息的缓冲区 
    	 public HandleClient() {
    		 
    	 }
    	 private void handle(SelectionKey key) throws Exception {
    		 if(key.isReadable()) {  
 	            // Read the data  
 	            SocketChannel channel = (SocketChannel)key.channel();  
 	            int count = 0;
 	            try {
 	            	// On failure count stays 0, so the else branch below removes and closes the
 	            	// channel; a read of -1 at end of stream takes the same path.
 	            	count = channel.read(buffer);
 	            } catch(Exception e) {
 	            	e.printStackTrace();
 	            	clientMap.remove(channel);
 	            }
 	            if(count > 0) {
 	            	buffer.flip();  
 	            	try {
 	            		// The decoder is shared by all clients; decode resets it on each call, and
 	            		// all work runs on this one thread, so no decoding state carries from one
 	            		// client to another.
 	            		CharBuffer charBuffer = decoder.decode(buffer);  
 	            		//register the current channel with the given selector 
 	            		SelectionKey wKey = channel.register(selector, SelectionKey.OP_WRITE);
 	            		wKey.attach(charBuffer.toString());
 	            	}catch(Exception e) {
 	            		e.printStackTrace();
 	            		try {
 	            		   clientMap.remove(channel);
 	            		   channel.close();
 	            		}catch(Exception e1) {
 	            			e1.printStackTrace();
 	            		}
 	            	}
 	            } else {
 	            	logger.info("read: count <= 0  close channel");
 	            	clientMap.remove(channel);
 	            	channel.close();
 	            }
 	            buffer.clear();  
 	          }else if(key.isWritable()) {
 	        	  key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
 	        	  SocketChannel channel = (SocketChannel)key.channel();
 	        	  String unEcpt = null;
 	        	  try {
 	        		// Any exception from TestCase.unDecrypt leaves unEcpt null, and the client is
 	        		// then sent the text 0 followed by a newline.
 	        		unEcpt = TestCase.unDecrypt((String)key.attachment()) + "\n";
 	        	  } catch(Exception e) {
 	        		 e.printStackTrace();
 	        		 unEcpt = null;
 	        	  }
 	        	  ByteBuffer block = null;
 	        	  if(unEcpt == null) {
 	        	     block = ByteBuffer.wrap("0\n".getBytes());
 	        	  } else {
 	        		 block = ByteBuffer.wrap(unEcpt.getBytes());
 	        	  }
 	        	  int size = 0;
 	        	  try {
 	        		  size = channel.write(block);
 	        	  } catch(Exception e) {
 	        		  e.printStackTrace();
 	        	  }
 	        	  // Nothing written, or a failed write, closes the client.
 	        	  if(size == 0) {
 	        		  logger.info("isWritable size = 0");
 	        		  key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
 	        		  clientMap.remove(channel);
 	        		  channel.close();
 	        		  return;
 	        	  }
 	        	  // Reuses the channel's existing key, setting its interest back to OP_READ only
 	        	  // for the next request.
 	        	  channel.register(selector, SelectionKey.OP_READ);
 	          } else 
 	          {
 	        	  logger.warn("SelectionKey vaild");
 	          }
    	 }
    }
    
	public static void main(String arg[]) throws Exception {
		String portString = null;
		String timeoutString = null;
		// Options are read in pairs, and i + 1 < arg.length drops a trailing flag with no value;
		// for -port 8080 -timeout 3000, i=0 sets portString, skips to 2, and sets timeoutString.
		// Unknown words are skipped one at a time.
		for(int i = 0; i + 1 < arg.length; i++) {
			if("-port".equals(arg[i])) {
				portString = arg[i + 1];
				i++;
			} else if("-timeout".equals(arg[i])) {
				timeoutString = arg[i + 1];
				i++;
			}
		}
		if(portString != null && !"".equals(portString)) {
			port = Integer.parseInt(portString);
		}
		if(timeoutString != null && !"".equals(timeoutString)) {
			// Integer.parseInt throws on non-numeric text, ending main before the server binds;
			// the int is widened to the long TIME_OUT.
			TIME_OUT = Integer.parseInt(timeoutString);
		}
		logger.info("init port:" + port + ", timeout:" + TIME_OUT);
		SocketServer server = new SocketServer();
		server.call();
	}
    
}
