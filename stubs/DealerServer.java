// Stand-in for the broker's dealing server: a small local server that speaks the client's wire protocol
// so the MIDlet can be run and tested on this machine. Prices move every second by a random walk;
// accounts, positions, pending orders (with OCO pairs), stop-losses, requotes, quotes, deposits,
// withdrawals, alerts, the watch list and every table are computed from its own state.
// Instruments, the real-money account and news come from dealer-data.txt beside this file.
// Run: java stubs/DealerServer.java [port]   (default 7777; listens on 127.0.0.1 only)
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

public class DealerServer {
    static class Instr { int code, spread; String name; boolean traded; long bid; List<Long> hist = new ArrayList<>();
        long ask() { return bid + spread; } }
    static class Acc { String login, pass, name = "", email = "", details = ""; int num, type, flags; long balance;
        List<Integer> watch = new ArrayList<>(); List<long[]> alerts = new ArrayList<>();
        List<Deal> deals = new ArrayList<>(); List<Op> ops = new ArrayList<>(); }
    static class Pos { int id, instr, lots, side; Acc acc; long open, stop, best, dist; boolean trail; LocalDateTime t; }
    static class Ord { int id, instr, lots, kind; Acc acc; long price, stop; boolean trail; Ord partner; LocalDateTime t; }
    static class Deal { Pos p; long close, profit, balAfter; LocalDateTime t; }
    static class Op { int n; LocalDateTime t; String kind, details = ""; long amount, balAfter; Deal deal; }
    static class Offer { int id, kind, instr, lots, side, stopPts, trail; Acc acc; long buy, sell, price, t; Pos pos; }

