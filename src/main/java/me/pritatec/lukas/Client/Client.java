/*
 * Connects to a download server over object streams, checks the client version, then runs a
 * console writer thread and a reply reader thread that fills the GUI lists and progress bar and
 * saves downloaded files. connect opens the socket and does the version handshake before starting
 * either thread. Both threads and sendObject share the one output stream, guarded by locking on
 * it. A download arrives as a "--download" header, then Data chunks copied into one buffer, then
 * "--save", which writes that buffer under a downloads folder.
 */
package me.pritatec.lukas.Client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import me.pritatec.lukas.Packets.Data;
import me.pritatec.lukas.Packets.LoginResult;
import me.pritatec.lukas.Server.Server;

public class Client {
    private Socket socket = null;
    private ObjectOutputStream out = null;
    private ObjectInputStream in = null;
    private Scanner scanner = null;

    /**
     * Returns true only when the socket opens and the handshake gets through; a refused connection
     * or any exception during the handshake gives false.
     */
    public boolean connect(String ip) {
        try {
            socket = new Socket(ip, Server.PORT);
            // The output stream is built first because its constructor sends the stream header
            // that the peer's input stream constructor waits for.
            out = new ObjectOutputStream(socket.getOutputStream());
            in = new ObjectInputStream(socket.getInputStream());
            // Only classes matching these patterns may be deserialized; any other class is
            // rejected by the final "!*".
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "java.lang.*;java.util.*;me.pritatec.lukas.Packets.*;!*"));
            scanner = new Scanner(System.in);
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        readMessages();
                    } catch (IOException e) {
                        // An IO failure ends only this thread, rethrown unchecked because run
                        // cannot declare it.
                        throw new RuntimeException(e);
                    }
                }
            });
            Thread writer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        writeMessages();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            // The version goes out first, and exactly one reply is read here before the reader
            // thread exists, so that thread never takes this reply.
            try {
                out.writeObject(Main.version);
                Object o = in.readObject();
                if (o instanceof LoginResult packet) {
                    System.out.println(packet.result + " / " + packet.data);
                    // A result other than 1 ends the whole program with that result as exit code;
                    // a reply that is not a LoginResult lets the connection go on.
                    if (packet.result != 1)
                        System.exit(packet.result);
                }
            } catch (Exception ignored) {
                close();
                return false;
            }
            reader.start();
            writer.start();
            return true;
        } catch (IOException e) {
            System.err.println("Connection error: " + e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }

    private void writeMessages() throws IOException {
        if (isNull()) throw new IOException("Not connected!");
        // Each console line is sent as one String object.
        while (socket.isConnected()) {
            String line = scanner.nextLine();
            // The window's buttons write to the same stream from the event thread.
            synchronized (out) {
                out.writeObject(line);
            }
        }
    }

    /**
     * Keeps per-download state in locals (buffer, received and expected chunk counts, file name,
     * start time), reset each time "--download" arrives.
     */
    private void readMessages() throws IOException {
        if (isNull()) throw new IOException("Not connected!");
        in.readAllBytes();
        int totalBytes = 0;
        int packetsRecieved = 0;
        int totalPackets = 0;
        String fileName = "";
        long downloadStart = 0;
        // This one-byte buffer is replaced by one of the announced size when "--download" arrives.
        byte[] bytes = new byte[1];
        while (socket.isConnected()) {
            if (isNull()) continue;
            try {
                Object o = in.readObject();
                if (o instanceof LoginResult packet) {
                    System.out.println(packet.result + " / " + packet.data);
                    if (packet.result != 1)
                        System.exit(packet.result);
                }
                // A list is a tagged reply: its first element names the GUI list to fill, and the
                // rest are the entries.
                if (o instanceof List<?> list && list.size() > 0) {
                    List<String> data = (List<String>) list;
                    switch (data.get(0)) {
                        case "--availablePrograms":
                            // Removing the tag shifts the rest down, so ["--availablePrograms",
                            // "a", "b"] shows "a" and "b".
                            data.remove(0);
                            String[] datas = new String[data.size()];
                            for (int i = 0; i < datas.length; i++) {
                                datas[i] = data.get(i);
                            }
                            GUI.programs.setListData(datas);
                            break;
                        case "--availableVersions":
                            data.remove(0);
                            datas = new String[data.size()];
                            for (int i = 0; i < datas.length; i++) {
                                datas[i] = data.get(i);
                            }
                            GUI.versions.setListData(datas);
                            break;
                        default:
                            break;
                    }
                }
                if (o instanceof Data packet) {
                    byte[] data = (byte[]) packet.data;
                    int i = 0;
                    for (byte b : data) {
                        // Each chunk lands at its number times MAX_SIZE; with MAX_SIZE 1024 the
                        // third chunk (packetsRecieved 2) fills from offset 2048 on.
                        bytes[packetsRecieved * packet.MAX_SIZE + i] = b;
                        i++;
                    }
                    packetsRecieved++;
                    // With 5 of 20 chunks received the bar reads 25.0000%.
                    GUI.bar.setString("Recieved " + packetsRecieved + " / " + totalPackets + String.format(" (%.4f", (float) packetsRecieved / totalPackets * 100f) + "%) " + bytesToMB(packetsRecieved * packet.MAX_SIZE) + "MB / " + bytesToMB(bytes.length) + "MB");
                    GUI.bar.setValue(packetsRecieved);
                }
                if (o instanceof String str) {
                    System.out.println(str);
                    if (str.equals("--download")) {
                        downloadStart = System.currentTimeMillis();
                        packetsRecieved = 0;
                        // The server must follow "--download" with the total byte count, the chunk
                        // count and the file name, in that order, since they are read straight off
                        // the stream.
                        totalBytes = in.readInt();
                        totalPackets = in.readInt();
                        fileName = (String) in.readObject();
                        bytes = new byte[totalBytes];
                        GUI.bar.setMaximum(totalPackets);
                        GUI.bar.setValue(0);
                        GUI.bar.setString("Waiting for download...");
                        GUI.bar.setStringPainted(true);
                    }
                    if (str.equals("--save")) {
                        System.out.println(bytes.length);
                        File downloadDir = new File("downloads");
                        File toSave = new File(downloadDir, fileName);
                        // Canonical paths resolve "..", so a name like "../x" lands outside
                        // downloads and is refused; nothing is written and the loop goes on.
                        if (!isInside(downloadDir, toSave)) {
                            System.err.println("Invalid file name: " + fileName);
                            GUI.bar.setString("Download done, but the file name is invalid: " + fileName);
                            continue;
                        }
                        GUI.bar.setString("Download done, Recieved " + bytes.length + " Bytes. Saving to " + toSave.getAbsolutePath() + " .");
                        // Missing folders and the file are created before opening; an existing
                        // file is overwritten.
                        if (!toSave.exists()) {toSave.getParentFile().mkdirs();toSave.createNewFile();}
                        GUI.bar.setString("Download done, Recieved " + bytes.length + " Bytes. Saving to " + toSave.getAbsolutePath() + " ..");
                        FileOutputStream outputStream = new FileOutputStream(toSave);
                        GUI.bar.setString("Download done, Recieved " + bytes.length + " Bytes. Saving to " + toSave.getAbsolutePath() + " ...");
                        outputStream.write(bytes);
                        outputStream.close();
                        DateFormat dateFormat = new SimpleDateFormat("mm:ss.SSS");
                        // The elapsed milliseconds are formatted as a Date with a
                        // minutes:seconds.millis pattern.
                        Date res = new Date( System.currentTimeMillis() - downloadStart);
                        GUI.bar.setString("Complete at " + bytesToMB(bytes.length) + "MB (" + bytes.length + " Bytes). Saving to " + toSave.getAbsolutePath() + " after " + dateFormat.format(res));
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                // Any read failure, including a class refused by the filter or not found, closes
                // the connection and exits with -1.
                System.err.println("Connection error: " + e.getLocalizedMessage());
                e.printStackTrace();
                try {
                    close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
                System.exit(-1);
            }
        }
    }

    private void close() throws IOException {
        socket.close();
        out.close();
        in.close();
    }

    /**
     * Echoes the object to the console, returns false before any connection, and holds the stream
     * lock so its write cannot interleave with a console line.
     */
    public boolean sendObject(Object o) {
        System.out.println(o);
        if (isNull()) return false;
        try {
            synchronized (out) {
                out.writeObject(o);
            }
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True until connect has set up the socket, both streams and the console scanner.
     */
    private boolean isNull() {
        return socket == null || in == null || out == null || scanner == null;
    }

    private static boolean isInside(File base, File file) throws IOException {
        // The trailing separator keeps a sibling such as "downloads2" from counting as inside
        // "downloads".
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    private String bytesToMB(int bytes) {
        // Divides by 1048576 bytes per MB, so 1572864 bytes gives "1.50".
        return String.format("%.2f", bytes / 1048576.0f);
    }
}
