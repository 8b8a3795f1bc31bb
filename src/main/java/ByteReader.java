/*
 * Keeps one stream connection to the server named by the Forex-Server application property, sends
 * framed requests over it and queues the framed replies. A request is built in one shared buffer:
 * begin() moves the write position past the 20-byte header, put and putString append big-endian
 * fields, and send() writes the header in front and transmits. send() opens the connection and
 * starts the reader thread when none is open. The reader thread stores replies in 32 slots guarded
 * by queueLock; consumers take the oldest with nextIndex() and free it with release(). A failure
 * drops the connection and shows a dialog.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Соединение с дилинговым сервером и очередь его ответов.
 * Каждое сообщение: заголовок из 20 байт (тип, статус, длина, номер счета, номер запроса), затем тело.
 */
public class ByteReader implements Runnable {

    /**
     * Cleared by disconnect, which then opens screen 0 in place of the whole stack.
     */
    public static boolean loggedIn = false;
    public static boolean sessionStarted = false;

    /**
     * True while at least one slot holds a reply; volatile so other threads see what the reader
     * thread writes.
     */
    public static volatile boolean ready = false;
    /**
     * Guards the slot arrays; the reader thread waits on it while all slots are full.
     */
    public static final Object queueLock = new Object();

    /**
     * Per-slot copies of the reply's type and status header fields; a slot is free when its
     * payload is null.
     */
    public static int[] types = new int[32];
    public static int[] statuses = new int[32];
    public static byte[][] payloads = new byte[32][];
    /**
     * Stamps from the ever-increasing arrivalCount, so the smallest stamp among filled slots marks
     * the oldest reply.
     */
    private static long[] arrivals = new long[32];
    private static long arrivalCount = 0;

    private static StreamConnection connection = null;
    private static DataInputStream input = null;
    private static DataOutputStream output = null;
    private static int sequence = 0;

    /**
     * Bytes 0..19 are reserved for the header that send() writes last.
     */
    private static byte[] request = new byte[1024];
    private static int requestLength = 20;

    /** Returns the slot of the oldest reply, or -1. */
    public static int nextIndex() {
        // Stamps are unique, so exactly one oldest exists when any slot is filled; callers should
        // hold queueLock, as release() does.
        int oldest = -1;
        for (int i = 0; i < payloads.length; i++) {
            if (payloads[i] != null && (oldest < 0 || arrivals[i] < arrivals[oldest])) oldest = i;
        }
        return oldest;
    }

    public static void release(int i) {
        synchronized (queueLock) {
            // Freeing the slot and notifying wakes the reader thread if it waits for room.
            payloads[i] = null;
            ready = nextIndex() >= 0;
            queueLock.notifyAll();
        }
    }

    public static short readShort(byte[] b, int off) {
        // Big-endian and signed, so callers mask with 0xffff for lengths.
        return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
    }

    public static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    public static long readLong(byte[] b, int off) {
        // The low word is masked so its sign does not spill upward: bytes 00 00 00 01 FF FF FF FF
        // give 0x1FFFFFFFF, not -1.
        return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xffffffffL);
    }

    /** Reads a string written as a 2-byte length and UTF-8 bytes. */
    public static String readString(byte[] b, int off) {
        int len = readShort(b, off) & 0xffff;
        try {
            return new String(b, off + 2, len, "UTF-8");
        } catch (IOException e) {
            return new String(b, off + 2, len);
        }
    }

    /** Starts a new request; its fields follow with put and putString. */
    public static void begin() {
        requestLength = 20;
    }

    public static void put(long value, int bytes) {
        // Writes the low bytes of value, most significant first: put(258, 2) appends 0x01, 0x02.
        for (int i = bytes - 1; i >= 0; i--) request[requestLength++] = (byte) (value >> (i * 8));
    }

    public static void putString(String s) {
        byte[] b;
        try {
            b = s.getBytes("UTF-8");
        } catch (IOException e) {
            b = s.getBytes();
        }
        put(b.length, 2);
        System.arraycopy(b, 0, request, requestLength, b.length);
        requestLength += b.length;
    }

    /** Sends the request begun with begin(), opening the connection on the first request. */
    public static synchronized void send(int type) {
        // requestLength marks the end of the body, which is also the total length written into the
        // header; rewinding to 0 lets the five header ints fill bytes 0..19, with status 0.
        int length = requestLength;
        requestLength = 0;
        put(type, 4);
        put(0, 4);
        put(length, 4);
        put(GameCanvas.accountNumber, 4);
        put(++sequence, 4);
        try {
            if (connection == null) {
                connection = (StreamConnection) Connector.open(AppMain.getMidlet().getAppProperty("Forex-Server"));
                output = connection.openDataOutputStream();
                input = connection.openDataInputStream();
                // Started only after both streams exist, since run() reads input once at its
                // start.
                new Thread(new ByteReader()).start();
            }
            output.write(request, 0, length);
            output.flush();
        } catch (Exception e) {
            // Any failure on open or write drops the connection; this request is not retried.
            disconnect();
        }
        requestLength = 20;
    }

    /** The reader thread: puts each reply in a free slot of the queue. */
    public void run() {
        // Kept locally so that, after a reconnect replaces input, the check at the end lets only
        // the current connection's thread call disconnect.
        DataInputStream in = input;
        try {
            while (true) {
                byte[] header = new byte[20];
                in.readFully(header);
                // The length field counts the header too, so only length - 20 more bytes are read.
                byte[] message = new byte[readInt(header, 8)];
                System.arraycopy(header, 0, message, 0, 20);
                in.readFully(message, 20, message.length - 20);
                synchronized (queueLock) {
                    int slot = -1;
                    while (slot < 0) {
                        for (int i = 0; i < payloads.length && slot < 0; i++) {
                            if (payloads[i] == null) slot = i;
                        }
                        // wait() releases queueLock until release() frees a slot and notifies.
                        if (slot < 0) queueLock.wait();
                    }
                    types[slot] = readInt(message, 0);
                    statuses[slot] = readInt(message, 4);
                    arrivals[slot] = arrivalCount++;
                    payloads[slot] = message;
                    ready = true;
                }
            }
        } catch (Exception e) {
            // A thread whose connection was already dropped or replaced exits silently, so one
            // failure shows one dialog.
            if (in == input) disconnect();
        }
    }

    /** Drops the connection and tells the user; the next request connects again. */
    private static synchronized void disconnect() {
        try {
            // Close errors are ignored; nulling connection makes the next send() reconnect, and
            // nulling input lets the old reader thread exit without a second dialog.
            if (connection != null) connection.close();
        } catch (IOException e) {
        }
        connection = null;
        input = null;
        if (loggedIn) {
            loggedIn = false;
            GameCanvas.openScreen((byte) 0);
        }
        GameCanvas.showDialog("Ошибка", "Нет связи с сервером.", "Ok", "", (byte) -1);
    }
}
