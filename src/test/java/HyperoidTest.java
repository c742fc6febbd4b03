import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

// Runs the MIDlet in MicroEmulator, in-process, and plays it through its own classes

public class HyperoidTest
{
	static HyperoidMidlet midlet;
	static Display display;

	// Start the MIDlet once, with a record store in memory

	@BeforeClass
	public static void start()
	{
		// The record store lives in memory, so the preferences start empty on each run.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "HyperoidMidlet"});
		midlet = (HyperoidMidlet)MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
	}

	// What is on screen, once the display has shown it

	static Displayable current() throws Exception
	{
		// Waits for a setCurrent to take effect before reading the display.
		Thread.sleep(300);
		return display.getCurrent();
	}

	// The canvas on screen

	static HyperoidCanvas canvas() throws Exception
	{
		return (HyperoidCanvas)current();
	}

	// Choose an entry of the root menu, opened by the Quit command

	static void menu(int entry) throws Exception
	{
		HyperoidCanvas c = canvas();
		midlet.commandAction(null, c);
		List menu = (List)current();
		menu.setSelectedIndex(entry, true);
		c.commandAction(List.SELECT_COMMAND, menu);
	}

	// The start shows the canvas and its thread brings on the rocks

	@Test
	public void startRunsCanvas() throws Exception
	{
		HyperoidCanvas c = canvas();
		// newGame clears the rocks; the game thread's next tick brings on level 1 before the 300
		// ms wait in canvas ends.
		c.newGame();
		assertSame(c, canvas());
		assertFalse(c.isDone());
		assertFalse(c.rocks.isEmpty());
	}

	// The Quit command opens the root menu, and Continue goes back to the canvas

	@Test
	public void quitOpensMenuAndContinueReturns() throws Exception
	{
		HyperoidCanvas c = canvas();
		menu(0);
		assertSame(c, current());
	}

	// A pause ends the thread and sends the console to standard output; a new start plays again

	@Test
	public void pauseAndStartAgain() throws Exception
	{
		HyperoidCanvas c = canvas();
		midlet.pauseApp();
		assertTrue(c.isDone());
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		HyperoidMidlet.conPrint("paused");
		System.setOut(out);
		assertEquals("paused", bytes.toString().trim());
		midlet.startApp();
		assertNotSame(c, canvas());
		assertFalse(canvas().isDone());
	}

	// FIRE shoots from the nose; the shot splits the rock it hits and scores

	@Test
	public void shotSplitsRock() throws Exception
	{
		HyperoidCanvas c = canvas();
		// Holds the lock that tick, key and paint use, so the game thread cannot step between
		// these calls.
		synchronized (c) {
			c.newGame();
			// A still size 3 rock 40 px above the ship: the shot, 8 px out and moving 5 a tick,
			// comes within 18 px on the third tick.
			c.rocks.addElement(new double[] {c.ship[0], c.ship[1] - 40, 0, 0, 3});
			c.keyPressed(c.getKeyCode(Canvas.FIRE));
			for (int i = 0; i < 5; i++) c.tick();
			assertEquals(2, c.rocks.size());
			// The hit rock is removed and both size 2 halves are appended, so the first element is
			// a half.
			assertEquals(2.0, ((double[])c.rocks.elementAt(0))[4], 0);
			assertEquals(25, c.score);
			assertTrue(c.shots.isEmpty());
		}
	}

	// A rock on the ship costs a life; the last one stores the high score, and Reset clears it

	@Test
	public void gameOverStoresHiscoreAndResetClearsIt() throws Exception
	{
		HyperoidCanvas c = canvas();
		synchronized (c) {
			c.newGame();
			c.lives = 2;
			c.score = 500;
			for (int lives = 1; lives >= 0; lives--) {
				// A size 1 rock does not split, so each hit leaves the field empty and costs
				// exactly one life.
				c.rocks.addElement(new double[] {c.ship[0], c.ship[1], 0, 0, 1});
				c.tick();
				assertEquals(lives, c.lives);
			}
		}
		// A fresh instance reads what the game-over sync wrote.
		assertEquals("500", new AppPreferences("prefs").get("hiscore", "0"));
		menu(1);
		assertEquals(0, c.hiscore);
		assertEquals("0", new AppPreferences("prefs").get("hiscore", "0"));
	}

	// The record format and lookup rules of the preferences

	@Test
	public void preferencesRules() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("rules", true);
		rs.addRecord("a=b=c".getBytes(), 0, 5);
		rs.addRecord("none".getBytes(), 0, 4);
		rs.closeRecordStore();
		AppPreferences prefs = new AppPreferences("rules");
		// Keys match without regard to case, and the value is everything after the first '='.
		assertEquals("b=c", prefs.get("A", "x"));
		// A record without '=' holds no key.
		assertEquals(-1, prefs.find("none"));
		assertEquals("d", prefs.get("new", "d"));
		prefs.sync();
		prefs = new AppPreferences("rules");
		// The default returned for a missing key was stored and written by sync, so the later
		// default is ignored.
		assertEquals("d", prefs.get("NEW", "e"));
		assertEquals("b=c", prefs.get("a", "x"));
	}
}
