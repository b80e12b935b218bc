/*
 * Prints each datagram on the lobby's multicast group, naming its type by the first byte. It runs
 * on a background thread until any byte arrives on standard input, then leaves the group and
 * exits.
 */
package cyrora;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/** This thread just listens to the multicast group and reports events */
public class GameWatcher implements Runnable
{
	volatile Thread anim;
	MulticastSocket mcs;
	InetAddress group;

	public GameWatcher() {
		try {
			mcs = new MulticastSocket(CyroRa.PORT);
			group = InetAddress.getByName(CyroRa.groupName);
			mcs.joinGroup(group);
			// The half-second timeout makes receive return regularly, so the loop sees anim
			// cleared after quitting.
			mcs.setSoTimeout(500);
			anim = new Thread(this);
			anim.start();
			System.in.read();
			System.out.println(">>>>QUIT!<<<<");
			mcs.leaveGroup(group);
			anim = null;
		} catch (IOException ie) {
			System.err.println(ie);
		}
	}

	public void run() {
		byte[] data = new byte[1024];
		DatagramPacket dp = new DatagramPacket(data, data.length);
		while (anim == Thread.currentThread()) {
			try {
				dp.setLength(data.length);
				mcs.receive(dp);
				int len = dp.getLength();
				if (len < 1)
					continue;
				byte[] info = dp.getData();
				// A type byte outside the protocol table prints as its number.
				String kind = (info[0] >= 0 && info[0] < Message.protocol.length)
						? Message.protocol[info[0]]
						: String.valueOf(info[0]);
				System.out.println(kind + ": "
						+ new String(info, 1, len - 1));
			} catch (IOException ie) {
			}
		}
		System.exit(0);
	}

	public static void main(String[] s) {
		new GameWatcher();
	}
}
