import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

// Game canvas: runs the game thread, draws the playfield and the console, and owns the root menu

public class HyperoidCanvas extends Canvas implements Runnable, CommandListener
{
	private Display display = null;
	private List menu = null;
	private AppPreferences prefs = null;
	private Vector console = new Vector();
	private Random random = new Random();
	private int rate = 30;
	private volatile boolean running = false;
	/**
	 * Starts true so isDone reports an ended thread before start is ever called.
	 */
	private volatile boolean done = true;

	// Ship as x, y, dx, dy, heading; rocks as x, y, dx, dy, size; shots as x, y, dx, dy, frames left
	double[] ship = null;
	Vector rocks = new Vector();
	Vector shots = new Vector();
	boolean left, right, thrust;
	int score, lives, hiscore, level;

	// Construct the canvas for a display

	public HyperoidCanvas(Display display)
	{
		this.display = display;
		menu = new List("Hyperoid", List.IMPLICIT, new String[] {"Continue", "Reset", "Quit"}, null);
		menu.setCommandListener(this);
	}

	// Set the frame rate, read the high score and start a new game

	public void init(int rate)
	{
		this.rate = rate;
		prefs = new AppPreferences("prefs");
		hiscore = Integer.parseInt(prefs.get("hiscore", "0"));
		newGame();
	}

	// Start the game thread

	public void start()
	{
		running = true;
		done = false;
		new Thread(this).start();
	}

	// Ask the game thread to end

	public void stop()
	{
		running = false;
	}

	// True once the game thread has ended

	public boolean isDone()
	{
		return done;
	}

	// The game thread: play goes on while the canvas is shown; the preferences are synced at the end

	public void run()
	{
		while (running) {
			if (isShown()) tick();
			repaint();
			try {
				// Rate must be from 1 to 1000: 30 gives a 33 ms sleep, 0 divides by zero, and
				// above 1000 the sleep is 0.
				Thread.sleep(1000 / rate);
			} catch (InterruptedException e) {
			}
		}
		// The thread syncs the preferences once the loop ends, so Quit waits on done before the
		// MIDlet dies.
		prefs.sync();
		done = true;
	}

	// Pause play and show the root menu

	public void showRootMenu()
	{
		display.setCurrent(menu);
	}

	// Root menu: Continue, Reset the preferences, or Quit

	public void commandAction(Command c, Displayable s)
	{
		int i = menu.getSelectedIndex();
		if (i == 1) {
			prefs.reset();
			hiscore = 0;
		}
		// Continue and Reset both go back to the canvas; only Quit ends the thread.
		if (i < 2) {
			display.setCurrent(this);
		} else {
			stop();
			// Spins until run has synced the preferences and set done.
			while (!done) {
				Thread.yield();
			}
			HyperoidMidlet.die();
		}
	}

	// Keep the last few console lines for drawing

	public synchronized void conPrint(String msg)
	{
		console.addElement(msg);
		if (console.size() > 4) console.removeElementAt(0);
		repaint();
	}

	// Start a new game at the first level

	synchronized void newGame()
	{
		score = 0;
		lives = 3;
		level = 0;
		ship = new double[] {getWidth() / 2, getHeight() / 2, 0, 0, 0};
		rocks.removeAllElements();
		shots.removeAllElements();
	}

	// A rock of a size at a place, drifting in a random direction

	private double[] rock(double x, double y, double size)
	{
		double a = random.nextDouble() * 2 * Math.PI;
		// Speed is (4 - size) / 2, so size 3 drifts 0.5 a frame and size 1 drifts 1.5.
		return new double[] {x, y, Math.sin(a) * (4 - size) / 2, Math.cos(a) * (4 - size) / 2, size};
	}

	// Move a thing by its speed, wrapping round at the edges

	private void move(double[] o)
	{
		// Adding the width first keeps the result non-negative, since Java's % keeps the
		// dividend's sign; this holds while a speed is under the width.
		o[0] = (o[0] + o[2] + getWidth()) % getWidth();
		o[1] = (o[1] + o[3] + getHeight()) % getHeight();
	}

	// True when two things are nearer than a distance

	private boolean near(double[] a, double[] b, double d)
	{
		return (a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) < d * d;
	}

	// Advance the game by one frame

