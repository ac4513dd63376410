package me.pritatec.lukas.Client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Main Display Class.
 */
public class GUI {

	private JFrame frame;
	private int width = 1240, height = 720; // Window Size
	public static Client client; // The Client
	public static JProgressBar bar; // Client statusbar
	public static JList<String> programs, versions; // Lists of versions and programs

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		client = new Client();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// Create GUI Window and display it
					GUI window = new GUI();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public GUI() {
		initialize();
	}

	private void initialize() {
		frame = new JFrame();
		frame.setResizable(false); // Make the Frame not resizeable
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); // Make the Frame automatically exit the System
		// On close.
		frame.setBounds((1920 - width) / 2, (1080 - height) / 2, width, height);
		frame.setTitle("Downloader");
		// Create panel
		JPanel panel = new JPanel();
		frame.getContentPane().add(panel, BorderLayout.CENTER);
		panel.setLayout(null);
		// Create Label
		JLabel label = new JLabel("Downloader");
		label.setBounds(0, 0, width, 40);
		panel.add(label);
		// Create Status Bar
		bar = new JProgressBar(0, 10000);
		bar.setValue(0);
		bar.setBounds(0, 640, width, 40);
		panel.add(bar);
		// Create Download Button
		JButton button = new JButton("Start Download");
		button.setBounds(width / 2 - 100, 580, 200, 40);
		panel.add(button);
		// Create Program List
		programs = new JList<>();
		programs.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		programs.setLayoutOrientation(JList.VERTICAL);
		programs.setVisibleRowCount(-1);
		versions = new JList<>();
		versions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		versions.setLayoutOrientation(JList.VERTICAL);
		versions.setVisibleRowCount(-1);
		// Create Program Listener on click, get Versions for the selected Object from the Program List
		long[] lastChange = new long[]{System.currentTimeMillis()}; // Make and debounce the methods being called
		// with 100ms time between executions, fixes multi clicks being registered as two clicks
		programs.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting() && lastChange[0] + 100 < System.currentTimeMillis()) {
					System.err.println("Clicked");
					int index = programs.getSelectedIndex();
					client.sendObject("--versions " + programs.getSelectedValue()); // Sends Get Versions command to
					programs.setSelectedIndex(index);
					// client
					lastChange[0] = System.currentTimeMillis(); // Update lastChanged timestamp
				}
			}
		});
		JScrollPane programScroller = new JScrollPane(programs);
		programScroller.setPreferredSize(new Dimension(250, 80));
		programScroller.setBounds(0, 0, 200, 560);
		panel.add(programScroller);
		JScrollPane versionScroller = new JScrollPane(versions);
		versionScroller.setPreferredSize(new Dimension(250, 80));
		versionScroller.setBounds(300, 0, 200, 560);
		panel.add(versionScroller);
		// Set colors for element
		label.setForeground(Color.WHITE);
		panel.setBackground(Color.DARK_GRAY);
		button.setBackground(Color.DARK_GRAY);
		button.setForeground(Color.WHITE);
		bar.setBackground(Color.DARK_GRAY);
		bar.setForeground(Color.GRAY);
		// Create IP text Field
		JTextField ipAddress = new JTextField("localhost");
		ipAddress.setBounds(600, 20, 200, 20);
		panel.add(ipAddress);
		// Create Connection Button
		JButton connect = new JButton("Connect");
		connect.setBounds(600, 50, 200, 20);
		panel.add(connect);
		// Disable Download Button until a connection is made
		button.setEnabled(false);
		// Set colors
		connect.setBackground(Color.DARK_GRAY);
		connect.setForeground(Color.WHITE);
		programs.setBackground(Color.DARK_GRAY);
		programs.setForeground(Color.WHITE);
		versions.setBackground(Color.DARK_GRAY);
		versions.setForeground(Color.WHITE);
		connect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Create action on click on the connection button, tries to connect to a server
				// and if successful requests the programs, disables the Connect Button and enables the Download Button
				if (client.connect(ipAddress.getText())) {
					client.sendObject("--requestPrograms");
					button.setEnabled(true);
					connect.setEnabled(false);
				} else {
					button.setEnabled(false);
					connect.setEnabled(true);
				}
			}
		});
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Request a download from the selected program and selected version
				client.sendObject("--download " + programs.getSelectedValue() + "/" + versions.getSelectedValue());
			}
		});
		// Init Complete
		System.out.println("Init Complete");
	}
}
