package cyrora;

import java.net.InetAddress;

/** Small data structure to hold player info */
public class Player
{
	InetAddress src;
	String name;
	int toss;

	public Player(InetAddress src, String name) {
		this.name = name;
		this.src = src;
		toss = 1;
	}

	public void refresh() {
		toss = 1;
	}

	public int mark() {
		toss--;
		return toss;
	}

	public String toString() {
		return name;
	}
}
