package cyrora;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/** A simple game server, just one game of Toss-a-line! */
public class GameServer implements Runnable
{
	Thread anim;
	ServerSocket ss;
	CyroRa gf;
	Vector players = new Vector();

	/** Get the game server running on the particular port */
	public GameServer(String name, String desc, int port, int max) {
		try {
			ss = new ServerSocket(port);
			gf = CyroRa.announce(name, desc, port, max);
			if (gf == null) {
				ss.close();
				throw new IOException("Cannot announce " + name);
			}
			anim = new Thread(this);
			anim.start();
		} catch (IOException ie) {
			System.err.println(ie);
		}
	}

	public void run() {
		while (anim == Thread.currentThread()) {
			try {
				Socket s = ss.accept();
				GameSocket gs = new GameSocket(this, s);
				players.addElement(gs);
				gf.setPlayerCount(players.size());
			} catch (IOException ie) {
			}
		}
	}

	/** Send the line to everyone else listening */
	public void gotLine(String s) {
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			GameSocket gs = (GameSocket) e.nextElement();
			gs.print(s);
		}
	}

	/**
	 * Somebody's disconnected, so get rid of them from the player list.
	 */
	public void disconnected(GameSocket gs) {
		players.removeElement(gs);
		gf.setPlayerCount(players.size());
	}

	public static void main(String[] s) {

		if (s.length == 4)
			new GameServer(s[0], s[1], Integer.parseInt(s[2]),
					Integer.parseInt(s[3]));
		else
			new GameServer("Sample",
					"This is just Sam's test for CyroRa", 7566, 2);
	}
}
