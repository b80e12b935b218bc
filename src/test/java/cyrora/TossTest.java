/*
 * Exercises the sample GameServer and GameClient. Tests start a server on a free port, listen on
 * the multicast group for its announcements, and connect sockets or run the client's main on a
 * thread. The client's dialog and lobby windows are driven through LobbyTest's helpers. The server
 * made by start is kept in a field so stop can clear its anim field, close its server socket and
 * withdraw its announcement after each test. One test swaps System.in and System.out for in-memory
 * streams so the client's console can be typed into and read, and it restores both in finally.
 */
package cyrora;

import static cyrora.LobbyTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The sample Toss-a-line server and client */
public class TossTest {
	GameServer server;

	GameServer start(String name, int max) throws Exception {
		// Port 0 makes the system pick a free port. That port is read and the socket released so
		// GameServer can bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		server = new GameServer(name, "toss test", port, max);
		return server;
	}

	@After
	public void stop() throws Exception {
		// Tests that never call start leave server null, so there is nothing to stop.
		if (server == null)
			return;
		server.anim = null;
		server.ss.close();
		server.gf.withdraw();
	}

	/** Waits for the game on this port to announce this player count */
	static void awaitCount(MulticastSocket mcs, int port, int count) throws Exception {
		byte[] data = new byte[1024];
		// Receives for up to ten seconds. The caller's socket timeout makes receive wake up
		// regularly so the deadline is checked, and a timeout simply loops.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			DatagramPacket dp = new DatagramPacket(data, data.length);
			try {
				mcs.receive(dp);
			} catch (SocketTimeoutException te) {
				continue;
			}
			Message m = new Message(dp);
			String[] f = new String(m.getData()).split("\n");
			// Only an announcement whose body has exactly five lines, with this port third and
			// this count fourth, ends the wait.
			if (m.getType() == Message.ANNOUNCE && f.length == 5
					&& f[2].equals("" + port) && f[3].equals("" + count))
				return;
		}
		fail("no announcement of " + count + " players");
	}

	static BufferedReader reader(Socket s) throws Exception {
		// Each read waits at most ten seconds and throws SocketTimeoutException instead of
		// hanging.
		s.setSoTimeout(10000);
		return new BufferedReader(new InputStreamReader(s.getInputStream()));
	}

	@Test
	public void serverRelaysEveryLineAndAnnouncesItsCount() throws Exception {
		MulticastSocket mcs = new MulticastSocket(CyroRa.PORT);
		mcs.joinGroup(InetAddress.getByName(CyroRa.groupName));
		mcs.setSoTimeout(500);
		int port = start("Relay", 2).ss.getLocalPort();
		Socket one = new Socket("127.0.0.1", port), two = new Socket("127.0.0.1", port);
		// Both connections must be counted before the line is sent.
		awaitCount(mcs, port, 2);
		new PrintWriter(one.getOutputStream(), true).println("tossed line");
		// The sender receives its own line back, as the other player does.
		assertEquals("tossed line", reader(one).readLine());
		assertEquals("tossed line", reader(two).readLine());
		two.close();
		// Closing one connection must bring the announced count down to 1.
		awaitCount(mcs, port, 1);
		one.close();
		mcs.close();
	}

	@Test(timeout = 30000)
	public void serverThatCannotAnnounceSaysSoAndEnds() throws Exception {
		// A network of its own without multicast
		Process alone = new ProcessBuilder("unshare", "-n", System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "cyrora.GameServer").redirectErrorStream(true).start();
		try {
			assertTrue(alone.waitFor(20, TimeUnit.SECONDS));
			assertTrue(new BufferedReader(new InputStreamReader(alone.getInputStream())).readLine()
					.contains("Cannot announce Sample"));
		} finally {
			alone.destroy();
		}
	}

	@Test
	public void clientCancelledAtTheDialogLeavesQuietly() throws Exception {
		List<Window> none = Arrays.asList(Window.getWindows());
		Throwable[] thrown = new Throwable[1];
		Thread client = new Thread(() -> GameClient.main(new String[0]));
		// Anything thrown by the client thread is stored, so the test can assert that nothing was.
		client.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		client.start();
		List<Component> all = new ArrayList<Component>();
		LobbyTest.parts(LobbyTest.newWindow(none), all);
		// The dialog's second button in depth-first order is taken as cancel.
		JButton cancel = (JButton) all.stream().filter(c -> c instanceof JButton).skip(1).findFirst().get();
		SwingUtilities.invokeAndWait(cancel::doClick);
		client.join(10000);
		assertFalse(client.isAlive());
		assertNull(thrown[0]);
	}

	@Test
	public void clientFindsTheGameAndTossesItsInput() throws Exception {
		start("Toss", 2);
		// The real streams are saved so finally can put them back.
		InputStream in = System.in;
		PrintStream out = System.out;
		PipedOutputStream typed = new PipedOutputStream();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The client reads typed as its standard input and prints into printed.
		System.setIn(new PipedInputStream(typed));
		System.setOut(new PrintStream(printed, true));
		try {
			List<Window> none = Arrays.asList(Window.getWindows());
			Thread client = new Thread(() -> GameClient.main(new String[0]));
			client.start();
			List<Component> all = new ArrayList<Component>();
			LobbyTest.parts(LobbyTest.newWindow(none), all);
			// The dialog's first text field is taken as the user name, and its first button as OK.
			JTextField username = (JTextField) all.stream().filter(c -> c instanceof JTextField).findFirst().get();
			JButton ok = (JButton) all.stream().filter(c -> c instanceof JButton).findFirst().get();
			// Windows are listed while the dialog is still open, so the lobby frame is the next
			// new window.
			List<Window> dialog = Arrays.asList(Window.getWindows());
			SwingUtilities.invokeAndWait(() -> {
				username.setText("bob");
				ok.doClick();
			});
			LobbyTest.Lobby lobby = new LobbyTest.Lobby((JFrame) LobbyTest.newWindow(dialog));
			await("the game", 10000, () -> LobbyTest.shown(lobby.games).contains("Toss [0/2]"));
			lobby.doubleClick("Toss");
			// Choosing the game must make the client connect, which shows in the server's players
			// list.
			await("bob counted in", 10000, () -> server.players.size() == 1);
			typed.write("bob's line\n".getBytes());
			typed.flush();
			// The line must come back through the server and be printed by the client on a line of
			// its own.
			await("the line back", 10000, () -> printed.toString().contains("\nbob's line\n"));
			// Closing the pipe ends the client's input, after which the server is expected to drop
			// bob.
			typed.close();
			client.join(10000);
			await("bob counted out", 10000, () -> server.players.isEmpty());
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
	}
}
