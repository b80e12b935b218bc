package cyrora;

import java.net.DatagramPacket;
import java.net.InetAddress;

/** Simple data structure */
public class Message
{
	/** Types of messages. */
	public static final byte ANNOUNCE = 0, CHAT = 1, JOIN = 2, DROP = 3,
			WITHDRAW = 4, HELLO = 5, WELCOME = 6;
	public static final String protocol[] = { "Announce", "Chat", "Join",
			"Drop", "Withdraw", "Hello", "Welcome" };

	// Externally-generated info:
	private InetAddress srcaddr;
	private int srcport;

	// Actual data:
	private byte[] data;
	private byte type;

	/** Read in datagrams, put them in the right place */
	public Message(DatagramPacket dp) {
		byte[] info = dp.getData();
		type = info[0];
		srcaddr = dp.getAddress();
		srcport = dp.getPort();
		data = new byte[dp.getLength() - 1];
		System.arraycopy(info, 1, data, 0, dp.getLength() - 1);
	}

	/** Create a message suitable for transmission on a datagram */
	public Message(byte type, byte[] bytes) {
		this.type = type;
		data = new byte[bytes.length + 1];
		data[0] = type;
		System.arraycopy(bytes, 0, data, 1, bytes.length);
	}

	/** Provide a useful debugging dump: */
	public String toString() {
		return type + new String(data);
	}

	/** What kind of message is this?*/
	public byte getType() {
		return type;
	}

	/** What's the actual data?*/
	public byte[] getData() {
		return data;
	}

	/** What's the source address?*/
	public InetAddress getAddr() {
		return srcaddr;
	}

	/** What's the source port?*/
	public int getPort() {
		return srcport;
	}
}
