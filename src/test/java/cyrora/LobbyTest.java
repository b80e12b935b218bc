/*
 * Drives lobbies opened by CyroRa.findGame through their Swing windows. Each open runs findGame on
 * its own thread and waits for a new frame to show. It then finds the frame's lists, chat area,
 * entry field and label by walking the frame's components. Tests act as a user would, by typing,
 * selecting and double-clicking, and they poll the visible list models until names, chat lines and
 * games appear or drop. Lobbies and announcements are recorded in fields so closeAll can dispose
 * leftover frames, check that no list changed off the event thread, and withdraw each
 * announcement.
 */
package cyrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.After;
import org.junit.Test;

/** The lobby's jobs, driven through its window as a user drives it */
public class LobbyTest {
	/**
	 * Every lobby opened through open in the current test, checked by closeAll.
	 */
	List<Lobby> lobbies = new ArrayList<Lobby>();
	/**
	 * Every game announced through announce, withdrawn by closeAll.
	 */
	List<CyroRa> announced = new ArrayList<CyroRa>();

	/** A lobby's window, with its parts found from the frame */
	static class Lobby {
		JFrame frame;
		JList people, games;
		JTextArea chat;
		JTextField entry;
		JLabel description;
		/**
		 * The thread running findGame; tests join it or check that it is alive to see whether the
		 * lobby has returned.
		 */
		Thread thread;
		/**
		 * One-element array that the findGame thread writes its result into, read after joining
		 * thread.
		 */
		GameLocation[] chosen;
		/**
		 * Set by the list listener when a model changes off the event thread; closeAll requires it
		 * to stay false.
		 */
		boolean offEventThread;

		Lobby(JFrame frame) {
			this.frame = frame;
			List<Component> all = new ArrayList<Component>();
			parts(frame.getContentPane(), all);
			// Components come in depth-first order, so the first JList found is the people list
			// and the next is the games list. Any later component of a kind overwrites the earlier
			// match.
			for (Component c : all) {
				if (c instanceof JList && people == null)
					people = (JList) c;
				else if (c instanceof JList)
					games = (JList) c;
				else if (c instanceof JTextArea)
					chat = (JTextArea) c;
				else if (c instanceof JTextField)
					entry = (JTextField) c;
				else if (c instanceof JLabel)
					description = (JLabel) c;
			}
			// The lists may only change on the event thread
			ListDataListener check = new ListDataListener() {
				public void intervalAdded(ListDataEvent e) {
					contentsChanged(e);
				}

				public void intervalRemoved(ListDataEvent e) {
					contentsChanged(e);
				}

				public void contentsChanged(ListDataEvent e) {
					// The |= keeps the flag set once any change has happened off the event thread.
					offEventThread |= !SwingUtilities.isEventDispatchThread();
				}
			};
			people.getModel().addListDataListener(check);
			games.getModel().addListDataListener(check);
		}

		void select(final String game) throws Exception {
			// Matching on the name plus " [" stops "Tag" from matching an entry like "Tagged
			// [0/4]". If several entries match, the last one is selected. If none matches, the
			// selection is left as it was.
			SwingUtilities.invokeAndWait(() -> {
				for (int i = 0; i < games.getModel().getSize(); i++)
					if (games.getModel().getElementAt(i).toString().startsWith(game + " ["))
						games.setSelectedIndex(i);
			});
		}

		void doubleClick(String game) throws Exception {
			select(game);
			// A MOUSE_CLICKED event with click count 2 at (5,5) is dispatched straight to the
			// games list, reaching its mouse listeners as a user's double click would.
			SwingUtilities.invokeAndWait(() -> games.dispatchEvent(new MouseEvent(games,
					MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false)));
		}

		void close() throws Exception {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	static void parts(Container c, List<Component> into) {
		for (Component k : c.getComponents()) {
			into.add(k);
			if (k instanceof Container)
				parts((Container) k, into);
		}
	}

	static String shown(JList list) {
		// Assumes a DefaultListModel. Callers test the text, such as "[ann, bob]", with contains,
		// so a name matches as a substring of any entry.
		return Arrays.asList(((DefaultListModel) list.getModel()).toArray()).toString();
	}

	static void await(String what, long ms, BooleanSupplier done) throws InterruptedException {
		// Checks done before each 50 ms sleep, so a condition that already holds returns at once.
		// Fails once more than ms milliseconds pass without done holding.
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
	}

	/** The window that shows up after the ones in before */
	static Window newWindow(List<Window> before) throws InterruptedException {
		Window[] found = new Window[1];
		// Any showing window not in before qualifies. When several do, the last one in getWindows
		// order is kept.
		await("a window", 20000, () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && !before.contains(w))
					found[0] = w;
			return found[0] != null;
		});
		return found[0];
	}

	/** Opens a lobby as findGame(name) does */
	Lobby open(String name) throws Exception {
		// Taken before findGame starts so its new frame can be told apart from windows already
		// open.
		List<Window> before = Arrays.asList(Window.getWindows());
		GameLocation[] chosen = new GameLocation[1];
		// findGame stays blocked while the lobby is open, so it runs off the test thread while the
		// test drives the window.
		Thread t = new Thread(() -> chosen[0] = CyroRa.findGame(name));
		t.start();
		Lobby l = new Lobby((JFrame) newWindow(before));
		l.thread = t;
		l.chosen = chosen;
		lobbies.add(l);
		return l;
	}

