package me.pritatec.lukas.Client;

import java.io.FileNotFoundException;

import me.pritatec.lukas.Packets.Version;

public class Main {

	public static Version version = new Version();

	public static void main(String[] args) throws FileNotFoundException {
		GUI.main(args);
	}
}