	synchronized void tick()
	{
		// Nothing moves while the game is over; FIRE starts a new game.
		if (lives == 0) return;
		if (rocks.isEmpty()) {
			level++;
			for (int i = 0; i < level + 2; i++) {
				// New rocks appear on the column half a screen across from the ship, level + 2 of
				// them, so level 1 brings 3.
				rocks.addElement(rock((ship[0] + getWidth() / 2) % getWidth(), random.nextInt(getHeight()), 3));
			}
		}
		if (left) ship[4] -= 0.2;
		if (right) ship[4] += 0.2;
		if (thrust) {
			ship[2] += Math.sin(ship[4]) * 0.3;
			ship[3] -= Math.cos(ship[4]) * 0.3;
		}
		// Drag of 2% a frame, so the ship coasts to a stop.
		ship[2] *= 0.98;
		ship[3] *= 0.98;
		move(ship);
		// Walks backwards so removing an element never skips the next one.
		for (int i = shots.size() - 1; i >= 0; i--) {
			double[] s = (double[])shots.elementAt(i);
			move(s);
			if (--s[4] <= 0) shots.removeElementAt(i);
		}
		// Backwards as well, so split pieces appended at the end are not tested until the next
		// frame.
		for (int i = rocks.size() - 1; i >= 0; i--) {
			double[] r = (double[])rocks.elementAt(i);
			move(r);
			boolean hit = false;
			for (int j = shots.size() - 1; j >= 0 && !hit; j--) {
				// Hit radius is size * 6, the same as the drawn radius: 18 for size 3.
				hit = near((double[])shots.elementAt(j), r, r[4] * 6);
				if (hit) shots.removeElementAt(j);
			}
			if (hit || near(ship, r, r[4] * 6 + 4)) {
				// The rock splits, whether a shot or the ship hit it
				rocks.removeElementAt(i);
				for (int k = 0; k < 2 && r[4] > 1; k++) {
					rocks.addElement(rock(r[0], r[1], r[4] - 1));
				}
				if (hit) {
					// Smaller rocks score more: size 3 gives 25, 2 gives 50, 1 gives 75.
					score += (4 - (int)r[4]) * 25;
				} else if (--lives > 0) {
					ship = new double[] {getWidth() / 2, getHeight() / 2, 0, 0, 0};
				} else if (score > hiscore) {
					hiscore = score;
					prefs.set("hiscore", "" + score);
					prefs.sync();
				}
			}
		}
	}

	// Game actions: LEFT and RIGHT turn and UP thrusts while held; FIRE shoots, or starts a new game

	protected void keyPressed(int keyCode)
	{
		key(getGameAction(keyCode), true);
	}

	// A released key stops its action

	protected void keyReleased(int keyCode)
	{
		key(getGameAction(keyCode), false);
	}

	// Hold or release a game action

	synchronized void key(int action, boolean down)
	{
		if (action == LEFT) left = down;
		if (action == RIGHT) right = down;
		if (action == UP) thrust = down;
		if (action == FIRE && down) {
			if (lives == 0) {
				newGame();
			} else if (shots.size() < 4) {
				double sin = Math.sin(ship[4]), cos = Math.cos(ship[4]);
				// The shot starts at the nose, 8 px out, moving at the ship's speed plus 5, and
				// lives 20 frames.
				shots.addElement(new double[] {ship[0] + sin * 8, ship[1] - cos * 8, ship[2] + sin * 5, ship[3] - cos * 5, 20});
			}
		}
	}

	// Draw the playfield, the score line and the console

	protected synchronized void paint(Graphics g)
	{
		int w = getWidth(), h = getHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(0xffffff);
		for (int i = 0; i < rocks.size(); i++) {
			double[] r = (double[])rocks.elementAt(i);
			int d = (int)r[4] * 12;
			g.drawArc((int)r[0] - d / 2, (int)r[1] - d / 2, d, d, 0, 360);
		}
		for (int i = 0; i < shots.size(); i++) {
			double[] s = (double[])shots.elementAt(i);
			g.fillRect((int)s[0], (int)s[1], 2, 2);
		}
		if (lives > 0) {
			// Four points, the last repeating the nose, so three lines close the triangle.
			int[] p = new int[8];
			for (int i = 0; i < 8; i += 2) {
				// Nose, back right, back left, and the nose again
				double a = ship[4] + (i == 2 ? 2.5 : i == 4 ? -2.5 : 0), r = i % 6 == 0 ? 8 : 6;
				p[i] = (int)(ship[0] + Math.sin(a) * r);
				p[i + 1] = (int)(ship[1] - Math.cos(a) * r);
			}
			for (int i = 0; i < 6; i += 2) {
				g.drawLine(p[i], p[i + 1], p[i + 2], p[i + 3]);
			}
		} else {
			g.drawString("GAME OVER - FIRE", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
		}
		g.drawString("Score " + score + "  Lives " + lives + "  Hi " + hiscore, 0, h, Graphics.BOTTOM | Graphics.LEFT);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0x808080);
		for (int i = 0; i < console.size(); i++) {
			g.drawString((String)console.elementAt(i), 0, i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
