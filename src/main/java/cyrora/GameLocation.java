/*
 * Holds one announced game's name, description, host address and port, and its current and maximum
 * player counts; toString shows them as "name [count/max]".
 */
package cyrora;

import java.net.InetAddress;

/** Describes the location of the game: IP address, port and name/type. */

public class GameLocation {
	String name, desc;
	InetAddress addr;
	int port, count, max, refcount;

	public GameLocation(String name, String desc, InetAddress addr, int port,
			int count, int max) {
		this.name = name;
		this.desc = desc;
		this.addr = addr;
		this.port = port;
		this.max = max;
		this.count = count;
		this.refcount = 1;
	}

	public String toString() {
		return name + " [" + count + "/" + max + "]";
	}

	public InetAddress getAddress() {
		return addr;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Starting from 1, the first mark without a refresh returns 0 and the second returns -1, which
	 * the lobby treats as timed out.
	 */
	public int mark() {
		refcount--;
		return refcount;
	}

	public void refresh() {
		refcount = 1;
	}
}
