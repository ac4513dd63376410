/*
 * Holds the version sent in the handshake and starts the GUI.
 */
package me.pritatec.lukas.Client;

import me.pritatec.lukas.Packets.Version;

public class Main {

	public static Version version = new Version();

	public static void main(String[] args) {
		GUI.main(args);
	}
}
