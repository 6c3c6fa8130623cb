/*
 * Holds one message as either a byte payload or text, plus a type, a numeric code and an optional
 * tag, token and signature. Instances are filled only through PacketBuilder, whose setters return
 * the builder for chaining before build.
 */
package com.zalsabex.sdk;

public class Packet {

    protected int type = 0;
    protected String text;
    protected String tag = "";
    protected int code = 0;
    /**
     * Stays null, with length 0, for text packets; signature and length have no getter here.
     */
    protected byte[] data = null;
    protected int length = 0;
    protected String token = "";
    protected String signature = "";

    public String getText() {
        return text;
    }

    public int getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }

    public String getTag() {
        return tag;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }



    public static class PacketBuilder {
        private final Packet packet;

        public PacketBuilder(int type, byte[] data, int code) {
            packet = new Packet();
            packet.type = type;
            packet.data = data;
            packet.code = code;
            // Reading data.length makes a null payload throw here; the text constructor leaves
            // length at 0.
            packet.length = data.length;
        }

        public PacketBuilder(int type, String message, int code) {
            packet = new Packet();
            packet.type = type;
            packet.text = message;
            packet.code = code;
        }

        /**
         * Returns the same instance each time, so later setter calls change a packet that was
         * already built.
         */
        public Packet build() { return packet; }

        public PacketBuilder setTag(String tag) {
            packet.tag = tag;
            return this;
        }

        public PacketBuilder setToken(String token) {
            packet.token = token;
            return this;
        }

        public PacketBuilder setSignature(String signature) {
            packet.signature = signature;
            return this;
        }
    }
}
