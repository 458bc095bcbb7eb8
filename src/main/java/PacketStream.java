import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * One request to the game server on a worker thread: it opens socket://address, sends the queued
 * packet and keeps the reply, which the canvas takes when isDone says so.
 */
final class PacketStream implements Runnable
{
    private String address;
    private long timeoutMillis;
    private long startTime;
    private int level;
    private byte[] request;
    // the reply after its length, or null while there is none
    volatile byte[] reply;
    private volatile boolean finished;

    // timeout in tenths of a second
    PacketStream(String address, int timeout)
    {
        this.address = address;
        // For example, 50 gives 5000 ms.
        timeoutMillis = timeout * 100L;
    }

    // the worker's priority: 0 normal, 1 high
    void setLevel(int level)
    {
        this.level = level;
    }

    void start()
    {
        Thread worker = new Thread(this);
        worker.setPriority(level == 0 ? Thread.NORM_PRIORITY : Thread.MAX_PRIORITY);
        // The timeout runs from here, not from enqueue.
        startTime = System.currentTimeMillis();
        worker.start();
    }

    // queues the packet to send; false when one is queued already
    synchronized boolean enqueue(byte[] packet)
    {
        // One request per stream: a second packet is refused.
        if (request != null)
        {
            return false;
        }
        request = packet;
        // Wakes run if it is waiting for the packet.
        notify();
        return true;
    }

    // true once the reply is in, the request has failed, or the timeout has passed
    boolean isDone()
    {
        // Can be true by timeout while reply is still null and the worker is still running.
        return finished || System.currentTimeMillis() - startTime > timeoutMillis;
    }

    public void run()
    {
        StreamConnection socket = null;
        try
        {
            // The check and the wait share the lock, so a packet queued in between is not missed.
            // With no packet before the timeout, the worker ends without connecting.
            synchronized (this)
            {
                if (request == null)
                {
                    wait(timeoutMillis);
                }
            }
            if (request != null)
            {
                socket = (StreamConnection) Connector.open("socket://" + address);
                DataOutputStream out = socket.openDataOutputStream();
                out.write(request);
                out.flush();
                DataInputStream in = socket.openDataInputStream();
                // The length counts its own four bytes. For example, 12 leaves 8 to read.
                byte[] data = new byte[in.readInt() - 4];
                in.readFully(data);
                // Set only after the whole reply is read.
                reply = data;
            }
        } catch (Exception e)
        {
            // no reply: the canvas reports the failure
        }
        try
        {
            if (socket != null)
            {
                socket.close();
            }
        } catch (Exception e)
        {
        }
        // Set after closing on every path, whether the request succeeded or failed.
        finished = true;
    }
}
