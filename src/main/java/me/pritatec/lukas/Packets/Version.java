/*
 * Serializable version tag the client sends first on connecting.
 */
package me.pritatec.lukas.Packets;

import java.io.Serializable;

public class Version implements Serializable {

    private static final long serialVersionUID = 26516813443851685L;
    public String version = "v0.0.1";
}
