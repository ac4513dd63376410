/*
 * Loads the YAML version index from files/versionindex.yml into a static map that client sessions
 * read, then builds the Server, whose constructor keeps accepting connections.
 */
package me.pritatec.lukas.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

import me.pritatec.lukas.Packets.Version;

import org.yaml.snakeyaml.Yaml;

public class Main {

    public static Version version = new Version();

    /**
     * Chunk size in bytes for downloads, also passed along with every Data packet.
     */
    public static int bytesPerPacket = 4096;

    public static Map<String, Object> versionIndex;

    public static Server server;

    public static void main(String[] args) throws FileNotFoundException {
        System.out.println("Starting Server...");
        Yaml yaml = new Yaml();
        InputStream inputStream = new FileInputStream(new File("files/versionindex.yml"));
        versionIndex = yaml.load(inputStream);

        System.out.println(versionIndex);
        server = new Server();
    }
}
