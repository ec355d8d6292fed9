/*
 * Counts down to a target Date on a worker thread, updating a label once a second and, when a tray
 * is set, showing tray notices at fixed points. Once the time passes, it runs the system shutdown
 * command with a 30-second delay and exits the JVM. start runs this object's run on a new Thread
 * held in t, and stopThread clears t so the loop ends at its next check.
 */
package brivaVex;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ShutdownThread extends Thread implements Runnable {

	/**
	 * The running worker; volatile so that clearing it from the event thread is seen by the loop.
	 */
	private volatile Thread t;
	private Date shutdownTime;
	private JLabel timeLabel = null;
	private NumberFormat formatter = new DecimalFormat("00");
	/**
	 * Swapped by updateTray from the event thread while the loop reads it.
	 */
	private volatile BrivaVexTray tray = null;

	public ShutdownThread(Date shutdownTime, JLabel timeLabel, BrivaVexTray tray) {
		this.shutdownTime = shutdownTime;
		this.timeLabel = timeLabel;
		this.tray = tray;
	}

	public void start() {
		// A second call does nothing while a worker is set.
		if (t == null) {
			t = new Thread(this);
			t.start();
		}
	}

	public boolean stopThread() {
		t = null;
		return true;
	}

	public void run() {
		Thread me = Thread.currentThread();
		while (me == t) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Re-checking after the sleep means a stop during the sleep skips both the last update
			// and the shutdown.
			if (me != t) {
				break;
			}
			Date now = new Date();
			if (now.getTime() > shutdownTime.getTime()) {
				this.shutDown();
			} else {
				final String time = getSimpleTime(this.shutdownTime, now);
				// The label is changed on the Swing event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						timeLabel.setText(time);
					}
				});
			}
		}
	}

	/**
	 * Splits the remaining milliseconds into whole hours, minutes and seconds; for example,
	 * 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05.
	 */
	private String getSimpleTime(Date shutdownTime, Date now) {
		long diff = shutdownTime.getTime() - now.getTime();
		int h = (int) Math.floor(diff / (60 * 60 * 1000));
		diff = diff - (h * 60 * 60 * 1000);
		int m = (int) Math.floor(diff / (60 * 1000));
		diff = diff - (m * 60 * 1000);
		int s = (int) Math.floor(diff / (1000.0));
		String time = formatter.format(h) + ":" + formatter.format(m) + ":"
				+ formatter.format(s);
		if (this.tray != null) {
			// Notices appear at every tenth minute above 10 (20, 30 and so on) and at each whole
			// minute from 10 down to 1. In the final minute, a notice appears on every tick.
			if (h == 0 && m > 10 && m % 10 == 0 && s == 0) {
				tray.displayMessage(m + " minutes");
			} else if (h == 0 && m > 1 && m <= 10 && s == 0) {
				tray.displayMessage(m + " minutes");
			} else if (h == 0 && m == 1 && s == 0) {
				tray.displayMessage(m + " minute");
			} else if (h == 0 && m == 0) {
				tray.displayMessage(s + " seconds");
			}
		}
		return time;
	}

	private void shutDown() {
		// Asks the operating system's shutdown command to power off in 30 seconds, then exits
		// whether or not the process started.
		String[] command = { "shutdown", "-s", "-t", "30" };
		ProcessBuilder pb = new ProcessBuilder();
		pb.command(command);
		try {
			pb.start();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		System.exit(0);
	}

	public void updateTray(BrivaVexTray tray) {
		this.tray = tray;
	}

}
