import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds one request packet for the game server. A request starts with writeInt(0): that slot is
 * the packet's length in bytes, itself included, which toBytes fills in.
 */
final class ByteWriter
{
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Writes made straight through out still count toward the length.
     */
    public DataOutputStream out = new DataOutputStream(bytes);

    void writeInt(int value) throws IOException
    {
        out.writeInt(value);
    }

    void writeString(String text) throws IOException
    {
        out.writeUTF(text);
    }

    byte[] toBytes()
    {
        byte[] packet = bytes.toByteArray();
        for (int i = 0; i < 4; i++)
        {
            // Big-endian, over the first four bytes. For example, a 10-byte packet starts 0, 0, 0,
            // 10. Without the leading writeInt(0), this overwrites the first field. A packet under
            // four bytes throws.
            packet[i] = (byte) (packet.length >>> (24 - 8 * i));
        }
        return packet;
    }

    void close() throws IOException
    {
        out.close();
    }
}
