/*
 * Serves one connected client on its own thread. Every line read from the client goes to the
 * server to broadcast, and print sends a line back to this client.
 */
package cyrora;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/** A socket connection from the server to a client */
class GameSocket implements Runnable
{
	Thread anim;
	Socket s;
	GameServer gs;
	BufferedReader br;
	PrintWriter pw;

	public GameSocket(GameServer gs, Socket s) {
		this.s = s;
		this.gs = gs;
		try {
			br = new BufferedReader(new InputStreamReader(s.getInputStream()));
			// Autoflush makes each println go out at once.
			pw = new PrintWriter(new OutputStreamWriter(s.getOutputStream()), true);
			anim = new Thread(this);
			anim.start();
		} catch (IOException ie) {
		}
	}

	public void print(String s) {
		pw.println(s);
	}

	public void run() {
		try {

			while (anim == Thread.currentThread()) {
				String n = br.readLine();
				// Client closed the connection
				if (n == null)
					break;
				gs.gotLine(n);
			}
		} catch (IOException ie) {
		} finally {
			// Runs whether the client closed cleanly or the read failed, so the server always
			// drops this socket and re-announces its count.
			gs.disconnected(this);
		}
	}
}
