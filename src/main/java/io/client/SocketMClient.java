/*
 * Defaults apply to missing or unparsable flags: port 9999, 20 threads and 10 messages per thread,
 * and without -host it exits without output.
 */
package io.client;

/**
 * Parses -host, -port, -thread and -count, then runs that many Socket2Client threads in parallel
 * and times them together.
 */
public class SocketMClient {

	/**
	 * Mutable static read by every Socket2Client.run, so it must be set before the threads start;
	 * 1000 applies only when main here has not run.
	 */
	public static int COUNT = 1000;

	public static void main(String[] args) throws InterruptedException {
		String host = null;
		String portS = null;
		String threadS = null;
		String countS = null;

		// The i + 1 bound ignores a trailing flag with no value, as in "-host h -count"; unknown
		// tokens are skipped one at a time.
		for (int i = 0; i + 1 < args.length; i++) {
			if ("-host".equals(args[i])) {
				host = args[i + 1];
				i++;
			} else if ("-port".equals(args[i])) {
				portS = args[i + 1];
				i++;
			} else if ("-thread".equals(args[i])) {
				threadS = args[i + 1];
				i++;
			} else if ("-count".equals(args[i])) {
				countS = args[i + 1];
				i++;
			}
		}

		if (host == null) {
			// host argument required
			return;
		}

		int port = 9999;
		if (portS != null && !"".equals(portS)) {
			port = Integer.parseInt(portS);
		}

		int thread = 20;
		try {
			// parseInt(null) throws, so a missing -thread falls back to 20 just like a non-numeric
			// value.
			thread = Integer.parseInt(threadS);
		} catch (Exception e) {
			thread = 20;
		}

		try {
			COUNT = Integer.parseInt(countS);
		} catch (Exception e) {
			COUNT = 10;
		}

		System.out.println("host:" + host + ", port:" + port + ",thread"
				+ thread + ",count:" + COUNT);
		Socket2Client[] socketClients = new Socket2Client[thread];
		for (int i = 0; i < socketClients.length; i++) {
			socketClients[i] = new Socket2Client(host, port, "client[" + i
					+ "]");
		}

		long start = System.currentTimeMillis();
		// All threads are started before any join, so the printed time covers the slowest thread.
		for (int i = 0; i < socketClients.length; i++) {
			socketClients[i].start();
		}

		for (int i = 0; i < socketClients.length; i++) {
			socketClients[i].join();
		}

		long end = System.currentTimeMillis();

		System.out.println("all time :" + (end - start));
	}

}
