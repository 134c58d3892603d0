package nio.server;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class SocketJobsTest {

	private static final int SERVER_PORT = 9998;

	@BeforeClass
	public static void startServers() throws Exception {
		start(() -> SocketServer.main(new String[] { "-port", "" + SERVER_PORT, "-timeout", "1000" }));
	}

	private interface Main {
		void run() throws Exception;
	}

	private static void start(Main main) {
		Thread thread = new Thread(() -> {
			try {
				main.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private static String exchange(int port, String line) throws Exception {
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				new PrintWriter(socket.getOutputStream(), true).println(line);
				return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
			} catch (java.net.ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@Test(timeout = 20000)
	public void serverAnswersDecryptedTextOrZero() throws Exception {
		assertEquals("hello", exchange(SERVER_PORT, "aGVsbG8="));
		assertEquals("0", exchange(SERVER_PORT, "test0"));
	}
}
