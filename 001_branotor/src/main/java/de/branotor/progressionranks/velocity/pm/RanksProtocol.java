/*
 * Encodes rank data for a plugin message channel as a DataOutputStream frame: a UTF magic string,
 * a protocol byte and a type byte, followed by that type's fields. readAndValidateHeader checks
 * the first two on receipt.
 */
package de.branotor.progressionranks.velocity.pm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public final class RanksProtocol {
    public static final String CHANNEL = "progression:ranks";

    public static final String MAGIC = "PRANKS";
    public static final byte PROTOCOL = 1;

    public static final byte TYPE_REQUEST = 1;
    public static final byte TYPE_SYNC = 2;

    private RanksProtocol() {}

    /**
     * Consumes the magic and the protocol byte but not the type byte, which the caller reads next;
     * on a magic mismatch it stops before the protocol byte.
     */
    public static boolean readAndValidateHeader(DataInputStream in) throws IOException {
        String magic = in.readUTF();
        if (!MAGIC.equals(magic)) return false;
        byte proto = in.readByte();
        return proto == PROTOCOL;
    }

    /**
     * After the header come the UUID, rank, prefix, suffix, weight, permission count and entries,
     * then the secret, in that order. Null strings are written empty, and a null list writes a
     * count of 0.
     */
    public static byte[] buildSync(
            UUID uuid,
            String rank,
            String prefix,
            String suffix,
            int weight,
            List<String> perms,
            String secret
    ) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);

            out.writeUTF(MAGIC);
            out.writeByte(PROTOCOL);
            out.writeByte(TYPE_SYNC);

            out.writeLong(uuid.getMostSignificantBits());
            out.writeLong(uuid.getLeastSignificantBits());

            out.writeUTF(rank == null ? "" : rank);
            out.writeUTF(prefix == null ? "" : prefix);
            out.writeUTF(suffix == null ? "" : suffix);

            out.writeInt(weight);

            int count = (perms == null ? 0 : perms.size());
            out.writeInt(count);
            if (perms != null) {
                for (String p : perms) out.writeUTF(p == null ? "" : p);
            }

            out.writeUTF(secret == null ? "" : secret);

            out.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
