/*
 * Holds a lobby player's name and address, with a timeout count.
 */
package cyrora;

import java.net.InetAddress;

/** Small data structure to hold player info */
public class Player
{
	InetAddress src;
	String name;
	int refcount;

	public Player(InetAddress src, String name) {
		this.name = name;
		this.src = src;
		refcount = 1;
	}

	public void refresh() {
		refcount = 1;
	}

	/**
	 * Returns 0 after one missed hello round, then below zero.
	 */
	public int mark() {
		refcount--;
		return refcount;
	}

	public String toString() {
		return name;
	}
}
