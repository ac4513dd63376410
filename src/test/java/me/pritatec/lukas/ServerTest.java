/*
 * Tests the server's protocol directly over object streams through Session: the version handshake,
 * program and version queries, and downloads. All tests share the one server that Session starts
 * per JVM, along with its static versionIndex, which some tests extend with temporary-file
 * entries. The download() helper checks the download answer in order: the "--download" marker, the
 * size and packet count as ints, the file name, the Data packets, and then "--save". Tests that
 * expect the server to drop a session check that the next read throws EOFException.
 */
package me.pritatec.lukas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.pritatec.lukas.Packets.Data;
import me.pritatec.lukas.Packets.LoginResult;
import me.pritatec.lukas.Server.ConnectedClient;
import me.pritatec.lukas.Server.Main;

class ServerTest {

    @Test
    void startLoadsTheIndexAndListens() throws Exception {
        try (Session session = Session.loggedIn()) {
            // These values come from the index the server loaded when it started.
            assertEquals(List.of("Hello", "Notes"), Main.versionIndex.get("programs"));
            assertEquals(List.of("0.1"), ((Map<String, Object>) Main.versionIndex.get("versions")).get("Notes"));
        }
    }

    @Test
    void handshakeAcceptsTheSameVersionAndEndsAnother() throws Exception {
        Session.startServer();
        // The Session constructor sends the Version packet, and the server answers with a
        // LoginResult.
        try (Session same = new Session(Main.version.version)) {
            LoginResult result = (LoginResult) same.in.readObject();
            assertEquals(1, result.result);
            assertEquals("Success", result.data);
        }
        try (Session other = new Session("v9.9.9")) {
            LoginResult result = (LoginResult) other.in.readObject();
            // A mismatch answers 400 with both versions in the text; the server then closes the
            // socket, so the next read hits end of stream.
            assertEquals(400, result.result);
            assertEquals("Incorrect Version: v9.9.9 Server: " + Main.version.version, result.data);
            assertThrows(EOFException.class, other.in::readObject);
        }
    }

    @Test
    void programListAnswersEveryProgram() throws Exception {
        try (Session session = Session.loggedIn()) {
            session.out.writeObject("--requestPrograms");
            assertEquals(List.of("--availablePrograms", "Hello", "Notes"), session.in.readObject());
        }
    }

    @Test
    void versionListAnswersTheProgramsVersionsAndTheMarkerAloneForAnUnknownOne() throws Exception {
        try (Session session = Session.loggedIn()) {
            session.out.writeObject("--versions Notes");
            assertEquals(List.of("--availableVersions", "0.1"), session.in.readObject());
            session.out.writeObject("--versions Nothing");
            // An unknown program gets the marker with no versions, not an error.
            assertEquals(List.of("--availableVersions"), session.in.readObject());
        }
    }

    @Test
    void downloadSendsTheFileAndAnUnknownEntryEndsTheSession() throws Exception {
        try (Session session = Session.loggedIn()) {
            // The path is relative to the working directory; this small file fits in one packet.
            assertArrayEquals(Files.readAllBytes(Path.of("files/hello-1.0.txt")), download(session, "Hello/1.0", "hello-1.0.txt", 1));
            // An unknown version of a known program closes the connection instead of answering.
            session.out.writeObject("--download Hello/9.9");
            assertThrows(EOFException.class, session.in::readObject);
        }
    }

    @Test
    void aCommandMissingItsArgumentEndsTheSession() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions that escape server threads are collected here, so the test also proves each
        // bad command ends its session without an uncaught exception.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            for (String command : List.of("--download Hello", "--versions")) {
                try (Session session = Session.loggedIn()) {
                    // With a timeout, a server that neither answers nor closes fails the test
                    // instead of hanging it.
                    session.socket.setSoTimeout(5000);
                    session.out.writeObject(command);
                    assertThrows(EOFException.class, session.in::readObject);
                }
            }
        } finally {
            // Restored in finally so that other tests keep the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(), uncaught);
    }

    @Test
    void aClientThatDropsMidDownloadEndsItsSession(@TempDir Path dir) throws Exception {
        // At 32 << 20 = 33554432 bytes the transfer is still under way when the client drops.
        Files.write(dir.resolve("large.bin"), new byte[32 << 20]);
        Map<String, Object> entries = new HashMap<>();
        entries.put("1", dir.resolve("large.bin").toString());
        ((Map<String, Object>) Main.versionIndex.get("files")).put("Large", entries);
        Session.startServer();
        // Taken after the server starts, so its listener thread is not counted as a session
        // thread.
        Set<Thread> before = sessionThreads();
        Session session = Session.loggedIn();
        session.socket.setSoTimeout(5000);
        session.out.writeObject("--download Large/1");
        // Only the header is read; the rest of the file is left unread.
        assertEquals("--download", session.in.readObject());
        // Linger 0 makes close reset the connection, so the server's next writes fail instead of
        // filling a buffer.
        session.socket.setSoLinger(true, 0);
        session.close();
        // The session thread that served the download must exit, leaving only the threads that
        // were present before.
        Session.await(() -> before.containsAll(sessionThreads()));
    }

    /** The threads that are serving a session at this moment. */
    private static Set<Thread> sessionThreads() {
        // A thread counts as a session thread if any frame of its stack belongs to
        // ConnectedClient.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(ConnectedClient.class.getName())))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    void anExactMultipleOfThePacketSizeAndAnEmptyFileArriveWhole(@TempDir Path dir) throws Exception {
        // Exactly two packets' worth of data is expected to arrive as 3 packets, and an empty file
        // as 1.
        byte[] twoPackets = new byte[2 * Main.bytesPerPacket];
        new Random(7).nextBytes(twoPackets);
        Files.write(dir.resolve("two.bin"), twoPackets);
        Files.write(dir.resolve("empty.bin"), new byte[0]);
        Map<String, Object> entries = new HashMap<>();
        entries.put("two", dir.resolve("two.bin").toString());
        entries.put("empty", dir.resolve("empty.bin").toString());
        ((Map<String, Object>) Main.versionIndex.get("files")).put("Temp", entries);
        try (Session session = Session.loggedIn()) {
            assertArrayEquals(twoPackets, download(session, "Temp/two", "two.bin", 3));
            assertArrayEquals(new byte[0], download(session, "Temp/empty", "empty.bin", 1));
        }
    }

    /** Asks for a download and checks its header, packet count and end marker; returns the bytes. */
    private static byte[] download(Session session, String entry, String fileName, int packets) throws Exception {
        session.out.writeObject("--download " + entry);
        assertEquals("--download", session.in.readObject());
        // The announced size is kept and checked against the bytes actually received.
        int size = session.in.readInt();
        assertEquals(packets, session.in.readInt());
        assertEquals(fileName, session.in.readObject());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < packets; i++) {
            // Each packet's payload is appended in arrival order.
            bytes.write((byte[]) ((Data) session.in.readObject()).data);
        }
        assertEquals("--save", session.in.readObject());
        // The file name and end marker alone do not prove the content is complete, so the total
        // length is checked too.
        assertEquals(size, bytes.size());
        return bytes.toByteArray();
    }
}
