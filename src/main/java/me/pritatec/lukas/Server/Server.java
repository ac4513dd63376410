/*
 * Listens on port 3030 and gives each accepted socket its own thread, which runs a ConnectedClient
 * session from handshake to close. The constructor first starts a background thread that scans the
 * clients list for disconnected entries, then loops on accept and does not return unless opening
 * the port or accepting throws.
 */
package me.pritatec.lukas.Server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Server {
    private ServerSocket server;
    public static final int PORT = 3030;

    List<ConnectedClient> clients = new ArrayList<>();

    private int index = 0;

    public Server() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true) {
                    for (ConnectedClient client : clients) {
                        if (!client.isConnected()) {
                            clients.remove(client);
                        }
                    }
                }
            }
        });
        t.start();




        try {
            server = new ServerSocket(PORT);
            while(true) {
                iniConnections();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void iniConnections() throws IOException {
        final Socket clientSocket = server.accept();
        if (clientSocket.isConnected()) {
            // Counted here, on the one accepting thread, so every session gets its own id.
            int id = ++index;
            (new Thread(() -> {
                // Streams are opened inside the new thread, so a client that is slow to send its
                // header does not hold up accepting the next connection.
                ConnectedClient client = new ConnectedClient(clientSocket, id);
                client.readMessages();
                client.close();
            })).start();
        }
    }
}
