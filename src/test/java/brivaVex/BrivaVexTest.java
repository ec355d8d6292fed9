/*
 * Tests the BrivaVex shutdown timer through its Swing window, its tray icon and ShutdownThread.
 * Each test gets a freshly started window in open() and drives it on the event dispatch thread via
 * edt(). Widgets are located by type and text rather than held as references. Tests that need a
 * real shutdown run main() in a child JVM with the stubs directory first on PATH, then read back
 * whatever lines land in the file named by SHUTDOWN_LOG.
 */
package brivaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BrivaVexTest {

	private BrivaVex frame = null;

	/** Child JVM: a countdown that ends in 1.5 seconds or, with "stop", one stopped in its last second. */
	public static void main(String[] args) throws Exception {
		ShutdownThread thread = new ShutdownThread(new Date(System.currentTimeMillis() + (args.length == 0 ? 1500 : 500)), new JLabel(), null);
		thread.start();
		if (args.length > 0) {
			Thread.sleep(200);
			thread.stopThread();
			Thread.sleep(1500);
			System.exit(2);
		}
	}

	@Before
	public void open() throws Exception {
		// The empty edt() call returns only after events already queued by main() have run, so the
		// window is showing before the frame search.
		BrivaVex.main(new String[0]);
		edt(() -> {
		});
		// Windows from earlier tests were disposed in close() and are no longer showing, so only
		// the one just opened is picked.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof BrivaVex && f.isShowing()) {
				frame = (BrivaVex) f;
			}
		}
	}

	@After
	public void close() throws Exception {
		// Stops a running countdown and clears every tray icon before disposing, so no thread or
		// icon carries over into the next test.
		edt(() -> {
			if (button().getText().equals("STOP")) {
				button().doClick();
			}
			for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
				SystemTray.getSystemTray().remove(icon);
			}
			frame.dispose();
		});
	}

	@Test
	public void startOpensTheWindow() {
		assertEquals("BrivaVex", frame.getTitle());
		assertEquals(2, fields().size());
		assertEquals("", fields().get(0).getText());
		assertEquals("", fields().get(1).getText());
		assertEquals("shutdown", button().getText());
	}

	@Test
	public void scheduleCountsDown() throws Exception {
		Calendar at = schedule(3);
		assertEquals("STOP", button().getText());
		assertFalse(fields().get(0).isEnabled());
		assertFalse(fields().get(1).isEnabled());
		assertTrue(timeLeft().getParent().isVisible());
		long left = secondsOf(countdown());
		// The target is rounded down to a whole minute, so schedule(3) lies between two and three
		// minutes ahead. The label must match the true remaining seconds within two seconds.
		assertEquals((at.getTimeInMillis() - System.currentTimeMillis()) / 1000, left, 2);
	}

	@Test
	public void passedTimeCountsToTomorrowAndEmptyFieldsStartNothing() throws Exception {
		// Clicking with both fields empty must leave the button unchanged.
		edt(() -> button().doClick());
		assertEquals("shutdown", button().getText());
		// Two minutes ago has already passed today, so the countdown must run to that time
		// tomorrow, a little under 24 hours away, which is more than 23 × 3600 seconds.
		schedule(-2);
		assertTrue(secondsOf(countdown()) > 23 * 3600);
	}

	@Test
	public void stopEndsTheCountdown() throws Exception {
		schedule(3);
		countdown();
		edt(() -> button().doClick());
		assertEquals("Shutdown", button().getText());
		assertTrue(fields().get(0).isEnabled());
		assertTrue(fields().get(1).isEnabled());
		assertFalse(timeLeft().getParent().isVisible());
		// Waiting over a second lets any tick already in progress land. The label must then stay
		// frozen for the whole 2.5 s check.
		Thread.sleep(1100);
		assertFalse(countdownChangesFrom(countdownLabel().getText()));
		assertEquals(Collections.emptyList(), shutdownsOfChild(2, "stop"));
	}

	@Test
	public void atTheTimeRunsShutdownAndExits() throws Exception {
		assertEquals(Collections.singletonList("shutdown -s -t 30"), shutdownsOfChild(0));
	}

	@Test
	public void minimiseMovesTheWindowToTheTray() throws Exception {
		schedule(3);
		edt(() -> frame.windowIconified(null));
		assertFalse(frame.isVisible());
		TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
		assertEquals(1, icons.length);
		assertEquals("BrivaVex", icons[0].getToolTip());
		PopupMenu menu = icons[0].getPopupMenu();
		assertEquals(2, menu.getItemCount());
		assertEquals("Stop", menu.getItem(0).getLabel());
		assertEquals("Exit", menu.getItem(1).getLabel());
	}

	@Test
	public void trayWarnsAsTheTimeNears() throws Exception {
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		// The overridden displayMessage records each warning instead of showing a balloon, so the
		// text can be checked.
		BrivaVexTray tray = new BrivaVexTray(frame) {
			public void displayMessage(String simpleTime) {
				messages.add(simpleTime);
			}
		};
		// Targets 121.5 s and 10.5 s ahead are expected to produce "2 minutes" and "9 seconds"
		// within the two-second poll below.
		ShutdownThread minutes = new ShutdownThread(new Date(System.currentTimeMillis() + 121500), new JLabel(), tray);
		ShutdownThread seconds = new ShutdownThread(new Date(System.currentTimeMillis() + 10500), new JLabel(), tray);
		minutes.start();
		seconds.start();
		for (int i = 0; i < 20 && messages.size() < 2; i++) {
			Thread.sleep(100);
		}
		minutes.stopThread();
		seconds.stopThread();
		assertTrue(messages.toString(), messages.contains("2 minutes"));
		assertTrue(messages.toString(), messages.contains("9 seconds"));
	}

	@Test
	public void trayIconStopsOrRestores() throws Exception {
		schedule(3);
		edt(() -> frame.windowIconified(null));
		MenuItem stop = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu().getItem(0);
		// Invokes the menu item's listeners directly, as a click on "Stop" would. This must stop
		// the countdown, remove the icon and bring the window back.
		edt(() -> fire(stop.getActionListeners(), stop.getActionCommand()));
		assertEquals("Shutdown", button().getText());
		assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
		assertTrue(frame.isVisible());

		edt(() -> frame.windowDeiconified(null));
		schedule(3);
		edt(() -> frame.windowIconified(null));
		TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		// The icon's own action restores the window without stopping. The countdown must keep
		// ticking afterwards.
		edt(() -> fire(icon.getActionListeners(), icon.getActionCommand()));
		assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
		assertTrue(frame.isVisible());
		assertEquals("STOP", button().getText());
		assertTrue(countdownChangesFrom(countdown()));
	}

	/**
	 * Fills the hour and minute fields as two-digit 24-hour values for now plus the given minutes,
	 * with seconds zeroed, then clicks the button. It returns that target so callers can compare
	 * the countdown with it.
	 */
	private Calendar schedule(int minutes) throws Exception {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutes);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		edt(() -> {
			fields().get(0).setText(String.format("%02d", at.get(Calendar.HOUR_OF_DAY)));
			fields().get(1).setText(String.format("%02d", at.get(Calendar.MINUTE)));
			button().doClick();
		});
		return at;
	}

	private static List<String> shutdownsOfChild(int exitValue, String... args) throws Exception {
		File log = File.createTempFile("shutdown", ".log");
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-cp", "target/classes" + File.pathSeparator + "target/test-classes", BrivaVexTest.class.getName());
		pb.command().addAll(Arrays.asList(args));
		pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("SHUTDOWN_LOG", log.getPath());
		// The child shares this console for its output. The test fails if it does not exit within
		// 10 seconds or exits with a value other than the one expected.
		Process p = pb.inheritIO().start();
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		assertEquals(exitValue, p.exitValue());
		// Polls the log for up to two seconds in case it is written after exit. An empty log after
		// that yields an empty list.
		for (int i = 0; i < 20 && log.length() == 0; i++) {
			Thread.sleep(100);
		}
		List<String> shutdowns = Files.readAllLines(log.toPath());
		log.delete();
		return shutdowns;
	}

	private static void edt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	private String countdown() throws InterruptedException {
		// Waits up to two seconds for the label to show HH:MM:SS, returning whatever it shows
		// after that.
		for (int i = 0; i < 20 && !countdownLabel().getText().matches("\\d\\d:\\d\\d:\\d\\d"); i++) {
			Thread.sleep(100);
		}
		return countdownLabel().getText();
	}

	private boolean countdownChangesFrom(String text) throws InterruptedException {
		for (int i = 0; i < 25 && text.equals(countdownLabel().getText()); i++) {
			Thread.sleep(100);
		}
		return !text.equals(countdownLabel().getText());
	}

	/**
	 * For example, "01:02:03" gives 3600 + 120 + 3 = 3723 seconds.
	 */
	private static long secondsOf(String time) {
		String[] hms = time.split(":");
		return Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
	}

	private static void fire(ActionListener[] listeners, String command) {
		for (ActionListener l : listeners) {
			// Each listener receives an event whose source is itself, with the component's action
			// command.
			l.actionPerformed(new ActionEvent(l, ActionEvent.ACTION_PERFORMED, command));
		}
	}

	private JLabel timeLeft() {
		for (JLabel label : find(frame, JLabel.class)) {
			if (label.getText().equals("Time left:")) {
				return label;
			}
		}
		return null;
	}

	private JLabel countdownLabel() {
		// The countdown is the second child of the container holding the "Time left:" label.
		return (JLabel) timeLeft().getParent().getComponent(1);
	}

	private JButton button() {
		return find(frame, JButton.class).get(0);
	}

	private List<JFormattedTextField> fields() {
		return find(frame, JFormattedTextField.class);
	}

	/**
	 * Searches depth-first in component order and does not look inside a component that already
	 * matched. This is why button() gets the window's first JButton.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			} else if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}
}
