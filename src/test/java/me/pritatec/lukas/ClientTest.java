/*
 * Tests the Swing downloader client end to end against the real server. One-time setup starts the
 * server through Session and adds a 10000-byte random file to its shared index as version "big" of
 * "Hello". It then points standard input at a pipe, launches the client, and waits for the
 * "Downloader" frame. The tests run in a fixed @Order and depend on each other, because each one
 * starts from the window state the previous one left behind. Components are looked up again on
 * every call by walking the frame's tree.
 */
package me.pritatec.lukas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import me.pritatec.lukas.Client.GUI;
import me.pritatec.lukas.Server.Main;

/** Drives one real client window, started as Client.Main starts it, against the real server. */
@TestMethodOrder(OrderAnnotation.class)
class ClientTest {
    @TempDir
    static Path dir;
    /**
     * Test 5 expects this file to arrive as three packets.
     */
    static byte[] big = new byte[10000];
    /**
     * Bytes written here become the client's standard input, so test 6 can type a console line.
     */
    static PipedOutputStream console = new PipedOutputStream();
    /**
     * Set once by the setup poll; find() searches only this frame.
     */
    static Frame frame;

    @BeforeAll
    static void openWindow() throws Exception {
        Session.startServer();
        // A fixed seed gives the same file content on every run.
        new Random(3).nextBytes(big);
        Files.write(dir.resolve("big.bin"), big);
        ((List<String>) ((Map<String, Object>) Main.versionIndex.get("versions")).get("Hello")).add("big");
        ((Map<String, Object>) ((Map<String, Object>) Main.versionIndex.get("files")).get("Hello")).put("big", dir.resolve("big.bin").toString());
        // Must happen before the client starts so that it reads from the pipe.
        System.setIn(new PipedInputStream(console));
        me.pritatec.lukas.Client.Main.main(new String[0]);
        // The window appears asynchronously, so the frame is polled by title; await fails after
        // about 10 s.
        Session.await(() -> (frame = Arrays.stream(Frame.getFrames())
                .filter(f -> f.isShowing() && "Downloader".equals(f.getTitle())).findFirst().orElse(null)) != null);
    }

    @Test
    @Order(1)
    void windowOpensWithAddressConnectListsAndDisabledDownload() {
        // The first text field in tree order is the server address.
        assertEquals("localhost", find(JTextField.class).get(0).getText());
        assertTrue(button("Connect").isEnabled());
        assertFalse(button("Start Download").isEnabled());
        // Both lists must be the same instances as GUI's static fields, in this order.
        assertEquals(List.of(GUI.programs, GUI.versions), find(JList.class));
        assertEquals(0, GUI.bar.getValue());
    }

    @Test
    @Order(2)
    void connectWhereNoServerListensPrintsAnErrorAndStaysEnabled() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Autoflush makes the client's error text visible in err as soon as it is printed.
        System.setErr(new PrintStream(err, true));
        try {
            // The .invalid domain is reserved and never resolves, so the connect attempt fails.
            SwingUtilities.invokeAndWait(() -> find(JTextField.class).get(0).setText("nohost.invalid"));
            SwingUtilities.invokeAndWait(button("Connect")::doClick);
        } finally {
            // Restored in finally so later output still reaches the real stderr even if a click
            // throws.
            System.setErr(stderr);
        }
        assertTrue(err.toString().contains("Connection error"));
        assertTrue(button("Connect").isEnabled());
        assertFalse(button("Start Download").isEnabled());
    }

    @Test
    @Order(3)
    void connectListsThePrograms() throws Exception {
        SwingUtilities.invokeAndWait(() -> find(JTextField.class).get(0).setText("localhost"));
        SwingUtilities.invokeAndWait(button("Connect")::doClick);
        // The program list is filled asynchronously; the server's index has two programs.
        Session.await(() -> GUI.programs.getModel().getSize() == 2);
        assertEquals(List.of("Hello", "Notes"), items(GUI.programs));
        assertFalse(button("Connect").isEnabled());
        assertTrue(button("Start Download").isEnabled());
    }

    @Test
    @Order(4)
    void clickingAProgramListsItsVersions() throws Exception {
        Thread.sleep(150); // the list ignores presses within 100 ms of the last one
        SwingUtilities.invokeAndWait(() -> {
            GUI.programs.setValueIsAdjusting(true); // a mouse press
            // Index 0 is "Hello", whose versions 1.0 and 1.1 plus the added "big" are expected.
            GUI.programs.setSelectedIndex(0);
            GUI.programs.setValueIsAdjusting(false);
        });
        Session.await(() -> GUI.versions.getModel().getSize() == 3);
        assertEquals(List.of("1.0", "1.1", "big"), items(GUI.versions));
    }

    @Test
    @Order(5)
    void startDownloadSavesTheFileAndCountsThePackets() throws Exception {
        // The client saves into "downloads" under the working directory; deleting first stops a
        // stale file from passing.
        Path saved = Path.of("downloads", "big.bin");
        Files.deleteIfExists(saved);
        SwingUtilities.invokeAndWait(() -> GUI.versions.setSelectedValue("big", false));
        SwingUtilities.invokeAndWait(button("Start Download")::doClick);
        // The bar's text switches to "Complete at" only when the transfer has finished.
        Session.await(() -> GUI.bar.getString().startsWith("Complete at"));
        // Both maximum and value are the packet count, 3 for the 10000-byte file.
        assertEquals(3, GUI.bar.getMaximum());
        assertEquals(3, GUI.bar.getValue());
        assertArrayEquals(big, Files.readAllBytes(saved));
    }

    @Test
    @Order(6)
    void aConsoleLineIsSentToTheServer() throws Exception {
        // Emptying the list first means the await can pass only once a fresh answer arrives.
        SwingUtilities.invokeAndWait(() -> GUI.programs.setListData(new String[0]));
        // The newline ends the console line, and flush pushes it through the pipe.
        console.write("--requestPrograms\n".getBytes());
        console.flush();
        Session.await(() -> GUI.programs.getModel().getSize() == 2);
    }

    private static JButton button(String text) {
        // get() throws if no button carries this text, which fails the calling test.
        return find(JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
    }

    private static List<String> items(JList<String> list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) items.add(list.getModel().getElementAt(i));
        return items;
    }

    /**
     * Results come depth-first in component order, so index 0 is the first match in the tree.
     */
    private static <T> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(frame, type, found);
        return found;
    }

    private static <T> void collect(Container container, Class<T> type, List<T> found) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            // Every Swing component is a Container, so the search also descends into lists and
            // buttons.
            if (c instanceof Container child) collect(child, type, found);
        }
    }
}
