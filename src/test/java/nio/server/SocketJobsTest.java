package nio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;

import io.client.NioSocketClient;
import io.client.Socket2Client;
import io.client.SocketMClient;

import org.junit.BeforeClass;
import org.junit.Test;

public class SocketJobsTest {

	private static final int SERVER_PORT = 9998;
	private static final int OLD_SERVER_PORT = 9999;

	@BeforeClass
	public static void startServers() throws Exception {
		start(() -> SocketServer.main(new String[] { "-port", "" + SERVER_PORT, "-timeout", "1000" }));
		start(() -> SocketOldServer.main(new String[0]));
		exchange(OLD_SERVER_PORT, "ready");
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

	private static String output(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test(timeout = 20000)
	public void serverAnswersDecryptedTextOrZero() throws Exception {
		assertEquals("hello", exchange(SERVER_PORT, "aGVsbG8="));
		assertEquals("0", exchange(SERVER_PORT, "test0"));
	}

	@Test(timeout = 20000)
	public void loadClientGetsEveryEchoBack() throws Exception {
		String printed = output(() -> SocketMClient.main(new String[] { "-host", "127.0.0.1", "-thread", "2", "-count", "3" }));
		assertTrue(printed, printed.contains("key:client[0], time"));
		assertTrue(printed, printed.contains("key:client[1], time"));
		assertTrue(printed, printed.contains("all time"));
		assertFalse(printed, printed.contains("error:"));
	}

	@Test(timeout = 20000)
	public void clientReportsReplyThatDiffers() throws Exception {
		SocketMClient.COUNT = 1;
		String printed = output(() -> new Socket2Client("127.0.0.1", SERVER_PORT, "test").server());
		assertTrue(printed, printed.contains("error:test, my[test0] , read[0]"));
	}

	@Test
	public void loadClientWithoutHostRunsNothing() throws Exception {
		String printed = output(() -> SocketMClient.main(new String[] { "-thread", "2" }));
		assertFalse(printed, printed.contains("host:"));
	}

	@Test(timeout = 20000)
	public void nioClientStopsAfterHundredthWrite() throws Exception {
		String printed = output(() -> new NioSocketClient("127.0.0.1", OLD_SERVER_PORT).server());
		assertTrue(printed, printed.contains("\ntest98\n"));
	}
}
