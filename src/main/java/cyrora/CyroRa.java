package cyrora;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;

/**
 * Makes games around the local area easily report their IP address/port/name in
 * the current game, and finds that information from the games.
 *
 * The name is not guaranteed unique--two games of the same name could be
 * running. It's recommended that you use the information to allow players to
 * connect to a remote IP address, rather than automatically connecting to the
 * address.
 */

public class CyroRa implements Runnable, ActionListener,
		ListSelectionListener {
	private Thread anim;
	private MulticastSocket mcs;
	public static final int PORT = 8634;
	public static final String groupName = "228.76.24.6";
	private InetAddress group;
	private JFrame frame;
	private String name = null;
	private GameLocation mygame = null, chosen = null;
	private DefaultListModel folks;
	private DefaultListModel gamelist;
	private JTextArea chat;
	private JTextField chatEntry;
	private JList people, games;
	private JLabel description;
	Tickler tickler;

	/**
	 * Tickler makes the Player/Game list time out. Every so often, we regenerate
	 * a new hello message, and players who don't respond get zapped.
	 */
	class Tickler implements Runnable {
		Thread anim;
		int delay;
		int ticker = 0;

		public Tickler(int delay) {
			this.delay = delay;
			anim = new Thread(this);
			anim.start();
		}

		public void reset() {
			ticker++;
		}

		public void stop() {
			anim = null;
		}

		public void run() {
			while (anim == Thread.currentThread()) {
				int tickinfo = ticker;
				try {
					Thread.sleep(delay);
				} catch (InterruptedException ie) {
				}
				// Only say hello if no hello was handled while we slept
				if (anim == Thread.currentThread() && tickinfo == ticker)
					sayHello();
			}
		}
	}

	/** Just join the multicast group */
	private CyroRa() throws IOException {
		mcs = new MulticastSocket(PORT);
		group = InetAddress.getByName(groupName);
		mcs.joinGroup(group);
		anim = new Thread(this);
	}

	public void actionPerformed(ActionEvent ev) {
		String line = name + ": " + chatEntry.getText();
		Message m = new Message(Message.CHAT, line.getBytes());
		send(m);
		chatEntry.setText("");
	}

	final void close() {
		if (tickler != null)
			tickler.stop();
		Message m;
		if (mygame == null)
			m = new Message(Message.DROP, name.getBytes());
		else
			m = new Message(Message.WITHDRAW, mygame.name.getBytes());
		send(m);
		try {
			mcs.leaveGroup(group);
			mcs.close();
		} catch (IOException ie) {
		}
		synchronized (this) {
			notify();
		}

	}

	/** This blocks and waits for the user to choose a game */
	private GameLocation waitForAnswer() {
		synchronized (this) {
			try {
				System.out.println("Waiting for user to select a game...");
				wait();
				System.out.println("Got it.");
			} catch (InterruptedException ie) {
			}
		}
		return chosen;
	}

	/** Set the text to the new description */
	public void valueChanged(ListSelectionEvent x) {
		int idx = games.getSelectedIndex();
		if (idx >= 0) {
			GameLocation gl = (GameLocation) gamelist.elementAt(idx);
			description.setText(gl.toString() + ": " + gl.desc);
		} else
			description.setText("");

	}

	/** This constructor joins games */
	private CyroRa(String name) throws IOException {
		this();
		this.name = name;
		frame = new JFrame("CyroRa");
		chat = new JTextArea("Welcome!", 16, 40);
		chat.setEditable(false);
		frame.getContentPane().setLayout(new BorderLayout());

		JScrollPane chatp = new JScrollPane(chat);
		chatEntry = new JTextField(40);
		chatEntry.addActionListener(this);
		frame.getContentPane().add(chatEntry, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent wev) {
				CyroRa.this.close();
			}
		});
		folks = new DefaultListModel();
		people = new JList(folks);
		people.setPrototypeCellValue("Averylongname");

		JScrollPane peoplep = new JScrollPane(people);
		frame.getContentPane().add(peoplep, BorderLayout.EAST);

		gamelist = new DefaultListModel();
		games = new JList(gamelist);
		games.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				CyroRa.this.selectGame(me);
			}
		});
		games.setPrototypeCellValue("Cat and mouse game 2/2");
		games.addListSelectionListener(this);
		JScrollPane gamep = new JScrollPane(games);
		frame.getContentPane().add(gamep, BorderLayout.WEST);
		description = new JLabel(" ");
		frame.getContentPane().add(description, BorderLayout.NORTH);

		frame.getContentPane().add(chatp, BorderLayout.CENTER);
		frame.pack();
		frame.setVisible(true);
		tickler = new Tickler(5000 + (int) (Math.random() * 1000));
		anim.start();
		sayHello();
	}

	/** This constructor announces games */
	private CyroRa(String name, String desc, int port, int max)
			throws IOException {
		this();
		this.mygame = new GameLocation(name, desc, null, port, 0, max);
		anim.start();
		doHello();
	}

	/** Called when the user clicks on a game */
	public void selectGame(MouseEvent me) {
		int idx = games.getSelectedIndex();
		GameLocation gl = null;
		if (idx >= 0) {
			gl = (GameLocation) gamelist.elementAt(idx);
			if (me.getClickCount() == 2) {
				if (gl.count < gl.max) {
					chosen = gl;
					frame.dispose();

				}
			}
		}
	}

	public void run() {
		byte[] data = new byte[1024];
		DatagramPacket dp = new DatagramPacket(data, data.length);
		while (anim == Thread.currentThread()) {
			try {
				dp.setLength(data.length);
				mcs.receive(dp);
				if (dp.getLength() < 1)
					continue;
				final Message m = new Message(dp);
				Runnable handler = new Runnable() {
					public void run() {
						switch (m.getType()) {
						case Message.HELLO:
							doHello();
							break;
						case Message.WELCOME:
							doWelcome(m);
							break;
						case Message.ANNOUNCE:
							doAnnounce(m);
							break;
						case Message.DROP:
							doDrop(m);
							break;
						case Message.CHAT:
							doChat(m);
							break;
						}
					}
				};
				// The lobby's lists and chat belong to the event thread
				if (folks == null)
					handler.run();
				else
					SwingUtilities.invokeLater(handler);
			} catch (IOException ie) {
				break;
			}
		}
	}

	/** Send a message */
	private void send(Message m) {
		byte[] data = m.getData();
		DatagramPacket dp = new DatagramPacket(data, data.length, group, PORT);
		try {
			mcs.send(dp);
		} catch (IOException ie) {
		}
	}

	/**
	 * Say hello to everyone else in the game; if we're hosting, then get them
	 * to announce their game, too.
	 */
	private void sayHello() {
		Message m = new Message(Message.HELLO, name.getBytes());
		send(m);
	}

	/**
	 * Announce our presence: this removes all old announcements.
	 */
	private void doHello() {
		Message m;
		if (mygame == null) {
			tickler.reset();
			for (int i = 0; i < gamelist.size(); i++) {
				GameLocation gl = (GameLocation) gamelist.elementAt(i);
				if (gl.mark() < 0) {
					gamelist.removeElement(gl);
					valueChanged(null);
					i--;
				}
			}
			for (int i = 0; i < folks.size(); i++) {
				Player p = (Player) folks.elementAt(i);
				if (p.mark() < 0) {
					folks.removeElement(p);
					i--;
				}
			}

			m = new Message(Message.WELCOME, name.getBytes());
		} else {
			m = new Message(Message.ANNOUNCE, (mygame.name + "\n" + mygame.desc
					+ "\n" + mygame.port + "\n" + mygame.count + "\n" + mygame.max)
					.getBytes());
		}
		send(m);
	}

	/** Given a particular player name, return the Player object */
	private Player findPlayer(String name) {
		Player p = null;
		for (Enumeration e = folks.elements(); e.hasMoreElements();) {
			p = (Player) e.nextElement();
			if (p.name.equals(name))
				return p;
		}
		return null;
	}

	/** Given a particular game's address, return the Game object */
	private GameLocation findGame(InetAddress addr, int port) {
		GameLocation gl = null;
		for (Enumeration e = gamelist.elements(); e.hasMoreElements();) {
			gl = (GameLocation) e.nextElement();
			if (gl.addr.equals(addr) && gl.port == port)
				return gl;
		}
		return null;
	}

	/** Someone answered a hello: add or refresh them in the player list */
	private void doWelcome(Message m) {
		if (folks == null) {
			return;
		}
		String name = new String(m.getData());
		Player p = findPlayer(name);
		if (p != null)
			p.refresh();
		else {
			p = new Player(m.getAddr(), name);
			folks.addElement(p);
		}
	}

	/**
	 * Announcement message: put in the game
	 */
	private void doAnnounce(Message m) {
		if (folks == null)
			return;
		String info = new String(m.getData());
		int idx = info.indexOf("\n");
		int idx2 = info.indexOf("\n", idx + 1);
		int idx3 = info.indexOf("\n", idx2 + 1);
		int idx4 = info.indexOf("\n", idx3 + 1);
		if (idx >= 0 && idx2 >= 0 && idx3 >= 0 && idx4 >= 0) {
			String name = info.substring(0, idx);
			String desc = info.substring(idx + 1, idx2);
			int port, count, max;
			try {
				port = Integer.parseInt(info.substring(idx2 + 1, idx3));
				count = Integer.parseInt(info.substring(idx3 + 1, idx4));
				max = Integer.parseInt(info.substring(idx4 + 1));
			} catch (NumberFormatException nfe) {
				return;
			}
			GameLocation gl = findGame(m.getAddr(), port);
			if (gl != null) {
				gl.refresh();
				gl.count = count;
				valueChanged(null);
				games.repaint();
			} else {
				gl = new GameLocation(name, desc, m.getAddr(), port, count, max);
				gamelist.addElement(gl);
			}
		}
	}

	/** Someone's left: remove them from the list */
	private void doDrop(Message m) {
		if (folks == null)
			return;
		String name = new String(m.getData());
		Player p = findPlayer(name);
		if (p != null)
			folks.removeElement(p);
	}

	/** Chat message: add it to the bottom of the text area */
	private void doChat(Message m) {
		if (folks == null)
			return;
		String line = new String(m.getData());
		JViewport jv = (JViewport) chat.getParent();
		boolean atBottom = jv.getViewPosition().y + jv.getExtentSize().height == chat
				.getSize().height;
		chat.append("\n" + line);
		if (atBottom)
			try {
				chat.scrollRectToVisible(chat.modelToView(chat.getDocument()
						.getLength()));
			} catch (BadLocationException b) {
			}
	}

	/** Quick calls: */
	public static GameLocation findGame() {
		String name = JOptionPane.showInputDialog("Username:");
		if (name == null)
			return null;
		return findGame(name);
	}

	/** Join a game */
	public static GameLocation findGame(String name) {
		try {
			return new CyroRa(name).waitForAnswer();
		} catch (IOException ie) {
			return null;
		}
	}

	/**
	 * Announce yourself: give your game's type (say, "Cat-and-Mouse,") the name
	 * of the game ("1/2," meaning Player 1 out of 2 is looking,) the port and
	 * the max number of players
	 */
	public static CyroRa announce(String type, String name, int port, int max) {
		try {
			return new CyroRa(type, name, port, max);
		} catch (IOException ie) {
			return null;
		}
	}

	/**
	 * End the game. Please call this when your game ends, so that you don't
	 * keep answering hello.
	 */
	public void withdraw() {
		close();
	}

	/**
	 * Whenever a player drops out of the game, CALL THIS METHOD; it will
	 * re-announce your game.
	 */
	public void setPlayerCount(int count) {
		mygame.count = count;
		doHello();
	}

	public static void main(String[] s) {

		findGame();

		System.exit(0);
	}
}