	CyroRa announce(String type, String desc, int port, int max) {
		CyroRa gf = CyroRa.announce(type, desc, port, max);
		announced.add(gf);
		return gf;
	}

	@After
	public void closeAll() throws Exception {
		for (Lobby l : lobbies) {
			// Only frames a test left open are disposed here; every lobby's flag is checked either
			// way.
			if (l.frame.isDisplayable())
				l.close();
			assertFalse(l.offEventThread);
		}
		for (CyroRa gf : announced)
			gf.withdraw();
	}

	@Test
	public void playersJoinAndDrop() throws Exception {
		Lobby ann = open("ann");
		await("ann's own name", 10000, () -> shown(ann.people).contains("ann"));
		Lobby bob = open("bob");
		await("both names in both lobbies", 10000, () -> shown(ann.people).contains("bob")
				&& shown(bob.people).contains("ann") && shown(bob.people).contains("bob"));
		bob.close();
		await("bob dropped", 10000, () -> !shown(ann.people).contains("bob"));
		bob.thread.join(5000);
		// A lobby closed from its window makes findGame return null.
		assertNull(bob.chosen[0]);
	}

	@Test
	public void aLobbyOpenedWhileHellosArriveStillHears() throws Exception {
		MulticastSocket mcs = new MulticastSocket();
		byte[] hello = new Message(Message.HELLO, "zed".getBytes()).getData();
		byte[] game = new Message(Message.ANNOUNCE, "Early\nstarts early\n7004\n0\n2".getBytes()).getData();
		// Floods the group every 2 ms with a hello from zed and a game announcement, so messages
		// keep arriving while the lobby opens. The lobby must still list its own name afterwards.
		Thread hellos = new Thread(() -> {
			try {
				while (!mcs.isClosed()) {
					mcs.send(new DatagramPacket(hello, hello.length, InetAddress.getByName(CyroRa.groupName), CyroRa.PORT));
					mcs.send(new DatagramPacket(game, game.length, InetAddress.getByName(CyroRa.groupName), CyroRa.PORT));
					Thread.sleep(2);
				}
			} catch (Exception e) {
			}
		});
		hellos.start();
		Lobby ann = open("ann");
		// Closing mcs makes the sender thread stop.
		mcs.close();
		await("ann's own name", 10000, () -> shown(ann.people).contains("ann"));
	}

	@Test
	public void chatReachesEveryLobby() throws Exception {
		Lobby ann = open("ann");
		Lobby bob = open("bob");
		// postActionEvent fires the field's action listeners as pressing Enter would, here on the
		// event thread.
		SwingUtilities.invokeAndWait(() -> {
			ann.entry.setText("hello all");
			ann.entry.postActionEvent();
		});
		// The line must appear as "ann: hello all" after a newline, in the sender's chat as well
		// as bob's.
		await("the line in both chats", 10000, () -> ann.chat.getText().contains("\nann: hello all")
				&& bob.chat.getText().contains("\nann: hello all"));
		// The entry is expected to be cleared once the line is sent.
		assertEquals("", ann.entry.getText());
	}

	@Test
	public void gamesAreListedDescribedCountedAndDropped() throws Exception {
		Lobby ann = open("ann");
		// An announcement whose numbers don't parse is passed over
		MulticastSocket mcs = new MulticastSocket();
		// The body lines are type, description, port, player count and maximum, the order
		// awaitCount in TossTest reads them in. Here "port" cannot parse as a number.
		byte[] junk = new Message(Message.ANNOUNCE, "Junk\nbad\nport\n0\n2".getBytes()).getData();
		mcs.send(new DatagramPacket(junk, junk.length, InetAddress.getByName(CyroRa.groupName), CyroRa.PORT));
		mcs.close();
		CyroRa tag = announce("Tag", "Chase the others", 7001, 4);
		// Each game is listed as "type [count/max]", here 0 players of 4.
		await("Tag listed", 10000, () -> shown(ann.games).contains("Tag [0/4]"));
		assertFalse(shown(ann.games).contains("Junk"));
		ann.select("Tag");
		// The label shows the list entry, then ": " and the description.
		assertEquals("Tag [0/4]: Chase the others", ann.description.getText());
		tag.setPlayerCount(3);
		await("the new count", 10000, () -> shown(ann.games).contains("Tag [3/4]"));
		tag.withdraw();
		await("Tag dropped", 30000, () -> !shown(ann.games).contains("Tag"));
	}

	@Test
	public void doubleClickChoosesAGameWithRoom() throws Exception {
		Lobby ann = open("ann");
		// Full has as many players as its maximum, so double-clicking it must not choose it.
		announce("Full", "no room", 7002, 2).setPlayerCount(2);
		announce("Open", "room", 7003, 2);
		await("both games", 10000, () -> shown(ann.games).contains("Full [2/2]")
				&& shown(ann.games).contains("Open [0/2]"));
		ann.doubleClick("Full");
		// Gives a wrong choice half a second to close the window before checking that it is still
		// open.
		Thread.sleep(500);
		assertTrue(ann.frame.isDisplayable());
		assertTrue(ann.thread.isAlive());
		ann.doubleClick("Open");
		ann.thread.join(5000);
		assertFalse(ann.frame.isDisplayable());
		// The chosen location must carry Open's announced port and a loopback address.
		assertEquals(7003, ann.chosen[0].getPort());
		assertTrue(ann.chosen[0].getAddress().isLoopbackAddress());
	}
}
