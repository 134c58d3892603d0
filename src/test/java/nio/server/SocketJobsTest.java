/*
 * Starts the new server on port 9998 with a 1000 ms timeout and the old server on port 9999 in
 * background threads, once for the whole class. The tests then run the clients against them and
 * check the text they print. exchange does one request and reply over a fresh connection, output
 * captures console text while a body runs, and manage runs NioSocketManage until its reader and
 * writer threads end. The fixed ports and static client settings are shared by all tests, so one
 * test's values carry into the next.
 */
package nio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import io.client.NioSocketClient;
import io.client.Socket2Client;
import io.client.SocketMClient;
import nio.client.NioSocketManage;
import nio.client.NioSocketReadClient;
import nio.client.NioSocketWriteClient;

import org.junit.BeforeClass;
import org.junit.Test;

public class SocketJobsTest {

	private static final int SERVER_PORT = 9998;
	private static final int OLD_SERVER_PORT = 9999;

	@BeforeClass
	public static void startServers() throws Exception {
		start(() -> SocketServer.main(new String[] { "-port", "" + SERVER_PORT, "-timeout", "1000" }));
		start(() -> SocketOldServer.main(new String[0]));
		// Only the old server is waited for here. Tests on SERVER_PORT rely on exchange retrying
		// refused connections.
		exchange(OLD_SERVER_PORT, "ready");
	}

	private interface Main {
		void run() throws Exception;
	}

	/**
	 * Daemon threads keep the blocking server loops from holding the JVM open. A server that
	 * throws only prints its trace, so the failure shows up as failed tests.
	 */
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
		// Gives up after the 51st refused attempt, about 5 seconds at 100 ms apart. Any other
		// IOException is thrown at once.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				new PrintWriter(socket.getOutputStream(), true).println(line);
				// Gives null if the server closes without sending a line.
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
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		// Errors go into the same buffer so that printStackTrace output, such as ConnectException,
		// can be searched. Both streams are put back even if the body throws.
		System.setErr(System.out);
		try {
			main.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port. Once this socket is closed, connections to that
		// port are normally refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String manage(int port) throws Exception {
		NioSocketManage.host = "127.0.0.1";
		NioSocketManage.port = port;
		return output(() -> {
			NioSocketManage.server();
			// Joins every live reader or writer thread so the captured text is complete before
			// output returns.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof NioSocketReadClient || thread instanceof NioSocketWriteClient) {
					thread.join();
				}
			}
		});
	}

	@Test(timeout = 20000)
	public void serverAnswersDecryptedTextOrZero() throws Exception {
		assertEquals("hello", exchange(SERVER_PORT, "aGVsbG8="));
		// Input that the stub's unDecrypt throws on is answered with "0".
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
	public void clientReportsReplyThatDiffersAndGoesOnWithoutServer() throws Exception {
		// COUNT is static and stays 1 for any later test.
		SocketMClient.COUNT = 1;
		String printed = output(() -> new Socket2Client("127.0.0.1", SERVER_PORT, "test").server());
		assertTrue(printed, printed.contains("error:test, my[test0] , read[0]"));
		int port = freePort();
		// Even when the connection is refused, the client still prints its timing line instead of
		// stopping.
		printed = output(() -> new Socket2Client("127.0.0.1", port, "test").server());
		assertTrue(printed, printed.contains("key:test, time"));
	}

	@Test(timeout = 20000)
	public void oldServerClosesClientWithMalformedTextAndGoesOn() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", OLD_SERVER_PORT)) {
			socket.getOutputStream().write(new byte[] { (byte) 0xFF, (byte) 0xFF, '\n' });
			assertEquals(-1, socket.getInputStream().read());
		}
		// Checks that the old server still serves new clients after closing the bad one.
		assertEquals("ready", exchange(OLD_SERVER_PORT, "ready"));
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

	@Test(timeout = 20000)
	public void manageClientGetsEveryReplyAndStops() throws Exception {
		String printed = manage(OLD_SERVER_PORT);
		assertTrue(printed, printed.contains("\ntest99\n"));
		// Each loop pass prints ", nkeys=". Fewer than 1000 pieces shows the threads waited rather
		// than spun.
		assertTrue("threads take turns, not spin", printed.split(", nkeys=").length < 1000);
	}

	@Test(timeout = 20000)
	public void nioClientsEndWhenServerClosesOrRefuses() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			NioSocketClient client = new NioSocketClient("127.0.0.1", server.getLocalPort());
			client.start();
			// A connection closed at once must end the client within 5 seconds.
			server.accept().close();
			client.join(5000);
			assertFalse(client.isAlive());
			start(() -> {
				try (Socket socket = server.accept()) {
					socket.getInputStream().readNBytes(5);
					// Holding the reply for 1.5 s checks that the manage client waits for a slow
					// answer.
					Thread.sleep(1500);
					socket.getOutputStream().write("slow".getBytes());
				}
			});
			String printed = manage(server.getLocalPort());
			assertTrue(printed, printed.contains("\nslow\n"));
		}
		int port = freePort();
		String printed = output(() -> new NioSocketClient("127.0.0.1", port).server());
		assertTrue(printed, printed.contains("ConnectException"));
		printed = manage(port);
		assertTrue(printed, printed.contains("ConnectException"));
	}
}
