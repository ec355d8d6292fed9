/*
 * Puts a tray icon with Stop and Exit items on the system tray while the main window is minimized,
 * and shows ShutdownThread's countdown notices as warning balloons. Any action on the icon or a
 * menu item removes the icon and brings the window back. Exit ends the program instead, and Stop
 * first cancels the countdown.
 */
package brivaVex;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.plaf.metal.MetalIconFactory;

public class BrivaVexTray implements ActionListener {

	private BrivaVex jFrame = null;
	private TrayIcon icon = null;

	public BrivaVexTray(BrivaVex jFrame) {
		this.jFrame = jFrame;

		// The icon is always null in a new object, so this branch always runs.
		if (icon == null) {
			icon = new TrayIcon(getImage(), "BrivaVex", createPopupMenu());
			icon.addActionListener(this);
		}
		
		try {
			// If adding fails, the stack trace is printed and no icon is shown.
			SystemTray.getSystemTray().add(icon);
		} catch (AWTException e1) {
			e1.printStackTrace();
		}
	}

	private Image getImage() throws HeadlessException {
		// Loads hourglass.png from the class's own package and falls back to a painted Metal
		// computer icon when the image is null.
		URL url = getClass().getResource("hourglass.png");
		Image img = Toolkit.getDefaultToolkit().getImage(url);
		System.out.println(this.getClass() + " " + url);
		if (img == null) {
			Icon defaultIcon = MetalIconFactory.getTreeComputerIcon();
			img = new BufferedImage(defaultIcon.getIconWidth(),
					defaultIcon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR_PRE);
			defaultIcon.paintIcon(new Panel(), img.getGraphics(), 0, 0);
		}
		return img;
	}

	private PopupMenu createPopupMenu() throws HeadlessException {
		final PopupMenu menu = new PopupMenu();
		MenuItem exit = new MenuItem("Exit");
		exit.addActionListener(this);
		exit.setActionCommand("exit");
		MenuItem stop = new MenuItem("Stop");
		stop.addActionListener(this);
		stop.setActionCommand("stop");
		menu.add(stop);
		menu.add(exit);
		return menu;
	}
	
	

	public void actionPerformed(ActionEvent arg0) {
		if(arg0.getActionCommand() == "exit"){
			System.exit(0);
		} else if (arg0.getActionCommand() == "stop") {
			this.jFrame.cancelThread();
		}
		// Runs for every action other than Exit, including a click on the icon itself.
		SystemTray.getSystemTray().remove(icon);
		this.jFrame.setVisible(true);
		this.jFrame.setExtendedState(Frame.NORMAL);
	}

	/**
	 * The balloon body is the text built by ShutdownThread, such as "5 minutes".
	 */
	public void displayMessage(String simpleTime) {
		icon.displayMessage("Shutdown in: ", simpleTime, TrayIcon.MessageType.WARNING);
	}

}
