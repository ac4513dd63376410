package me.pritatec.lukas;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import me.pritatec.lukas.Packets.LoginResult;
import me.pritatec.lukas.Packets.Version;
import me.pritatec.lukas.Server.Main;
import me.pritatec.lukas.Server.Server;

/** A plain object-stream session with the real server, which it starts once per test JVM. */
public class Session implements AutoCloseable {
    private static boolean started;

    final Socket socket;
    final ObjectOutputStream out;
    final ObjectInputStream in;

    /** Starts Server.Main on a daemon thread and returns once it answers a handshake. */
    public static synchronized void startServer() throws Exception {
        if (started) return;
        started = true;
        Thread server = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        server.setDaemon(true);
        server.start();
        for (int tries = 0; ; tries++) {
            try (Session session = new Session(Main.version.version)) {
                session.in.readObject();
                return;
            } catch (ConnectException e) {
                if (tries > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Opens a session and sends a Version holding the given version string. */
    public Session(String version) throws IOException {
        socket = new Socket("localhost", Server.PORT);
        out = new ObjectOutputStream(socket.getOutputStream());
        in = new ObjectInputStream(socket.getInputStream());
        Version packet = new Version();
        packet.version = version;
        out.writeObject(packet);
    }

    /** Opens a session with the server's own version and reads its LoginResult. */
    public static Session loggedIn() throws Exception {
        startServer();
        Session session = new Session(Main.version.version);
        LoginResult result = (LoginResult) session.in.readObject();
        if (result.result != 1) throw new IllegalStateException(result.data);
        return session;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met within 10 s");
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
