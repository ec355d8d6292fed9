/*
 * A fixed-size Swing window where the user enters an hour and a minute and presses the button to
 * start a countdown to that time of day. The button handler builds the target Date from the two
 * fields and passes it to a ShutdownThread, along with the countdown label and the current tray.
 * It then locks the fields and shows the time-left panel. Pressing the button again calls
 * cancelThread, which stops the thread and restores the form. Minimizing hides the window and
 * creates a BrivaVexTray, and restoring drops it; each change reaches a running thread through
 * updateTray, so the thread knows where to send notices.
 */
package brivaVex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BrivaVex extends JFrame implements WindowListener {

	private static final long serialVersionUID = 1L;
	private JPanel jPanel = null;
	private JLabel jLabel = null;
	private JLabel jLabel1 = null;
	private JFormattedTextField jTextField = null;
	private JFormattedTextField jTextField1 = null;
	private JButton jButton = null;
	/**
	 * Both input fields use this pattern, so a committed value such as 7 is shown as 07.
	 */
	private NumberFormat numberFormat = new DecimalFormat("00");
	/**
	 * Parses today's date followed by the field texts joined with a hyphen; for example, hour 22
	 * and minute 5 give the time part 22-5.
	 */
	private DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH-mm");
	/**
	 * Shared by getSimpleTime, which re-applies its pattern on every call.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat();
	/**
	 * Holds the last result computed by getShutdownTime.
	 */
	private Date shutdownTime;
	/**
	 * Null means no countdown is running; the button handler and the window handlers both test it.
	 */
	private ShutdownThread shutdownThread = null;
	private JPanel jPanel1 = null;
	private JLabel jLabel2 = null;
	private JLabel jLabel3 = null;
	/**
	 * Non-null only while the window is minimized to the tray.
	 */
	private BrivaVexTray tray = null;

	public static void main(String[] args) {
		// Builds and shows the window on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				BrivaVex thisClass = new BrivaVex();
				thisClass.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				thisClass.setVisible(true);
			}
		});
	}

	public BrivaVex() {
		super();
		initialize();
	}

	private void initialize() {
		// The window is held at 222 by 222 through its size, its preferred, minimum and maximum
		// sizes, and by being non-resizable.
		this.setSize(222, 222);
		this.setPreferredSize(new Dimension(222, 222));
		this.setName("brivavex");
		this.setMinimumSize(new Dimension(222, 222));
		this.setMaximumSize(new Dimension(222, 222));
		this.setResizable(false);
		this.setTitle("BrivaVex");
		this.setLocationRelativeTo(null);
		this.add(getJPanel(), BorderLayout.CENTER);
		// Registered so that iconifying and deiconifying move the window to and from the tray.
		this.addWindowListener(this);
	}

	/**
	 * Lazily builds the grid: row 0 holds the title, row 1 the hour field, the colon and the
	 * minute field, row 2 the button, and row 3 the hidden time-left panel.
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.insets = new Insets(20, 0, 10, 0);
			gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints3.gridwidth = 4;
			gridBagConstraints3.gridy = 3;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.anchor = GridBagConstraints.WEST;
			gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints2.insets = new Insets(20, 20, 0, 20);
			gridBagConstraints2.gridwidth = 3;
			gridBagConstraints2.gridy = 2;

			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.fill = GridBagConstraints.BOTH;
			gridBagConstraints1.gridy = 1;
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.insets = new Insets(0, 3, 0, 50);
			gridBagConstraints1.gridx = 2;

			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.insets = new Insets(0, 50, 0, 3);
			gridBagConstraints.gridx = 0;

			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.gridx = 1;
			gridBagConstraints21.gridy = 1;
			jLabel1 = new JLabel();
			jLabel1.setText(":");
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 0;
			gridBagConstraints11.gridwidth = 3;
			gridBagConstraints11.insets = new Insets(10, 0, 20, 0);
			gridBagConstraints11.gridy = 0;
			jLabel = new JLabel();
			jLabel.setText("Shutdown time:");
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			jPanel.add(jLabel, gridBagConstraints11);
			jPanel.add(jLabel1, gridBagConstraints21);
			jPanel.add(getJTextField(), gridBagConstraints);
			jPanel.add(getJTextField1(), gridBagConstraints1);
			jPanel.add(getJButton(), gridBagConstraints2);
			jPanel.add(getJPanel1(), gridBagConstraints3);
		}
		return jPanel;
	}

	private JFormattedTextField getJTextField() {
		if (jTextField == null) {
			jTextField = new JFormattedTextField(this.numberFormat);
		}
		return jTextField;
	}

	private JFormattedTextField getJTextField1() {
		if (jTextField1 == null) {
			jTextField1 = new JFormattedTextField(this.numberFormat);
			jTextField1.setMinimumSize(new Dimension(100, 20));
		}
		return jTextField1;
	}

	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton();
			jButton.setText("shutdown");
			jButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A null thread means the form is idle, so this press starts a countdown;
					// otherwise the press cancels the running one.
					if (shutdownThread == null) {
						// Leaves the form unchanged when no target time can be built.
						if(getShutdownTime() == null) {
							return;
						}
						((JButton)e.getSource()).setText("STOP");
						// Passes the tray as it is now; the window handlers replace it later
						// through updateTray.
						shutdownThread = new ShutdownThread(getShutdownTime(), jLabel3, tray);
						shutdownThread.start();
						getJTextField().setEnabled(false);
						getJTextField1().setEnabled(false);
						jLabel3.setText(" ");
						getJPanel1().setVisible(true);
						// Revalidates so the newly shown panel takes space in the layout.
						getJPanel1().getParent().validate();
						System.out.println(getShutdownTime());
					} else {
						cancelThread();
					}
				}
			});
		}
		return jButton;
	}
	
	/**
	 * Parses today's date plus the hour-minute text. If that moment has already passed, it uses
	 * the same time on the date of now plus 24 hours. For example, at 23:00, entering 7 and 30
	 * gives 07:30 the next day. Returns null when parsing fails.
	 */
	private Date getShutdownTime() {
		if(this.getJTextField().getText().trim() == "" && this.getJTextField1().getText().trim() == ""){
			return null;
		}
		String shutdown = this.getJTextField().getText() + "-" +this.getJTextField1().getText();
		try {
			this.shutdownTime = this.dfm.parse(this.getSimpleTime("yyyy-MM-dd") + " " + shutdown);
			Date now = new Date();
			// time already passed today, so schedule it for tomorrow
			if(now.getTime() > shutdownTime.getTime()) {
				SimpleDateFormat sdf = new SimpleDateFormat();
				sdf.applyPattern("yyyy-MM-dd");
				// Adding 86,400,000 ms to now and formatting it as a date gives the next day's
				// date string.
				shutdownTime = this.dfm.parse(sdf.format(now.getTime() + 24*60*60*1000 ) + " " + shutdown);
			} else {
				shutdownTime = this.dfm.parse(this.getSimpleTime("yyyy-MM-dd") + " " + shutdown);
			}
		} catch (ParseException e) {
			return null;
		}
		return shutdownTime;
	}
	
	private String getSimpleTime(String pattern) {
		sdf.applyPattern(pattern);
		return sdf.format(new Date());
	}
	/**
	 * jLabel3, the label the countdown writes to, is created here; getJPanel calls this during
	 * construction, before the button can pass jLabel3 to a thread.
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints5.gridy = 1;
			jLabel3 = new JLabel();
			jLabel3.setText(" ");
			GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
			gridBagConstraints23.gridx = 0;
			gridBagConstraints23.gridy = 0;
			jLabel2 = new JLabel();
			jLabel2.setText("Time left:");
			jPanel1 = new JPanel();
			jPanel1.setLayout(new GridBagLayout());
			jPanel1.add(jLabel2, gridBagConstraints23);
			jPanel1.add(jLabel3, gridBagConstraints5);
			jPanel1.setVisible(false);
		}
		return jPanel1;
	}

	public void windowActivated(WindowEvent arg0) {
	}

	public void windowClosed(WindowEvent arg0) {
	}

	public void windowClosing(WindowEvent arg0) {
    }

	public void windowDeactivated(WindowEvent arg0) {
	}

	/**
	 * Dropping the tray and telling the thread stops balloon notices while the window is visible.
	 */
	public void windowDeiconified(WindowEvent arg0) {
		this.toFront();
		this.requestFocus();
		this.tray = null;
		if(shutdownThread != null)
			shutdownThread.updateTray(null);
	}

	public void windowIconified(WindowEvent arg0) {
		// Once hidden, the window can be reached again only through the tray icon.
		this.setVisible(false);
		// Creates at most one tray per minimize.
		if(tray == null){
			tray = new BrivaVexTray(this);
			if(shutdownThread != null)
				shutdownThread.updateTray(tray);
		}
	}

	public void windowOpened(WindowEvent arg0) {
	}
	
	/**
	 * Called by the button and by the tray's Stop item. Any exception from stopping, including a
	 * NullPointerException when no countdown is running, is ignored, so the form is still reset.
	 */
	public void cancelThread() {
		try {
			// stopThread only clears the worker reference; the countdown loop notices within about
			// one second.
			this.shutdownThread.stopThread();
		} catch (Exception e) {
			
		}
		this.shutdownThread = null;
		getJTextField().setEnabled(true);
		getJTextField1().setEnabled(true);
		this.getJPanel1().setVisible(false);
		this.jLabel3.setText("");
		this.jButton.setText("Shutdown");
	}

}
