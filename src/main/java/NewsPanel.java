/**
 * Новости: хранит новости из ответов 1009 и показывает их на экране новостей.
 */
public class NewsPanel {

    public static String[] times = new String[0];
    public static String[] titles = new String[0];
    public static String[] texts = new String[0];

    /** Reads n x (time, title, text) from a 1009 reply and shows the first item. */
    public static void processNews(byte[] p) {
        // The item count sits at byte 20 and the items start right after it, at byte 24.
        int n = ByteReader.readInt(p, 20);
        times = new String[n];
        titles = new String[n];
        texts = new String[n];
        int off = 24;
        for (int i = 0; i < n; i++) {
            times[i] = ByteReader.readString(p, off);
            // Each string is a 2-byte length followed by that many bytes. The & 0xffff reads the
            // length unsigned, so a length above 32767 still moves the offset forward.
            off += 2 + (ByteReader.readShort(p, off) & 0xffff);
            titles[i] = ByteReader.readString(p, off);
            off += 2 + (ByteReader.readShort(p, off) & 0xffff);
            texts[i] = ByteReader.readString(p, off);
            off += 2 + (ByteReader.readShort(p, off) & 0xffff);
        }
        GameCanvas screen = GameCanvas.screenFor(11);
        OptionList list = (OptionList) screen.findItem("lst_news");
        list.clearItems();
        for (int i = 0; i < n; i++) list.addItem(times[i] + " " + titles[i]);
        list.setSelectedIndex((byte) 0);
        GameCanvas.openIndex(0);
    }

    /** The text of news item i, as the news screen shows it. */
    public static String describe(int i) {
        // Covers both an empty list and an index past the end. MarketTest checks the item text
        // against this method.
        if (i < 0 || i >= titles.length) return "Новостей нет.";
        return times[i] + " " + titles[i] + " <br> " + texts[i];
    }
}
