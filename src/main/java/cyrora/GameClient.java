package cyrora;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/** A simple game client, connects to the game */
public class GameClient implements Runnable
{
	Socket s;
	BufferedReader br;
	PrintWriter pr;
	Thread anim;

	/** Get the game client running */
	public GameClient() {
		GameLocation gl=CyroRa.findGame();
		// No game chosen: the dialog was cancelled or the lobby closed
		if (gl == null)
			return;
		try {
			System.out.println(gl+"("+gl.desc+") INET="+gl.addr+" port="+gl.port);
			s = new Socket(gl.addr, gl.port);
			br = new BufferedReader(new InputStreamReader(s.getInputStream()));
			pr = new PrintWriter(new OutputStreamWriter(s.getOutputStream()), true);
			anim = new Thread(this);
			anim.start();
			// Toss every line typed to the server, and leave when input ends
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null)
				pr.println(line);
			s.close();
		} catch (IOException ie) {
			System.err.println(ie);
		}

	}

	public void run() {
		try {

			while (anim == Thread.currentThread()) {
				String n = br.readLine();
				// Server closed the connection
				if (n == null)
					break;
				System.out.println(n);
			}
		} catch (IOException ie) {
		}
	}

	public static void main(String[] args) {
		new GameClient();
	}
}
