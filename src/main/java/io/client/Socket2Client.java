/*
 * Runs an echo check over blocking sockets. For each of SocketMClient.COUNT rounds it opens a
 * fresh connection, sends key plus the round number as one line, and reads one line back. It
 * prints an error line when the reply differs, and prints the total time at the end. SocketMClient
 * runs it as a thread, and main runs it directly on the calling thread.
 */
package io.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class Socket2Client extends Thread {

	private BufferedReader in;
	private PrintWriter out;
	private String key = "";
	private String host = null;
	private int port = 9999;

	public Socket2Client(String host, int port, String key) {
		this.key = key;
		this.port = port;
		this.host = host;
	}

	public void server() {

		this.run();
	}

	public void run() {
		try {

			long start = System.currentTimeMillis();
			String line = null;

			Socket socket = null;

			// COUNT is read from the static field on each pass; SocketMClient.main sets it before
			// starting threads, and a direct run uses the field's initial 1000.
			for (int i = 0; i < SocketMClient.COUNT; i++) {

				try {
					socket = new Socket(this.host, this.port);
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					// On an I/O failure it waits one second and tries once more; keep-alive is set
					// only on such a retried socket.
					try {
						sleep(1000);
						try {
							socket = new Socket(this.host, this.port);
							socket.setKeepAlive(true);
						} catch (UnknownHostException e2) {
							e2.printStackTrace();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					} catch (InterruptedException e3) {
						e3.printStackTrace();
					}
				}
				// Without a new connection this message is skipped.
				if (socket == null || socket.isClosed()) {
					// When both attempts fail, socket may still be the previous round's closed
					// socket, hence the isClosed check as well as null.
					continue;
				}
				out = new PrintWriter(socket.getOutputStream(), true);
				out.println(key + i);
				in = new BufferedReader(new InputStreamReader(socket
						.getInputStream()));
				line = in.readLine();
				// With key "test" in round 3 the expected reply is "test3"; a null line at end of
				// stream also counts as a mismatch.
				if (!(key + i).equals(line)) {
					System.out.println("error:" + key + ", my[" + key + i
							+ "] , read[" + line + "]");
				}
				out.close();
				in.close();
				socket.close();
			}
			long end = System.currentTimeMillis();

			System.out.println("key:" + key + ", time :" + (end - start));

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {
		Socket2Client socket2Client = new Socket2Client(System.getProperty("host", "10.232.130.8"), 9999,
				"test");
		socket2Client.server();
	}
}
