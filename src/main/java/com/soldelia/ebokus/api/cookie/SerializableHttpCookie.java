/*
 * Converts an HttpCookie to a lowercase hex string and back, using Java serialization of this
 * wrapper. encode puts the cookie in the transient field and serializes the wrapper. The private
 * writeObject writes the cookie's attributes one by one, and readObject builds a new HttpCookie
 * from them in the same order. decode turns hex pairs back into bytes and returns the rebuilt
 * cookie, or null after passing the exception to log. The two log hooks do nothing here, so a
 * subclass must override them to see failures.
 */
package com.soldelia.ebokus.api.cookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 * Turns an {@link HttpCookie}, which is not serializable itself, into a string that can be
 * stored, and back. Subclasses decide where failures are logged.
 */
public class SerializableHttpCookie implements Serializable {
    /**
     * Strings stored by encode decode only while this value stays the same.
     */
    private static final long serialVersionUID = 6374381828722046732L;
    private static final String TAG = "SerializableHttpCookie";

    /**
     * Transient, so default serialization skips it; writeObject and readObject carry its contents
     * instead.
     */
    private transient HttpCookie cookie;

    /**
     * @return the cookie as a hex string, or null when it could not be written
     */
    public String encode(HttpCookie cookie) {
        this.cookie = cookie;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
        } catch (IOException e) {
            log(TAG, "Failed to encode cookie", e);
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.size() * 2);
        for (byte b : bytes.toByteArray()) {
            // The mask turns each byte into a value from 0 to 255, so every byte becomes exactly
            // two digits; for example, byte -1 becomes 255, written "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * @return the cookie that {@link #encode(HttpCookie)} wrote, or null when the string is not one
     */
    public HttpCookie decode(String encoded) {
        // Two characters make one byte. An odd trailing character is ignored, so "abc" yields the
        // single byte 0xab.
        byte[] bytes = new byte[encoded.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(encoded.substring(i * 2, i * 2 + 2), 16);
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return ((SerializableHttpCookie) in.readObject()).cookie;
        } catch (Exception e) {
            log(TAG, e);
            return null;
        }
    }

    protected void log(String tag, Exception e) {
    }

    protected void log(String tag, String message, Exception e) {
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The write order here must match readObject exactly, since the stream carries no field
        // names.
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getCommentURL());
        out.writeObject(cookie.getDomain());
        out.writeLong(cookie.getMaxAge());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
        out.writeBoolean(cookie.isHttpOnly());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Java evaluates the arguments left to right, so the name is read before the value, as
        // they were written.
        cookie = new HttpCookie((String) in.readObject(), (String) in.readObject());
        cookie.setComment((String) in.readObject());
        cookie.setCommentURL((String) in.readObject());
        cookie.setDomain((String) in.readObject());
        cookie.setMaxAge(in.readLong());
        cookie.setPath((String) in.readObject());
        cookie.setPortlist((String) in.readObject());
        cookie.setVersion(in.readInt());
        cookie.setSecure(in.readBoolean());
        cookie.setDiscard(in.readBoolean());
        cookie.setHttpOnly(in.readBoolean());
    }
}
