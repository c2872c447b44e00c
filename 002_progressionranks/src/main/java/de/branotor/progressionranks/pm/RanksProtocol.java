/*
 * Holds the channel name, header constants and message types shared by both sides, along with
 * helpers that write the header and a UUID in the layout Main's reader expects.
 */
package de.branotor.progressionranks.pm;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class RanksProtocol {
    private RanksProtocol() {
    }

    public static final String CHANNEL = "progression:ranks";
    public static final String MAGIC = "PRANKS";
    public static final byte PROTOCOL = 1;

    public static final byte TYPE_REQUEST = 1;
    public static final byte TYPE_SYNC = 2;

    /**
     * Writes the magic string, then the protocol byte; readers check both before reading the type
     * byte.
     */
    public static void writeHeader(DataOutputStream out) throws IOException {
        out.writeUTF(MAGIC);
        out.writeByte(PROTOCOL);
    }

    /**
     * Writes the UUID as two big-endian longs, most significant first, the order new UUID(msb,
     * lsb) reads back.
     */
    public static void writeUuid(DataOutputStream out, UUID uuid) throws IOException {
        out.writeLong(uuid.getMostSignificantBits());
        out.writeLong(uuid.getLeastSignificantBits());
    }
}