    static final Object L = new Object();   // guards all state below
    static final Map<Integer, Instr> instrs = new LinkedHashMap<>();
    static final Map<String, Acc> accounts = new LinkedHashMap<>();
    static final List<String[]> news = new ArrayList<>();
    static final List<Pos> positions = new ArrayList<>();
    static final List<Ord> orders = new ArrayList<>();
    static final Map<Integer, Offer> offers = new HashMap<>();
    static final List<Conn> conns = new ArrayList<>();
    static final Random rnd = new Random();
    static int nextAcc = 100001, nextId = 1, nextTrade = 5001;
    static final String[] KINDS = {"Buy Limit", "Sell Limit", "Buy Stop", "Sell Stop"};
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm"), DMY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        String src = System.getProperty("jdk.launcher.sourcefile");
        Path dir = src != null ? Paths.get(src).toAbsolutePath().getParent() : Paths.get("stubs");
        load(dir.resolve("dealer-data.txt"));
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread tick = new Thread(DealerServer::ticker);
        tick.setDaemon(true);
        tick.start();
        System.out.println("DealerServer listening on " + ss.getLocalPort());
        System.out.flush();
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> new Conn(s).serve()).start();
        }
    }

    static void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "I" -> {
                    Instr i = new Instr();
                    i.code = Integer.parseInt(f[1]); i.name = f[2]; i.bid = price(f[3]);
                    i.spread = Integer.parseInt(f[4]); i.traded = f[5].equalsIgnoreCase("yes");
                    long b = i.bid;   // seed the history by walking backwards from the initial bid
                    for (int k = 0; k < 60; k++) { i.hist.add(0, b); b = Math.max(1, b - step()); }
                    instrs.put(i.code, i);
                }
                case "A" -> {
                    Acc a = new Acc();
                    a.login = f[1]; a.pass = f[2]; a.num = Integer.parseInt(f[3]); a.type = Integer.parseInt(f[4]);
                    a.flags = Integer.parseInt(f[5]); a.balance = Long.parseLong(f[6]); a.details = f.length > 7 ? f[7] : "";
                    accounts.put(a.login, a);
                }
                case "N" -> news.add(new String[]{f[1], f[2], f[3]});
                default -> throw new IOException("bad line in " + file + ": " + line);
            }
        }
    }

    static long price(String s) { return new BigDecimal(s).movePointRight(4).longValue(); }
    static int step() { return rnd.nextInt(7) - 3; }

    // ---- prices, once a second ----
    static void ticker() {
        while (true) {
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            byte[] msg;
            List<Conn> to;
            synchronized (L) {
                for (Instr i : instrs.values()) {
                    i.bid = Math.max(1, i.bid + step());
                    i.hist.add(i.bid);
                    if (i.hist.size() > 60) i.hist.remove(0);
                }
                execute();
                long now = System.currentTimeMillis();
                offers.values().removeIf(f -> now - f.t > 60000);
                to = new ArrayList<>(conns);
            }
            for (Conn c : to) {
                if (!c.live) continue;
                try {
                    Out o = new Out();
                    synchronized (L) { quotesBody(o); msg = o.frame(4, 0, c.acc.num, 0); }
                    c.send(msg);
                } catch (IOException e) { c.close(); }
            }
        }
    }

    static void execute() {
        for (Ord r : new ArrayList<>(orders)) {
            if (!orders.contains(r)) continue;
            Instr i = instrs.get(r.instr);
            boolean hit = switch (r.kind) {
                case 0 -> i.ask() <= r.price;
                case 1 -> i.bid >= r.price;
                case 2 -> i.ask() >= r.price;
                default -> i.bid <= r.price;
            };
            if (!hit) continue;
            orders.remove(r);
            if (r.partner != null) orders.remove(r.partner);
            open(r.acc, r.instr, r.lots, r.kind == 0 || r.kind == 2 ? 0 : 1, r.price, r.stop, r.trail, r.id);
        }
        for (Pos p : new ArrayList<>(positions)) {
            if (p.stop == 0) continue;
            long c = closePrice(p);
            if (p.side == 0 ? c <= p.stop : c >= p.stop) { close(p, c); continue; }
            if (p.trail && (p.side == 0 ? c > p.best : c < p.best)) {
                p.best = c;
                p.stop = p.side == 0 ? Math.max(p.stop, c - p.dist) : Math.min(p.stop, c + p.dist);
            }
        }
    }

    // ---- account arithmetic ----
    static long closePrice(Pos p) { Instr i = instrs.get(p.instr); return p.side == 0 ? i.bid : i.ask(); }
    static long profit(Pos p, long close) { return (p.side == 0 ? close - p.open : p.open - close) * p.lots * 10; }
    static long used(Acc a) { long s = 0; for (Pos p : positions) if (p.acc == a) s += p.lots * 1000L; return s; }
    static long equity(Acc a) { long s = a.balance; for (Pos p : positions) if (p.acc == a) s += profit(p, closePrice(p)); return s; }
    static long free(Acc a) { return equity(a) - used(a); }

    static Pos open(Acc a, int instr, int lots, int side, long price, long stop, boolean trail, int id) {
        Pos p = new Pos();
        p.id = id != 0 ? id : nextId++; p.acc = a; p.instr = instr; p.lots = lots; p.side = side; p.open = price;
        p.t = LocalDateTime.now();
        positions.add(p);
        setStop(p, stop, trail);
        return p;
    }

    static void setStop(Pos p, long stop, boolean trail) {
        p.stop = stop; p.trail = stop != 0 && trail; p.best = closePrice(p); p.dist = Math.abs(p.best - stop);
    }

    static void close(Pos p, long price) {
        positions.remove(p);
        Deal d = new Deal();
        d.p = p; d.close = price; d.profit = profit(p, price); d.t = LocalDateTime.now();
        p.acc.balance += d.profit;
        d.balAfter = p.acc.balance;
        p.acc.deals.add(d);
        Op o = op(p.acc, "Сделка", d.profit, "");
        o.deal = d;
    }

    static Op op(Acc a, String kind, long amount, String details) {
        Op o = new Op();
        o.n = a.ops.size() + 1; o.t = LocalDateTime.now(); o.kind = kind; o.amount = amount; o.balAfter = a.balance; o.details = details;
        a.ops.add(o);
        return o;
    }

    static Offer offer(Acc a, int kind, int instr, int lots, int side) {
        Offer f = new Offer();
        f.id = nextTrade++; f.acc = a; f.kind = kind; f.instr = instr; f.lots = lots; f.side = side; f.t = System.currentTimeMillis();
        offers.put(f.id, f);
        return f;
    }

    static boolean old(Offer f, long ms) { return System.currentTimeMillis() - f.t > ms; }

    /** Common checks for new deals and orders: -3 unknown instrument, -2 bad lots, -4 not traded, 0 fine. */
    static int check(Instr i, int lots) { return i == null ? -3 : lots <= 0 ? -2 : !i.traded ? -4 : 0; }

    /** A pending order's price must be on the right side of the market and at least 10 points from it. */
    static boolean placeOk(Instr i, int kind, long price) {
        if (kind < 0 || kind > 3) return false;
        long m = kind == 0 || kind == 2 ? i.ask() : i.bid;
        return (kind == 0 || kind == 3 ? m - price : price - m) >= 10;
    }

    static Ord order(Acc a, int instr, int lots, int kind, long price, long stop, boolean trail) {
        Ord r = new Ord();
        r.id = nextId++; r.acc = a; r.instr = instr; r.lots = lots; r.kind = kind; r.price = price; r.stop = stop; r.trail = trail;
        r.t = LocalDateTime.now();
        orders.add(r);
        return r;
    }

    static Pos pos(Acc a, int id) { for (Pos p : positions) if (p.acc == a && p.id == id) return p; return null; }
    static Ord ord(Acc a, int id) { for (Ord r : orders) if (r.acc == a && r.id == id) return r; return null; }

    // ---- message bodies ----
    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        byte[] frame(int type, int status, int acc, int seq) throws IOException {
            byte[] body = ((ByteArrayOutputStream) out).toByteArray();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(type); d.writeInt(status); d.writeInt(20 + body.length); d.writeInt(acc); d.writeInt(seq); d.write(body);
            return b.toByteArray();
        }
        void cell(String s) throws IOException { for (char c : s.toCharArray()) write(glyph(c)); write(0xFF); }
    }

    static int glyph(char c) {
        if (c >= ' ' && c <= 'z') return c - 32;
        if (c >= 'А' && c <= 'я') return 91 + (c - 'А');
        return c == 'Ё' ? 96 : c == 'ё' ? 128 : c == '№' ? 46 : 0;
    }

    static void instrBody(Out o) throws IOException {
        o.writeInt(instrs.size());
        for (Instr i : instrs.values()) { o.writeInt(i.code); o.writeUTF(i.name); }
    }

    static void newsBody(Out o) throws IOException {
        o.writeInt(news.size());
        for (String[] n : news) { o.writeUTF(n[0]); o.writeUTF(n[1]); o.writeUTF(n[2]); }
    }

    static void quotesBody(Out o) throws IOException {
        LocalTime t = LocalTime.now();
        o.writeInt(instrs.size());
        for (Instr i : instrs.values()) { o.writeInt(i.code); o.writeLong(i.bid); o.writeLong(i.ask()); o.writeInt(t.getHour() * 100 + t.getMinute()); }
    }

    static void alertsBody(Out o, Acc a) throws IOException {
        o.writeInt(a.alerts.size());
        for (long[] x : a.alerts) { o.writeInt((int) x[0]); o.writeLong(x[1]); o.writeByte((int) x[2]); o.writeByte((int) x[3]); }
    }

    static void watchBody(Out o, Acc a) throws IOException {
        o.writeInt(a.watch.size());
        for (int c : a.watch) o.writeInt(c);
    }

    // ---- tables ----
    static class Table {
        final int cols; final List<String[]> rows = new ArrayList<>(); final List<Integer> flags = new ArrayList<>(); String[] total;
        Table(int cols) { this.cols = cols; }
        void add(int flag, Object... cells) { rows.add(strings(cells)); flags.add(flag); }
        void total(Object... cells) { total = strings(cells); }
        static String[] strings(Object[] cells) { String[] s = new String[cells.length]; for (int k = 0; k < s.length; k++) s[k] = String.valueOf(cells[k]); return s; }
        void write(Out o) throws IOException {
            o.writeInt(rows.size()); o.writeInt(cols);
            for (int r = 0; r < rows.size(); r++) row(o, flags.get(r), rows.get(r));
            if (total != null && rows.size() > 1) row(o, 0, total);
        }
        void row(Out o, int flag, String[] cells) throws IOException {
            o.writeByte(flag);
            for (int c = 0; c < cols; c++) o.cell(c < cells.length ? cells[c] : "");
        }
    }

    static String fp(long p) { return (p < 0 ? "-" : "") + Math.abs(p) / 10000 + "." + String.format("%04d", Math.abs(p) % 10000); }
    static String hm(LocalDateTime t) { return t.format(HM); }
    static String dmy(LocalDateTime t) { return t.format(DMY); }
    static String typeName(int type) { return type == 1 ? "Конкурсный" : type == 10 || type == 11 ? "Реальный" : "Учебный"; }
    static String side(int s) { return s == 0 ? "Покупка" : "Продажа"; }
    static String or(String s) { return s.isEmpty() ? "-" : s; }

    static Table table(int type, Acc a, DataInputStream in) throws IOException {
        Table t;
        switch (type) {
            case 7798792 -> {
                t = new Table(16);
                long sp = 0, sl = 0, sm = 0;
                for (Pos p : positions) {
                    if (p.acc != a) continue;
                    long c = closePrice(p), pr = profit(p, c);
                    t.add(pr < 0 ? 1 : 0, p.id, instrs.get(p.instr).name, side(p.side), pr, p.lots, fp(p.open), fp(c),
                            p.stop == 0 ? "-" : fp(p.stop), p.trail ? "да" : "нет", hm(p.t), p.lots * 1000, 0, 0, dmy(p.t), p.lots * 100000L, a.num);
                    sp += pr; sl += p.lots; sm += p.lots * 1000L;
                }
                t.total("Итого", "", "", sp, sl, "", "", "", "", "", sm, "", "", "", "", "");
            }
            case 7667720 -> {
                t = new Table(14);
                long sl = 0;
                for (Ord r : orders) {
                    if (r.acc != a) continue;
                    Instr i = instrs.get(r.instr);
                    long m = r.kind == 0 || r.kind == 2 ? i.ask() : i.bid;
                    t.add(0, r.id, i.name, KINDS[r.kind], fp(r.price), r.lots, r.stop == 0 ? "-" : fp(r.stop), r.trail ? "да" : "нет",
                            r.partner == null ? "-" : r.partner.id, hm(r.t), fp(m), Math.abs(m - r.price), dmy(r.t), a.num, "ждет");
                    sl += r.lots;
                }
                t.total("Итого", "", "", "", sl);
            }
            case 7995400, 131334152 -> {
                t = new Table(14);
                LocalDate from = type == 7995400 ? LocalDate.now() : yyyymmdd(in.readInt());
                for (Deal d : a.deals) {
                    if (d.t.toLocalDate().isBefore(from)) continue;
                    Pos p = d.p;
                    t.add(d.profit >= 0 ? 8 : 0, p.id, instrs.get(p.instr).name, side(p.side), d.profit, p.lots, fp(p.open), fp(d.close),
                            hm(p.t), hm(d.t), 0, 0, dmy(d.t), a.num, d.balAfter);
                }
            }
            case 9 -> {
                t = new Table(2);
                long eq = equity(a), us = used(a);
                t.add(0, "Баланс", a.balance); t.add(0, "Средства", eq); t.add(0, "Прибыль", eq - a.balance);
                t.add(0, "Маржа", us); t.add(0, "Свободно", eq - us); t.add(0, "Кредит", 0);
                t.add(0, "Позиций", positions.stream().filter(p -> p.acc == a).count());
                t.add(0, "Заявок", orders.stream().filter(r -> r.acc == a).count());
                t.add(0, "Плечо", "1:100"); t.add(0, "Валюта", "RUR"); t.add(0, "Тип счета", typeName(a.type));
                t.add(0, "Номер счета", a.num); t.add(0, "Сделок", a.deals.size());
            }
            case 10 -> {
                t = new Table(2);
                t.add(0, "Логин", a.login); t.add(0, "Номер счета", a.num); t.add(0, "Тип счета", typeName(a.type));
                t.add(0, "Имя", or(a.name)); t.add(0, "E-mail", or(a.email)); t.add(0, "Реквизиты", or(a.details));
            }
            case 1376264 -> {
                t = new Table(4);
                for (Instr i : instrs.values()) t.add(0, i.name, fp(i.bid), fp(i.ask()), i.spread);
            }
            case 1441800 -> {
                t = new Table(2);
                for (Instr i : instrs.values()) t.add(0, i.name, 1000);
            }
            case 4784136 -> {
                t = new Table(23);
                for (Instr i : instrs.values()) {
                    List<Long> last = i.hist.subList(Math.max(0, i.hist.size() - 20), i.hist.size());
                    List<Object> row = new ArrayList<>();
                    row.add(i.name);
                    for (long b : last) row.add(fp(b));
                    row.add(fp(Collections.max(last))); row.add(fp(Collections.min(last)));
                    t.add(0, row.toArray());
                }
            }
            case 5177352 -> {
                t = new Table(12);
                long sum = 0;
                for (Op o : a.ops) {
                    Deal d = o.deal;
                    t.add(0, o.n, dmy(o.t), hm(o.t), o.kind, o.amount, o.balAfter, d == null ? "" : instrs.get(d.p.instr).name,
                            d == null ? "" : d.p.lots, d == null ? "" : fp(d.close), d == null ? "" : d.profit, o.details, "проведено");
                    sum += o.amount;
                }
                t.total("Итого", "", "", "", sum);
            }
            default -> {   // 8192008
                t = new Table(2);
                Instr i = instrs.get(in.readInt());
                if (i != null) {
                    t.add(0, "Инструмент", i.name); t.add(0, "Размер лота", 100000); t.add(1, "Спред", i.spread);
                    t.add(0, "Мин. лот", 1); t.add(0, "Макс. лот", 100); t.add(0, "Стоп-уровень", 10); t.add(0, "Маржа", 1000);
                    t.add(0, "Пункт", "10 руб."); t.add(1, "Торгуется", i.traded ? "да" : "нет"); t.add(0, "Торговые часы", "00:00-24:00");
                }
            }
        }
        return t;
    }

    static LocalDate yyyymmdd(int v) { return LocalDate.of(v / 10000, v / 100 % 100, v % 100); }

    static final Set<Integer> TABLES = Set.of(7798792, 7667720, 7995400, 131334152, 9, 10, 1376264, 1441800, 4784136, 5177352, 8192008);
    static final Set<Integer> PUBLIC = Set.of(3, 65667080, 65732616, 15, 1009, 197394440, 1376264, 1441800, 4784136, 8192008);

    /** Handles one request (called holding L). Returns the whole reply; status 1 with an empty body when refused. */
    static byte[] handle(Conn c, int type, int seq, DataInputStream in) throws IOException {
        Acc a = c.acc;
        Out o = new Out();
        if (a == null && !PUBLIC.contains(type)) return o.frame(type, 1, 0, seq);
        if (TABLES.contains(type)) { table(type, a, in).write(o); return o.frame(type, 0, a == null ? 0 : a.num, seq); }
        switch (type) {
            case 3 -> {
                String login = in.readUTF(), pass = in.readUTF();
                Acc x = accounts.get(login);
                if (x == null || !x.pass.equals(pass)) return o.frame(type, 1, 0, seq);
                c.acc = a = x;
                o.writeInt(x.num); o.writeInt(x.type); o.write(new byte[39]); o.writeInt(x.flags);
            }
            case 65667080, 65732616 -> {
                String login = in.readUTF(), pass = in.readUTF(), name = in.readUTF(), email = in.readUTF();
                if (login.isEmpty() || pass.isEmpty() || name.isEmpty() || email.isEmpty() || accounts.containsKey(login))
                    return o.frame(type, 1, a == null ? 0 : a.num, seq);
                Acc x = new Acc();
                x.login = login; x.pass = pass; x.name = name; x.email = email; x.num = nextAcc++;
                x.type = type == 65667080 ? 0 : 1; x.balance = 10000;
                accounts.put(login, x);
                o.write(new byte[12]); o.writeUTF(String.valueOf(x.num));
            }
            case 15 -> instrBody(o);
            case 1009 -> newsBody(o);
            case 11, 1011 -> {
                int ins = in.readInt(), lots = in.readInt(), side = in.readInt() == 0 ? 0 : 1;
                long seen = in.readLong();
                int tid = in.readInt(), stopPts = 0, trail = 0;
                if (type == 1011) { stopPts = in.readInt(); trail = in.readInt(); }
                int id = tid, code;
                long price = 0;
                if (tid != 0) {   // 11 accepts a quote (type 12), 1011 accepts a requote
                    Offer f = offers.get(tid);
                    if (f == null || f.acc != a || f.kind != (type == 11 ? 0 : 1)) code = -1;
                    else if (old(f, type == 11 ? 5000 : 10000)) code = 15;
                    else if (free(a) < f.lots * 1000L) code = 13;
                    else {
                        offers.remove(tid);
                        int sd = type == 11 ? side : f.side, pts = stopPts > 0 ? stopPts : f.stopPts;
                        price = type == 11 ? (sd == 0 ? f.buy : f.sell) : f.price;
                        long stop = pts > 0 ? (sd == 0 ? price - pts : price + pts) : 0;
                        id = open(a, f.instr, f.lots, sd, price, stop, (stopPts > 0 ? trail : f.trail) != 0, 0).id;
                        code = 10;
                    }
                } else {
                    Instr i = instrs.get(ins);
                    code = check(i, lots);
                    if (code == 0 && stopPts > 0 && stopPts < 10) code = 14;
                    else if (code == 0 && free(a) < lots * 1000L) code = 13;
                    else if (code == 0) {
                        price = side == 0 ? i.ask() : i.bid;
                        if (Math.abs(seen - price) > 5) {
                            Offer f = offer(a, 1, ins, lots, side);
                            f.price = price; f.stopPts = Math.max(0, stopPts); f.trail = trail;
                            id = f.id; code = 2;
                        } else {   // within 5 points: filled at the price the client was offered
                            price = seen;
                            long stop = stopPts > 0 ? (side == 0 ? price - stopPts : price + stopPts) : 0;
                            id = open(a, ins, lots, side, price, stop, trail != 0, 0).id;
                            code = 10;
                        }
                    }
                }
                o.writeInt(id); o.writeLong(price); o.writeShort(code);
            }
            case 12 -> {
                int ins = in.readInt(), lots = in.readInt();
                Instr i = instrs.get(ins);
                int code = check(i, lots), id = 0;
                long sell = 0, buy = 0;
                if (code == 0 && free(a) < lots * 1000L) code = 13;
                if (code == 0) {
                    Offer f = offer(a, 0, ins, lots, 0);
                    f.sell = sell = i.bid; f.buy = buy = i.ask();
                    id = f.id; code = 3;
                }
                o.writeInt(id); o.writeLong(sell); o.writeLong(buy); o.writeShort(code);
            }
            case 1012 -> {
                int pid = in.readInt(), id = pid, code;
                long seen = in.readLong(), price = 0;
                Pos p = pos(a, pid);
                if (p == null) code = -1;
                else if (!instrs.get(p.instr).traded) code = -4;
                else {
                    price = closePrice(p);
                    if (Math.abs(seen - price) > 5) {
                        Offer f = offer(a, 2, p.instr, p.lots, p.side);
                        f.price = price; f.pos = p;
                        id = f.id; code = 2;
                    } else { close(p, price); code = 10; }
                }
                o.writeInt(id); o.writeLong(price); o.writeShort(code);
            }
            case 1013 -> {
                int pid = in.readInt(), tid = in.readInt(), code;
                long price = 0;
                Offer f = offers.get(tid);
                if (f == null || f.kind != 2 || f.acc != a || f.pos.id != pid || !positions.contains(f.pos)) code = -1;
                else if (old(f, 10000)) code = 15;
                else { offers.remove(tid); price = f.price; close(f.pos, price); code = 10; }
                o.writeInt(tid); o.writeLong(price); o.writeInt(code);
            }
            case 5832712, 7274504 -> {
                int ins = in.readInt(), lots = in.readInt(), kind = in.readInt();
                long p1 = in.readLong(), p2 = in.readLong();
                boolean trail = in.readInt() != 0;
                Instr i = instrs.get(ins);
                int code = check(i, lots), id = 0;
                if (code == 0 && free(a) < lots * 1000L) code = 13;
                if (code == 0 && type == 5832712) {
                    if (!placeOk(i, kind, p1)) code = 14;
                    else { id = order(a, ins, lots, kind, p1, p2, trail).id; code = 1; }
                } else if (code == 0) {   // OCO: price1 below the market, price2 above
                    int k1 = kind == 0 ? 0 : 3, k2 = kind == 0 ? 2 : 1;
                    if (!placeOk(i, k1, p1) || !placeOk(i, k2, p2)) code = 14;
                    else {
                        Ord r1 = order(a, ins, lots, k1, p1, 0, trail), r2 = order(a, ins, lots, k2, p2, 0, trail);
                        r1.partner = r2; r2.partner = r1;
                        id = r1.id; code = 4;
                    }
                }
                o.writeInt(id); o.writeLong(p1); o.writeInt(code);
            }
            case 7929864 -> {
                int oid = in.readInt(), pair = in.readInt();
                Ord r = ord(a, oid);
                if (r != null) {
                    orders.remove(r);
                    if (r.partner != null) { if (pair == 1) orders.remove(r.partner); else r.partner.partner = null; }
                }
                o.writeInt(oid); o.writeLong(r == null ? 0 : r.price); o.writeInt(r == null ? -1 : 1);
            }
            case 8454152 -> {
                int pid = in.readInt();
                long stop = in.readLong();
                boolean trail = in.readInt() != 0;
                Pos p = pos(a, pid);
                int code;
                if (p == null) code = -1;
                else if (stop != 0 && (p.side == 0 ? closePrice(p) - stop : stop - closePrice(p)) < 10) code = 0;
                else { setStop(p, stop, trail); code = 2; }
                o.writeInt(pid); o.writeLong(stop); o.writeInt(code);
            }
            case 8585224 -> {
                int oid = in.readInt();
                long price = in.readLong(), stop = in.readLong();
                boolean trail = in.readInt() != 0;
                Ord r = ord(a, oid);
                int code;
                if (r == null) code = -1;
                else if (!placeOk(instrs.get(r.instr), r.kind, price)) code = 0;
                else { r.price = price; r.stop = stop; r.trail = trail; code = 1; }
                o.writeInt(oid); o.writeLong(price); o.writeInt(code);
            }
            case 3014664 -> {
                int amount = in.readInt(), code;
                if (a.type == 1) code = -4;
                else if (a.type == 11 || amount <= 0) code = -3;
                else { a.balance += amount; op(a, "Пополнение", amount, ""); code = 0; }
                o.writeInt(amount); o.writeInt((int) a.balance); o.writeInt(code);
            }
            case 197263368 -> {
                int amount = in.readInt(), code;
                String det = in.readUTF();
                if (a.type == 1) code = 1;
                else if (det.isEmpty()) code = 2;
                else if ((a.type == 10 || a.type == 11) && a.balance < 1000) code = 3;
                else if (det.startsWith("BANK") && amount > 0 && amount < 500) code = 5;
                else if (!det.startsWith("BANK") && amount > 0 && amount < 100) code = 6;
                else code = 100;
                o.writeInt(amount); o.writeLong(a.balance); o.writeInt(code);
            }
            case 3080200 -> {
                int amount = in.readInt(), code;
                String det = in.readUTF();
                long rest = a.balance - amount;
                if (amount <= 0) code = -6;
                else if (used(a) > 0) code = -1;   // open positions
                else if (a.type == 1) code = -3;
                else if (amount > a.balance) code = -2;
                else if (rest > 0 && rest < 100) code = -5;
                else { a.balance = rest; op(a, "Снятие", -amount, det); code = 0; }
                o.writeInt(amount); o.writeInt((int) a.balance); o.writeInt(code);
            }
            case 8716296 -> o.writeUTF(a.details);
            case 131661832 -> { a.details = in.readUTF(); o.writeUTF(a.details); }
            case 197328904 -> watchBody(o, a);
            case 131399688 -> {
                int n = in.readInt();
                List<Integer> w = new ArrayList<>();
                for (int k = 0; k < n; k++) w.add(in.readInt());
                a.watch = w;
                watchBody(o, a);
            }
            case 197394440 -> {
                int ins = in.readInt();
                Instr i = instrs.get(ins);
                List<Long> h = i == null ? List.of() : i.hist;
                o.writeInt(ins); o.writeInt(h.size());
                for (long b : h) o.writeLong(b);
            }
            case 131137544 -> alertsBody(o, a);
            case 131203080 -> {
                long[] x = {in.readInt(), in.readLong(), in.readByte(), in.readByte()};
                a.alerts.add(x);
                alertsBody(o, a);
            }
            case 131268616 -> {
                int k = in.readInt();
                if (k >= 0 && k < a.alerts.size()) a.alerts.remove(k);
                alertsBody(o, a);
            }
            default -> { return o.frame(type, 1, a == null ? 0 : a.num, seq); }
        }
        return o.frame(type, 0, a == null ? 0 : a.num, seq);
    }

    // ---- one client connection ----
    static class Conn {
        final Socket s; final DataOutputStream out; Acc acc; volatile boolean live;
        Conn(Socket s) {
            this.s = s;
            DataOutputStream o = null;
            try { o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream())); } catch (IOException e) { }
            out = o;
        }
        void send(byte[] m) throws IOException { synchronized (this) { out.write(m); out.flush(); } }
        void close() {
            synchronized (L) { conns.remove(this); }
            live = false;
            try { s.close(); } catch (IOException e) { }
        }
        void serve() {
            synchronized (L) { conns.add(this); }
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                while (true) {
                    int type = in.readInt(); in.readInt();
                    int len = in.readInt(); in.readInt();
                    int seq = in.readInt();
                    if (len < 20 || len > 1 << 20) throw new IOException("bad length " + len);
                    byte[] body = new byte[len - 20];
                    in.readFully(body);
                    DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
                    byte[] reply;
                    Out pushes = null;
                    synchronized (L) {
                        try { reply = handle(this, type, seq, b); }
                        catch (IOException | RuntimeException e) { reply = new Out().frame(type, 1, acc == null ? 0 : acc.num, seq); }
                        if (type == 3 && reply.length > 20) { pushes = new Out(); instrBody(pushes); }
                    }
                    synchronized (this) {
                        send(reply);
                        if (pushes != null) {   // after a login: the instrument list, the news, then quotes every second
                            send(pushes.frame(1, 0, acc.num, 0));
                            Out n = new Out();
                            synchronized (L) { newsBody(n); }
                            send(n.frame(1009, 0, acc.num, 0));
                            live = true;
                        }
                    }
                }
            } catch (IOException e) {
                // client gone
            } finally { close(); }
        }
    }
}
