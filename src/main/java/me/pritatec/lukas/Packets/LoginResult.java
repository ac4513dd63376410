/*
 * Server's reply to the version handshake: result 1 lets the client continue, any other value
 * becomes its exit code, and data is printed.
 */
package me.pritatec.lukas.Packets;

import java.io.Serializable;

public class LoginResult implements Serializable {

    private static final long serialVersionUID = 26516813443851685L;
    public int result = 0;
    public String data = "";

    public LoginResult(int result, String data) {
        this.result = result;
        this.data = data;
    }

    public LoginResult(int result) {
        this.result = result;
        this.data = "";
    }
}
