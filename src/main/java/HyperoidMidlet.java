/*
 * Runs the game as a MIDlet. startApp builds the canvas, adds a Quit command, shows it and starts
 * its thread. pauseApp stops that thread, waits for it to finish and drops the canvas, and
 * destroyApp pauses before ending the app. The static self reference lets any class route log text
 * through conPrint.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class HyperoidMidlet extends MIDlet implements CommandListener
{
	private Display display = null;
	private HyperoidCanvas canvas = null;
	private static HyperoidMidlet self = null;

	protected void startApp() throws MIDletStateChangeException
	{
		self = this;

		// Initialize canvas

		display = Display.getDisplay(this);
		canvas = new HyperoidCanvas(display);
		canvas.init(30);

		Command cmdExit = new Command("Quit", Command.EXIT, 1);
		canvas.addCommand(cmdExit);
		canvas.setCommandListener(this);
		display.setCurrent(canvas);

		// Start thread

		canvas.start();
	}

	protected void pauseApp()
	{
		if (canvas != null) {
			canvas.stop();
			// Wait for the canvas thread to finish
			while (!canvas.isDone()) {
				Thread.yield();
			}
			canvas = null;
		}
		System.gc();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		pauseApp();
		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable s)
	{
		// While a canvas exists, any command, Quit included, opens the root menu instead of
		// exiting.
		if (canvas != null) {
			canvas.showRootMenu();
		} else {
			try {
				destroyApp(true);
			} catch (Exception e) {
				System.out.println("destroyApp exception (" + e.toString() + ")");
			}
		}
	}

	public static void die() { if (self != null) self.notifyDestroyed(); }
	public static void conPrint(String msg) {
		// After pauseApp clears the canvas, messages go to standard output instead.
		if (self.canvas != null) {
			self.canvas.conPrint(msg);
		} else {
			System.out.println(msg);
		}
	}
}
