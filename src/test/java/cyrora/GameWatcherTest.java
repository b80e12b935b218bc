/*
 * Runs GameWatcher as a separate JVM on this test's class path and multicasts a chat message and
 * an announcement to the group until the watcher's output shows each one with its kind. It then
 * stops sending and types Enter into the watcher. It expects the process to exit within ten
 * seconds and to print a quit line after any late message lines. The process is destroyed in
 * finally even when an assertion fails.
 */
package cyrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** GameWatcher as a program of its own */
public class GameWatcherTest {
	@Test(timeout = 30000)
	public void printsEachMessageWithItsKindUntilEnter() throws Exception {
		Process watcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "cyrora.GameWatcher").start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(watcher.getInputStream()));
			MulticastSocket mcs = new MulticastSocket();
			InetAddress group = InetAddress.getByName(CyroRa.groupName);
			// Resending every 200 ms covers the watcher's start-up. Closing mcs ends the loop, or
			// the failed send ends it through the empty catch.
			Thread sender = new Thread(() -> {
				try {
					while (!mcs.isClosed()) {
						for (Message m : new Message[] { new Message(Message.CHAT, "ann: hi".getBytes()),
								new Message(Message.ANNOUNCE, "Tag".getBytes()) })
							mcs.send(new DatagramPacket(m.getData(), m.getData().length, group, CyroRa.PORT));
						Thread.sleep(200);
					}
				} catch (Exception e) {
				}
			});
			sender.start();
			boolean chat = false, announce = false;
			// Other output lines are ignored. If the output ends first, readLine returns null and
			// equals throws, which fails the test.
			while (!chat || !announce) {
				String line = out.readLine();
				chat |= line.equals("Chat: ann: hi");
				announce |= line.equals("Announce: Tag");
			}
			mcs.close();
			watcher.getOutputStream().write('\n');
			watcher.getOutputStream().flush();
			assertTrue(watcher.waitFor(10, TimeUnit.SECONDS));
			String line;
			// Messages sent before mcs closed can still print after Enter, so those lines are
			// skipped before the quit line is checked.
			do
				line = out.readLine();
			while (line.startsWith("Chat") || line.startsWith("Announce"));
			assertEquals(">>>>QUIT!<<<<", line);
		} finally {
			watcher.destroy();
		}
	}
}
