/*
 * One serializable chunk of a file download; MAX_SIZE is the chunk size the client multiplies by
 * the chunk number to place the bytes.
 */
package me.pritatec.lukas.Packets;

import java.io.Serializable;

public class Data implements Serializable {

    private static final long serialVersionUID = 26516813443851685L;
    public Object data;
    public String fileName;
    public int MAX_SIZE;

    public Data(Object data, String fileName, int MAX_SIZE) {
        this.data = data;
        this.fileName = fileName;
        this.MAX_SIZE = MAX_SIZE;
    }
}
