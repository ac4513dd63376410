/*
 * Serves one client connection over Java object streams. The constructor opens a filtered input
 * stream and an output stream on the socket. readMessages then runs a version handshake and
 * answers text commands for the program list, a program's versions and chunked file downloads, all
 * looked up in the version index that Main loads. close clears the running flag the command loop
 * checks, then closes the socket and streams; Server's session thread calls readMessages first and
 * close after it.
 */
package me.pritatec.lukas.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.pritatec.lukas.Packets.Data;
import me.pritatec.lukas.Packets.LoginResult;
import me.pritatec.lukas.Packets.Version;

public class ConnectedClient {
    private Socket clientSocket;
    private ObjectInputStream in;
    private ObjectOutputStream out;
    private int id;
    /**
     * Cleared by close; the command loop in readMessages stops at its next check once this is
     * false.
     */
    private boolean running = true;

    /**
     * Socket keeps reporting true after close once it was connected, and a missing socket also
     * counts as connected here.
     */
    public boolean isConnected() {
        if (clientSocket == null) return true;
        return clientSocket.isConnected();
    }

    public ConnectedClient(Socket clientSocket, int id) {
        this.clientSocket = clientSocket;
        this.id = id;
        try {
            System.out.println("Client " + id + ": Client Connected");
            in = new ObjectInputStream(clientSocket.getInputStream());
            // Accepts classes from java.lang and the packet package and rejects all others, so any
            // other class fails the read with an InvalidClassException, an IOException; it has to
            // be set before the first readObject.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;me.pritatec.lukas.Packets.*;!*"));
            out = new ObjectOutputStream(clientSocket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                while(true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    System.out.println(id + " is active");
                }
            }
        });
    }

    /**
     * The first object must be a Version. A mismatch answers with code 400 and closes; a match
     * answers with code 1 and then serves text commands until close() clears running. Another
     * first object, or streams that failed to open, end the session.
     */
    public void readMessages() {
        Object recieved = null;
        if (in == null || out == null) return;

        try {
            // A first object of another class raises ClassCastException, which is caught below.
            Version version = (Version) in.readObject();
            if (!version.version.equals(Main.version.version)) {
                System.out.println("Version mismatch:");
                System.out.println(" Client: " + version.version);
                System.out.println(" Server: " + Main.version.version);
                System.out.println("Disconnecting.");
                out.writeObject(new LoginResult(400, "Incorrect Version: " + version.version + " Server: " + Main.version.version));
                close();
                return;
            }
            System.out.println("Client correct Version " + version.version);
            out.writeObject(new LoginResult(1, "Success"));
            System.out.println("Done");
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // The Server closes the session once this returns.
            return;
        }

        // running, not isConnected, is what ends this loop, since isConnected stays true after the
        // socket is closed.
        while(clientSocket.isConnected() && running) {
            try {
                recieved = in.readObject();
                // Objects that are not strings are read and ignored; unknown strings are only
                // logged.
                if (recieved instanceof String string) {
                    System.out.println("Client " + id + ": " + string);
                    if (string.equals("--requestPrograms")) {
                        List<String> returnVal = new ArrayList<>();
                        returnVal.add("--availablePrograms");
                        // The index's programs entry is read as a list of names, so the reply
                        // looks like [--availablePrograms, a, b].
                        for (String s : (ArrayList<String>)Main.versionIndex.get("programs")) {
                            returnVal.add(s);
                        }
                        out.writeObject(returnVal);
                    } else if (string.startsWith("--versions")) {
                        // Expects "--versions <program>". An unknown program yields a list holding
                        // only the marker; a missing program ends the session.
                        String program = string.substring("--versions ".length());
                        HashMap<String, Object> programVersionMap = (HashMap<String, Object>) Main.versionIndex.get("versions");
                        List<String> versions = new ArrayList<>();
                        versions.add("--availableVersions");
                        for (String s : (ArrayList<String>)programVersionMap.getOrDefault(program, new ArrayList<>())) {
                            versions.add(s);
                        }
                        System.out.println("Found Versions: " + versions);
                        out.writeObject(versions);
                    } else if (string.startsWith("--download")) {
                        // Expects "--download <program>/<version>". An unknown entry maps to an
                        // empty path, the open then throws an IOException, and the session closes,
                        // as it does when the "/" is missing.
                        String entry = string.substring("--download ".length());
                        // For "--download app/1.2", programm is "app" and version is "1.2";
                        // anything after a second slash is dropped.
                        String programm = entry.split("/")[0];
                        String version = entry.split("/")[1];

                        System.out.println("Downloading " + programm + " of version " + version);
                        // The path is looked up under files, then the program, then the version,
                        // each level falling back to an empty default.
                        HashMap<String, Object> programFileMap = (HashMap<String, Object>) Main.versionIndex.getOrDefault("files", new HashMap<>());
                        HashMap<String, Object> versionFileMap = (HashMap<String, Object>) programFileMap.getOrDefault(programm, new HashMap<>());
                        String path = (String) versionFileMap.getOrDefault(version, "");
                        File file = new File(path);

                        System.out.println("Reading Bytes from " + file.getAbsolutePath());
                        FileInputStream inputStream = new FileInputStream(file);
                        byte[] bytes = inputStream.readAllBytes();
                        inputStream.close();
                        System.out.println("Sending Bytes " + bytes.length);

                        // With 4096 bytes per packet, a 10000-byte file gives 1 + 2 = 3 packets of
                        // 4096, 4096 and 1808 bytes; a size that is an exact multiple, or zero,
                        // ends with one empty chunk.
                        int packets = (1+bytes.length/Main.bytesPerPacket);
                        System.out.println("Packets " + packets);

                        // header: total size, packet count and file name, then the file in chunks
                        int bytesLeft = bytes.length;
                        out.writeObject("--download");
                        // The ints go out as primitive data between objects, so the reader must
                        // take marker, size, count and name in this order before the chunks.
                        out.writeInt(bytesLeft);
                        out.writeInt(packets);
                        out.writeObject(file.getName());
                        for (int packet = 0; packet < packets; packet++) {
                            byte[] data = new byte[Main.bytesPerPacket];
                            if (bytesLeft < Main.bytesPerPacket) {
                                data = new byte[bytesLeft];
                            }
                            // Chunk n starts at n times the packet size; only the last one can be
                            // shorter.
                            System.arraycopy(bytes, packet * Main.bytesPerPacket, data, 0, data.length);
                            // The last argument is always the configured packet size, so a short
                            // final chunk's real size is carried only by the array length.
                            out.writeObject(new Data(data, file.getName(), Main.bytesPerPacket));
                            // reset clears the stream's table of written objects, so each chunk is
                            // sent in full rather than as a back-reference and the table does not
                            // grow across chunks.
                            out.reset();
                            bytesLeft -= data.length;
                        }
                        out.writeObject("--save");
                        System.out.println("Done.");
                    }
                }
            } catch (IOException | ClassNotFoundException | IndexOutOfBoundsException e) {
                // A failed read or a malformed command closes the connection, and the cleared
                // running flag ends the loop.
                close();
            }
        }
        System.out.println("Client " + id + ": Client Disconnected");
    }

    /**
     * Runs twice per session, from readMessages and then from Server's session thread; a second
     * close on the socket has no effect.
     */
    public void close() {
        System.out.println(id + " Disconnecting");
        running = false;
        try {
            clientSocket.close();
            if (in != null) in.close();
            if (out != null) out.close();
            // Sets the interrupt flag of the calling thread, which in Server's flow is this
            // session's own thread.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
