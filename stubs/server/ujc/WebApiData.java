package ujc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import ujc.StandInServer.Answer;
import ujc.StandInServer.Out;
import ujc.StandInServer.Request;

/**
 * The data of the stand-in web API (part of StandInServer, a stand-in for the game's server) and the
 * answer to each page: the downloadable puzzles with their ratings, the accounts with their sessions,
 * avatars, synced progress and guild blobs, the comments, and the guild hall's tournament reports. It starts
 * with a few puzzles, authors and comments; everything else comes from what clients post.
 */
public final class WebApiData {
    // signatures of the binary replies, as the client's parsers check them
    static final int LIST_TAG = 444073137, MAP_TAG = 444073138, SESSION_TAG = 445454786, INFO_TAG = 445621819,
            COMMENTS_TAG = 447337949, EMAIL_TAG = 534144606, HALL_TAG = 0x201e39aa, PROGRESS_TAG = 438093835,
            AUTHORS_TAG = 0x41555448;
    static final int TAVERN_PUZZLE = 45, PAGE_SIZE = 20;

    static final class Puzzle {
        int id, width, height, time, status, colors;
        String title, localTitle, author;
        boolean color;
        byte[] png;
        String hash, fileName;
        /** rate values by voter (uid): quality (1..5 counts), difficulty, score */
        final Map<String, int[]> votes = new HashMap<>();
    }

    static final class Account {
        int id, avatar, syncId, guildDayTime;
        String email, passwordHash, name, token, resetCode;
        byte[] progress, guild;
        long guildSavedAt;
        /** guild numbers for the hall: xp, charity, valor (from the uploaded guild blob, or preset) */
        int xp, charity, valor;
        /** tournament banners by day number */
        final TreeMap<Integer, Integer> banners = new TreeMap<>();
    }

    static final class Comment {
        int id, puzzleId, authorId, created, edited, parentId;
        String lang, text;
    }

    final Map<Integer, Puzzle> puzzles = new LinkedHashMap<>();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    /** e-mails this server has "sent" (reset codes), newest last */
    public final List<String> mailbox = new ArrayList<>();
    final Map<String, Integer> authorActions = new HashMap<>();
    int actionId = 1, nextPuzzleId = 120, nextAccountId = 10, nextCommentId = 1;
    /** a fixed clock for tests (seconds), or 0 for the real one */
    public long fixedNow;

    public WebApiData() {
        int now = now();
        Account mira = account("mira@example.org", "Mira", 0, 420, 35, 12);
        Account tomas = account("tomas@example.org", "Tomas", 0, 260, 80, 40);
        Account ann = account("ann@example.org", "Ann", 0, 120, 10, 75);
        puzzle(101, "Boat", mira, now - 20 * 86400, 4, 3, 4, "...#....", "...##...", "...###..", "...#....", "########", ".######.");
        puzzle(102, "Key", mira, now - 9 * 86400, 5, 2, 3, ".###....", "#...#...", "#...####", "#...#.#.", ".###..#.");
        puzzle(103, "Tree", tomas, now - 5 * 86400, 4, 3, 3, "..ggg..", ".ggggg.", "ggggggg", ".ggggg.", "...b...", "...b...");
        puzzle(104, "Sun", ann, now - 2 * 86400, 5, 4, 4, "y..y..y", ".yyyyy.", ".yyyyy.", "yyyyyyy", ".yyyyy.", ".yyyyy.", "y..y..y");
        puzzle(105, "Fish", tomas, now - 86400, 3, 3, 2, "....##..", "#..####.", "########", "#..####.", "....##..");
        mira.avatar = 101;
        tomas.avatar = 103;
        comment(mira, 101, now - 19 * 86400, "The first boat of the list.", 0);
        comment(tomas, 101, now - 18 * 86400, "Nice one, @Mira!", 1);
        comment(ann, 103, now - 4 * 86400, "The trunk is a bit short.", 0);
        comment(ann, TAVERN_PUZZLE, now - 3 * 86400, "Welcome to the tavern!", 0);
        comment(tomas, TAVERN_PUZZLE, now - 86400, "Who joins the tournament today?", 0);
        mira.banners.put(day(now) - 1, 14);
        tomas.banners.put(day(now) - 1, 9);
        ann.banners.put(day(now), 3);
    }

    int now() {
        return (int) (fixedNow != 0 ? fixedNow : System.currentTimeMillis() / 1000L);
    }

    static int day(int seconds) {
        return seconds / 86400;
    }

    static int toInt(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private Account account(String email, String name, int avatar, int xp, int charity, int valor) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.email = email;
        a.name = name;
        a.avatar = avatar;
        a.xp = xp;
        a.charity = charity;
        a.valor = valor;
        accounts.put(a.id, a);
        return a;
    }

    /** A preset puzzle from its rows: '#' or a palette letter is a filled cell, '.' the white background. */
    private void puzzle(int id, String title, Account author, int time, int quality, int difficulty, int score, String... rows) {
        Puzzle p = new Puzzle();
        p.id = id;
        p.title = title;
        p.author = author.name;
        p.time = time;
        p.height = rows.length;
        p.width = rows[0].length();
        int[] pixels = new int[p.width * p.height];
        java.util.Set<Integer> used = new java.util.HashSet<>();
        for (int y = 0; y < p.height; y++) {
            for (int x = 0; x < p.width; x++) {
                int rgb = palette(rows[y].charAt(x));
                pixels[y * p.width + x] = rgb;
                if (rgb != 0xFFFFFF) {
                    used.add(rgb);
                }
            }
        }
        p.color = used.size() > 1 || !used.contains(0);
        p.colors = p.color ? used.size() : 0;
        p.png = png(p.width, p.height, pixels);
        p.hash = "preset" + id;
        p.votes.put("preset", new int[] {quality, difficulty, score});
        puzzles.put(id, p);
    }

    static int palette(char c) {
        switch (c) {
            case '.': return 0xFFFFFF;
            case 'g': return 0x3C9A3C;
            case 'b': return 0x8A5A2C;
            case 'y': return 0xF0C020;
            default: return 0x000000;
        }
    }

    private Comment comment(Account author, int puzzleId, int time, String text, int parentId) {
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.authorId = author.id;
        c.puzzleId = puzzleId;
        c.created = time;
        c.lang = "en";
        c.text = text;
        c.parentId = parentId;
        comments.add(c);
        return c;
    }

    /** The answer to one request, by page. */
    Answer answer(Request r) {
        String page = r.page;
        if (page.startsWith("getpuzzle4.php")) {
            return r.get("ids") != null ? mapBatch(r.get("ids"), true) : map(page.substring(14), r);
        }
        switch (page) {
            case "test.php": return new Answer(200, "text/html", "OK".getBytes(StandardCharsets.UTF_8));
            case "getlist.php": return list(r.getInt("aid", 0));
            case "getpuzzles.php": return mapBatch(r.get("ids"), false);
            case "rate.php": return rate(r);
            case "account.php":
            case "bonus.php": return accountOp(r);
            case "api.php": return r.get("op") != null ? accountOp(r) : puzzleInfo(r.getInt("id", 0));
            case "author.php": return authorAction(r);
            case "authorstats.php": return authorStats(r);
            case "getavatars.php": return avatars(r.get("ids"));
            case "setavatar.php": return setAvatar(r);
            case "getcomments6.php": return comments(r);
            case "sendcomment.php": return sendComment(r);
            case "edcomment.php": return editComment(r);
            case "delcomment.php": return deleteComment(r);
            case "upload.php": return r.file("blob") != null ? syncUpload(r) : publish(r);
            case "sync.php": return syncGet(r);
            case "ghall.php": return hall(r);
            case "ghallsend4.php": return tournamentReport(r);
            case "log.php": return Answer.ok(new byte[0]);
            default: return Answer.notFound(page);
        }
    }

    // ------------------------------------------------------------------------------------ puzzles

    /** The list stream PuzzleLibrary.syncDwlList reads: version 10, the newest comment id, a full list and ranks. */
    Answer list(int clientActionId) {
        Out out = new Out();
        out.writeInt(LIST_TAG);
        out.writeInt(10 | 0x20000);
        out.writeInt(comments.isEmpty() ? 0 : comments.get(comments.size() - 1).id);
        // a client that has seen the last change gets no blocks
        if (clientActionId != actionId) {
            Out body = new Out();
            body.writeInt(actionId);
            body.writeInt(now());
            body.writeInt(puzzles.size());
            for (Puzzle p : puzzles.values()) {
                // full id, a local title when there is one, no references, no language, no type byte
                body.putByte(3 | (p.localTitle != null ? 0x10 : 0));
                body.puzzleId(p.id);
                body.writeInt(p.status & 0xff | (p.width & 0x7f) << 16 | (p.height & 0x7f) << 23 | (p.color ? 1 << 30 : 0));
                body.writeInt(stats(p));
                // time mode 0: a full time; its low 4 bits carry the number of colours
                body.writeInt(p.time & ~0xf | (p.color ? Math.min(p.colors, 15) : 0));
                body.shortString(p.title);
                if (p.localTitle != null) {
                    body.shortString(p.localTitle);
                }
                body.shortString(p.author);
            }
            block(out, 1, body.bytes());
            block(out, 5, ranks());
        }
        out.writeInt(0);
        return Answer.ok(out.bytes());
    }

    static void block(Out out, int type, byte[] body) {
        out.writeInt(LIST_TAG);
        out.writeInt(type << 24);
        out.writeInt(body.length);
        out.put(body);
        out.put(StandInServer.md5(body, body.length));
    }

    /** quality x100 in the low 16 bits, difficulty x50 and score x50 in the next two bytes */
    static int stats(Puzzle p) {
        double q = 0, d = 0, s = 0;
        int nq = 0, nd = 0, ns = 0;
        for (int[] v : p.votes.values()) {
            if (v[0] >= 1 && v[0] <= 5) { q += v[0]; nq++; }
            if (v[1] > 0) { d += v[1]; nd++; }
            if (v[2] > 0) { s += v[2]; ns++; }
        }
        int a = nq == 0 ? 0 : (int) Math.round(q / nq * 100);
        int b = nd == 0 ? 0 : (int) Math.round(d / nd * 50);
        int c = ns == 0 ? 0 : (int) Math.round(s / ns * 50);
        return a & 0xffff | (b & 0xff) << 16 | (c & 0xff) << 24;
    }

    /** Rank block: four tables of puzzle ids by quality (all-time black-and-white and colour, then the last week's). */
    byte[] ranks() {
        Out body = new Out();
        int weekAgo = now() - 7 * 86400;
        for (int t = 0; t < 4; t++) {
            List<Puzzle> list = new ArrayList<>();
            for (Puzzle p : puzzles.values()) {
                if (p.color == (t % 2 == 1) && (t < 2 || p.time >= weekAgo) && (stats(p) & 0xffff) > 0) {
                    list.add(p);
                }
            }
            list.sort(Comparator.comparingInt((Puzzle p) -> -(stats(p) & 0xffff)).thenComparingInt(p -> p.id));
            int n = Math.min(list.size(), 100);
            body.putByte(n);
            for (int i = 0; i < n; i++) {
                body.puzzleId(list.get(i).id);
            }
        }
        return body.bytes();
    }

    /** A stored map (.blmap): tag, version 0, the id, the PNG's length and bytes, then the MD5 of all before. */
    static byte[] blmap(Puzzle p) {
        Out out = new Out();
        out.writeInt(MAP_TAG);
        out.writeInt(0);
        out.writeInt(p.id);
        out.writeInt(p.png.length);
        out.put(p.png);
        byte[] head = out.bytes();
        out.put(StandInServer.md5(head, head.length));
        return out.bytes();
    }

    /** One map: the id after the page name (detailsServer's path) or in the id field. */
    Answer map(String suffix, Request r) {
        String id = suffix.replaceAll("[^0-9]", "");
        Puzzle p = puzzles.get(toInt(id.isEmpty() ? r.get("id") : id, 0));
        return p == null ? Answer.error("Puzzle not found") : Answer.ok(blmap(p));
    }

    /** Several maps: id, length, map for each known id of "7_12_40"; the older client ends the run with an id 0. */
    Answer mapBatch(String ids, boolean terminated) {
        Out out = new Out();
        for (String s : (ids == null ? "" : ids).split("_")) {
            Puzzle p = puzzles.get(toInt(s, 0));
            if (p != null) {
                byte[] map = blmap(p);
                out.writeInt(p.id);
                out.writeInt(map.length);
                out.put(map);
            }
        }
        if (terminated) {
            out.writeInt(0);
        }
        return Answer.ok(out.bytes());
    }

    /** Ratings: id, r1..r3 for one puzzle or i<n>id, i<n>r1.. for several; 0 keeps the voter's earlier value. */
    Answer rate(Request r) {
        String voter = r.get("uid") == null ? "?" : r.get("uid");
        Map<String, int[]> byPrefix = new LinkedHashMap<>();
        Pattern field = Pattern.compile("(i\\d+)?(id|r1|r2|r3)");
        for (String[] f : r.fields) {
            Matcher m = field.matcher(f[0]);
            if (m.matches()) {
                int[] v = byPrefix.computeIfAbsent(m.group(1) == null ? "" : m.group(1), k -> new int[4]);
                v["id r1 r2 r3".indexOf(m.group(2)) / 3] = toInt(f[1], 0);
            }
        }
        boolean changed = false;
        for (int[] v : byPrefix.values()) {
            Puzzle p = puzzles.get(v[0]);
            if (p == null) {
                continue;
            }
            int[] old = p.votes.computeIfAbsent(voter, k -> new int[3]);
            for (int i = 0; i < 3; i++) {
                if (v[i + 1] != 0) {
                    old[i] = v[i + 1];
                }
            }
            changed = true;
        }
        if (changed) {
            actionId++;
        }
        return Answer.ok(new byte[0]);
    }

    /** Details of one puzzle: its publication time (an int). */
    Answer puzzleInfo(int id) {
        Puzzle p = puzzles.get(id);
        if (p == null) {
            return Answer.error("Puzzle not found");
        }
        Out out = new Out();
        out.writeInt(p.time);
        return Answer.ok(out.bytes());
    }

    /** Publishing a user puzzle (multipart, file "image"): it joins the list at once. */
    Answer publish(Request r) {
        Account a = session(r);
        if (a == null) {
            return Answer.error("Login required");
        }
        byte[] image = r.file("image");
        if (image == null || image.length < 24 || image[1] != 'P' || image[2] != 'N' || image[3] != 'G') {
            return Answer.error("Bad puzzle data");
        }
        String hash = r.get("hash");
        String fileName = r.get("fname");
        for (Puzzle p : puzzles.values()) {
            if (p.author.equals(a.name) && fileName != null && fileName.equals(p.fileName)) {
                return Answer.error("Puzzle already uploaded");
            }
            if (hash != null && !"0".equals(hash) && hash.equals(p.hash)) {
                return Answer.error("Duplicate: #" + p.id);
            }
        }
        // the English name comes as name_eng, or (as some client code sends it) as the first unnamed field
        String title = r.get("name_eng");
        if (title == null && !r.unnamed().isEmpty()) {
            title = r.unnamed().get(0);
        }
        Puzzle p = new Puzzle();
        p.id = nextPuzzleId++;
        p.title = title == null || title.isEmpty() ? "#" + p.id : title;
        String local = r.get("name_local");
        p.localTitle = local == null || local.isEmpty() ? null : local;
        p.author = a.name;
        p.time = now();
        p.width = readInt(image, 16);
        p.height = readInt(image, 20);
        p.color = "1".equals(r.get("type"));
        p.colors = p.color ? Math.max(2, toInt(r.get("bits"), 2) & 0xf) : 0;
        p.png = image;
        p.hash = hash;
        p.fileName = fileName;
        puzzles.put(p.id, p);
        actionId++;
        return Answer.ok(info(1, p.id));
    }

    static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
    }

    /** An RGBA PNG, one pixel per cell (white is the empty background). */
    static byte[] png(int width, int height, int[] rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int c = rgb[y * width + x];
                raw.write(c >>> 16);
                raw.write(c >>> 8);
                raw.write(c);
                raw.write(0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        Out header = new Out();
        header.writeInt(width);
        header.writeInt(height);
        header.put(new byte[] {8, 6, 0, 0, 0});
        Out out = new Out();
        out.put(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.bytes());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.bytes();
    }

    static void chunk(Out out, String kind, byte[] data) {
        byte[] k = kind.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(k);
        crc.update(data);
        out.writeInt(data.length);
        out.put(k);
        out.put(data);
        out.writeInt((int) crc.getValue());
    }

    // ------------------------------------------------------------------------------------ accounts

    /** The account of the session fields idn1 (user id) and idn2 (token), or null. */
    Account session(Request r) {
        Account a = accounts.get(toInt(r.get("idn1"), -1));
        return a != null && a.token != null && a.token.equals(r.get("idn2")) ? a : null;
    }

    Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    /** A session reply: tag, version 0, user id, token, name, avatar. */
    static byte[] sessionReply(Account a) {
        Out out = new Out();
        out.writeInt(SESSION_TAG);
        out.writeInt(0);
        out.writeInt(a.id);
        out.utf(a.token);
        out.utf(a.name);
        out.writeInt(a.avatar);
        return out.bytes();
    }

    /** The reply the client reads as puzzle info: tag, version 0, then the given ints. */
    static byte[] info(int... values) {
        Out out = new Out();
        out.writeInt(INFO_TAG);
        out.writeInt(0);
        for (int v : values) {
            out.writeInt(v);
        }
        return out.bytes();
    }

    /** The account operations ("op"): sign in, register, password reset, sign out, delete, e-mail. */
    Answer accountOp(Request r) {
        String op = r.get("op") == null ? "" : r.get("op");
        String email = r.get("idn1");
        String hash = r.get("idn2");
        switch (op) {
            case "login": {
                Account a = byEmail(email);
                if (a == null || a.passwordHash == null || !a.passwordHash.equals(hash)) {
                    return Answer.error("Wrong e-mail or password");
                }
                if (a.token == null) {
                    a.token = StandInServer.newToken();
                }
                return Answer.ok(sessionReply(a));
            }
            case "register": {
                String name = r.get("nickname");
                if (email == null || email.indexOf('@') < 0 || hash == null || hash.isEmpty()) {
                    return Answer.error("Invalid e-mail or password");
                }
                if (name == null || name.trim().length() < 3) {
                    return Answer.error("Invalid name");
                }
                if (byEmail(email) != null) {
                    return Answer.error("E-mail already registered");
                }
                for (Account other : accounts.values()) {
                    if (other.name.equalsIgnoreCase(name.trim())) {
                        return Answer.error("Name already taken");
                    }
                }
                Account a = account(email, name.trim(), 0, 0, 0, 0);
                a.passwordHash = hash;
                a.token = StandInServer.newToken();
                return Answer.ok(sessionReply(a));
            }
            case "reset_request": {
                Account a = byEmail(email);
                if (a == null) {
                    return Answer.error("E-mail not found");
                }
                a.resetCode = String.format("%06d", new java.util.Random().nextInt(1000000));
                String mail = "To: " + a.email + "\nYour password reset code: " + a.resetCode;
                mailbox.add(mail);
                System.out.println("[stand-in web API] mail sent:\n" + mail);
                return Answer.ok(info(2));
            }
            case "reset_code": {
                Account a = byEmail(email);
                if (a == null || a.resetCode == null || !a.resetCode.equals(r.get("code"))) {
                    return Answer.error("Wrong reset code");
                }
                a.resetCode = null;
                a.passwordHash = hash;
                a.token = StandInServer.newToken();
                return Answer.ok(sessionReply(a));
            }
            case "logout": {
                Account a = session(r);
                if (a != null) {
                    a.token = null;
                }
                return Answer.ok(new byte[0]);
            }
            default:
                break;
        }
        Account a = session(r);
        if (a == null) {
            return Answer.error("Login required");
        }
        switch (op) {
            case "delacc":
                accounts.remove(a.id);
                return Answer.ok(new byte[0]);
            case "getemail": {
                Out out = new Out();
                out.writeInt(EMAIL_TAG);
                out.shortString(a.email);
                return Answer.ok(out.bytes());
            }
            case "chemail": {
                String mail = r.get("param");
                if (mail == null || mail.indexOf('@') < 0) {
                    return Answer.error("Invalid e-mail");
                }
                Account other = byEmail(mail);
                if (other != null && other != a) {
                    return Answer.error("E-mail already registered");
                }
                a.email = mail;
                return Answer.ok(new byte[0]);
            }
            default:
                return Answer.error("Unknown operation " + op);
        }
    }

    /** op=check: may the signed-in author publish (first byte 0)? Otherwise a favourite/hidden author action (a). */
    Answer authorAction(Request r) {
        if ("check".equals(r.get("op"))) {
            return session(r) == null ? Answer.error("Login required") : Answer.ok(new byte[] {0});
        }
        String author = r.get("a");
        if (author != null && !author.isEmpty()) {
            authorActions.merge(author, 1, Integer::sum);
        }
        return Answer.ok(new byte[0]);
    }

    /**
     * Author statistics and best authors. The fields come without names: none or one empty value ask for the
     * best authors only, a second value names the author (a nickname, or the session's user id for oneself).
     * Reply: tag, a byte 1 and the author's puzzles, votes, mean quality x100 and comments (or a byte 0), then
     * three pages of best authors (all, black-and-white, colour): a count byte and name, score (mean quality
     * above the average x100) for each.
     */
    Answer authorStats(Request r) {
        List<String> values = r.unnamed();
        String who = values.size() >= 2 ? values.get(1) : null;
        if (who != null && who.matches("\\d+") && accounts.containsKey(Integer.parseInt(who))) {
            who = accounts.get(Integer.parseInt(who)).name;
        }
        Out out = new Out();
        out.writeInt(AUTHORS_TAG);
        if (who != null) {
            int count = 0, votes = 0, quality = 0, rated = 0, said = 0;
            for (Puzzle p : puzzles.values()) {
                if (p.author.equalsIgnoreCase(who)) {
                    count++;
                    votes += p.votes.size();
                    int q = stats(p) & 0xffff;
                    if (q > 0) {
                        quality += q;
                        rated++;
                    }
                }
            }
            for (Comment c : comments) {
                Account a = accounts.get(c.authorId);
                if (a != null && a.name.equalsIgnoreCase(who)) {
                    said++;
                }
            }
            out.putByte(1);
            out.writeInt(count);
            out.writeInt(votes);
            out.writeInt(rated == 0 ? 0 : quality / rated);
            out.writeInt(said);
        } else {
            out.putByte(0);
        }
        out.putByte(3);
        for (int page = 0; page < 3; page++) {
            Map<String, Integer> score = new LinkedHashMap<>();
            for (Puzzle p : puzzles.values()) {
                if (page == 0 || p.color == (page == 2)) {
                    score.merge(p.author, Math.max((stats(p) & 0xffff) - 268, 0), Integer::sum);
                }
            }
            List<Map.Entry<String, Integer>> best = new ArrayList<>(score.entrySet());
            best.sort((x, y) -> y.getValue() - x.getValue());
            int n = Math.min(best.size(), 100);
            out.putByte(n);
            for (int i = 0; i < n; i++) {
                out.shortString(best.get(i).getKey());
                out.writeInt(best.get(i).getValue());
            }
        }
        return Answer.ok(out.bytes());
    }

    /** The avatar (a puzzle id, 0 for none) of each user name of "a~b~c", in order. */
    Answer avatars(String names) {
        Out out = new Out();
        for (String name : (names == null ? "" : names).split("~")) {
            Account a = null;
            for (Account x : accounts.values()) {
                if (x.name.equalsIgnoreCase(name)) {
                    a = x;
                }
            }
            out.writeInt(a == null ? 0 : a.avatar);
        }
        return Answer.ok(out.bytes());
    }

    /** Makes a downloadable puzzle (ava, or id) the signed-in user's avatar; replies a positive byte. */
    Answer setAvatar(Request r) {
        Account a = session(r);
        if (a == null) {
            return Answer.error("Login required");
        }
        int id = toInt(r.get("ava") != null ? r.get("ava") : r.get("id"), -1);
        if (id != 0 && !puzzles.containsKey(id)) {
            return Answer.error("Puzzle not found");
        }
        a.avatar = id;
        return Answer.ok(new byte[] {1});
    }

    // ------------------------------------------------------------------------------------ comments

    /**
     * A block of comments as CommentDialogs.parseComments reads it (version 5): the comments of a puzzle
     * (pid, page pg), a thread (cid: the comment and the ones it replies to), or the feed of all puzzles
     * (optionally by text st, author name sa or author id aid; etv leaves out the tavern), newest first.
     */
    Answer comments(Request r) {
        String pid = r.get("pid") != null ? r.get("pid") : r.get("id");
        int cid = r.getInt("cid", 0);
        int page = r.getInt("pg", 0);
        List<Comment> list = new ArrayList<>();
        boolean feed = false;
        if (cid != 0) {
            for (Comment c = find(cid); c != null; c = c.parentId == 0 ? null : find(c.parentId)) {
                list.add(c);
            }
        } else if (pid != null) {
            int puzzleId = toInt(pid, -1);
            for (Comment c : comments) {
                if (c.puzzleId == puzzleId) {
                    list.add(0, c);
                }
            }
        } else {
            feed = true;
            String text = r.get("st"), name = r.get("sa");
            int author = r.getInt("aid", 0);
            boolean noTavern = "1".equals(r.get("etv"));
            for (Comment c : comments) {
                Account a = accounts.get(c.authorId);
                String authorName = a == null ? "" : a.name;
                if ((noTavern && c.puzzleId == TAVERN_PUZZLE) || (author != 0 && c.authorId != author)
                        || (name != null && !authorName.equalsIgnoreCase(name))
                        || (text != null && !c.text.toLowerCase().contains(text.toLowerCase()))) {
                    continue;
                }
                list.add(0, c);
            }
        }
        int from = Math.min(page * PAGE_SIZE, list.size()), to = Math.min(from + PAGE_SIZE, list.size());
        boolean more = to < list.size();
        Out out = new Out();
        out.writeInt(COMMENTS_TAG);
        out.writeInt(5 | (feed ? 0x08000000 : 0) | (more ? 0x04000000 : 0));
        out.writeInt(list.size());
        Map<Integer, Boolean> authorsSent = new HashMap<>();
        int lastPuzzle = Integer.MIN_VALUE;
        for (Comment c : list.subList(from, to)) {
            Account a = accounts.get(c.authorId);
            boolean firstOfAuthor = authorsSent.put(c.authorId, true) == null;
            Comment parent = c.parentId == 0 ? null : find(c.parentId);
            boolean newPuzzle = feed && c.puzzleId != lastPuzzle;
            lastPuzzle = c.puzzleId;
            out.writeInt(c.id);
            out.putByte((newPuzzle ? 1 : 0) | (a != null && a.avatar != 0 ? 2 : 0) | (parent != null ? 4 : 0));
            out.writeInt(c.authorId);
            out.writeInt(c.created);
            out.writeInt(c.edited);
            byte[] lang = (c.lang == null ? "" : c.lang).getBytes(StandardCharsets.ISO_8859_1);
            out.putByte(lang.length > 0 ? lang[0] : 0);
            out.putByte(lang.length > 1 ? lang[1] : 0);
            out.longString(c.text);
            if (firstOfAuthor) {
                out.shortString(a == null ? "?" : a.name);
                if (a != null && a.avatar != 0) {
                    out.writeInt(a.avatar);
                }
            }
            if (newPuzzle) {
                out.writeInt(c.puzzleId);
            }
            if (parent != null) {
                Account pa = accounts.get(parent.authorId);
                out.writeInt(parent.id);
                out.shortString(pa == null ? "?" : pa.name);
                out.longString(parent.text.length() > 64 ? parent.text.substring(0, 64) : parent.text);
            }
        }
        out.writeInt(0);
        return Answer.ok(out.bytes());
    }

    Comment find(int id) {
        for (Comment c : comments) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** A new comment on puzzle pid (replying to rto); the reply is info 3, the new id and the time. */
    Answer sendComment(Request r) {
        Account a = session(r);
        if (a == null) {
            return Answer.error("Login required");
        }
        String text = r.get("text") == null ? "" : r.get("text").trim();
        if (text.isEmpty()) {
            return Answer.error("Empty comment");
        }
        Comment parent = find(r.getInt("rto", 0));
        Comment c = comment(a, r.getInt("pid", 0), now(), text.length() > 1024 ? text.substring(0, 1024) : text,
                parent == null ? 0 : parent.id);
        c.lang = r.get("lang");
        return Answer.ok(info(3, c.id, c.created));
    }

    Answer editComment(Request r) {
        Account a = session(r);
        if (a == null) {
            return Answer.error("Login required");
        }
        Comment c = find(r.getInt("id", 0));
        if (c == null || c.authorId != a.id) {
            return Answer.error("Comment not found");
        }
        String text = r.get("text") == null ? "" : r.get("text").trim();
        if (text.isEmpty()) {
            return Answer.error("Empty comment");
        }
        c.text = text;
        c.edited = now();
        return Answer.ok(info(3, c.id, c.edited));
    }

    Answer deleteComment(Request r) {
        Account a = session(r);
        if (a == null) {
            return Answer.error("Login required");
        }
        Comment c = find(r.getInt("id", 0));
        if (c == null || c.authorId != a.id) {
            return Answer.error("Comment not found");
        }
        comments.remove(c);
        return Answer.ok(info(3));
    }

    // ------------------------------------------------------------------------------------ cloud sync

    /**
     * The synced data of the account: fsz1 (progress) and fsz2 (guild) lengths, with the guild's day time and
     * the seconds since it was stored when there is a guild, then the data. A client whose sync id (sgi, or
     * the unnamed field) is the one of the last upload has everything and gets two zero lengths.
     */
    Answer syncGet(Request r) {
        Account a = session(r);
        if (a == null) {
            return Answer.error("Login required");
        }
        String sgi = r.get("sgi") != null ? r.get("sgi") : r.unnamed().isEmpty() ? null : r.unnamed().get(0);
        Out out = new Out();
        if (a.syncId != 0 && sgi != null && toInt(sgi, 0) == a.syncId) {
            out.writeInt(0);
            out.writeInt(0);
            return Answer.ok(out.bytes());
        }
        byte[] progress = a.progress == null ? new byte[0] : a.progress;
        byte[] guild = a.guild == null ? new byte[0] : a.guild;
        out.writeInt(progress.length);
        out.writeInt(guild.length);
        if (guild.length > 0) {
            out.writeInt(a.guildDayTime);
            out.writeInt((int) Math.max(0, now() - a.guildSavedAt));
        }
        out.put(progress);
        out.put(guild);
        return Answer.ok(out.bytes());
    }

    /**
     * An upload (multipart, file "blob"): fsz1 bytes of progress then fsz2 bytes of guild, the guild's day
     * time gdt and the new sync id sgi. Clients that send these numbers without names send them in this
     * order: fsz1, fsz2, gdt, sgi; or, for a guild alone, fsz2, gdt, sgi (a progress blob starts with its tag).
     */
    Answer syncUpload(Request r) {
        Account a = session(r);
        if (a == null) {
            return Answer.error("Login required");
        }
        byte[] blob = r.file("blob");
        int fsz1, fsz2, gdt, sgi;
        if (r.get("fsz1") != null || r.get("fsz2") != null) {
            fsz1 = r.getInt("fsz1", 0);
            fsz2 = r.getInt("fsz2", 0);
            gdt = r.getInt("gdt", 0);
            sgi = r.getInt("sgi", 0);
        } else {
            List<String> v = r.unnamed();
            boolean progressFirst = blob.length >= 4 && readInt(blob, 0) == PROGRESS_TAG;
            if (v.size() >= 4) {
                fsz1 = toInt(v.get(0), 0);
                fsz2 = toInt(v.get(1), 0);
                gdt = toInt(v.get(2), 0);
                sgi = toInt(v.get(3), 0);
            } else if (v.size() == 3 && progressFirst) {
                fsz1 = toInt(v.get(0), 0);
                fsz2 = toInt(v.get(1), 0);
                gdt = 0;
                sgi = toInt(v.get(2), 0);
            } else if (v.size() == 3) {
                fsz1 = 0;
                fsz2 = toInt(v.get(0), 0);
                gdt = toInt(v.get(1), 0);
                sgi = toInt(v.get(2), 0);
            } else {
                return Answer.error("Bad sync data");
            }
        }
        if (fsz1 < 0 || fsz2 < 0 || fsz1 + fsz2 != blob.length) {
            return Answer.error("Bad sync data");
        }
        if (fsz1 > 0) {
            a.progress = java.util.Arrays.copyOfRange(blob, 0, fsz1);
        }
        if (fsz2 > 0) {
            a.guild = java.util.Arrays.copyOfRange(blob, fsz1, fsz1 + fsz2);
            a.guildDayTime = gdt;
            a.guildSavedAt = now();
            readGuildNumbers(a);
        }
        a.syncId = sgi;
        return Answer.ok(new byte[0]);
    }

    /**
     * The hall's numbers from the guild blob's header as CloudSyncManager reads it (version and flags, countA,
     * countB, an int, timeA, timeB, sizeA..sizeD, ...): xp is countA, charity sizeA and valor sizeB.
     */
    static void readGuildNumbers(Account a) {
        byte[] g = a.guild;
        if (g.length >= 32 && readInt(g, 0) >>> 16 >= 1) {
            a.xp = Math.max(0, readInt(g, 4));
            a.charity = Math.max(0, readInt(g, 24));
            a.valor = Math.max(0, readInt(g, 28));
        }
    }

    // ------------------------------------------------------------------------------------ guild hall

    /** A tournament report (session, st: the map started, p5: the player's banners): today's score is p5. */
    Answer tournamentReport(Request r) {
        Account a = session(r);
        if (a == null) {
            return Answer.error("Login required");
        }
        a.banners.put(day(now()), Math.max(0, r.getInt("p5", 0)));
        return Answer.ok(new byte[] {1});
    }

    /**
     * The hall's six lists as PageHall.loadTopData reads them (format 4, uncompressed): xp, charity, valor,
     * tournament total (with gold, silver, bronze of past days), today, yesterday (with horns and standing),
     * then with idn1 the user's own scores and places after a 'y'.
     */
    Answer hall(Request r) {
        int today = day(now());
        List<Account> players = new ArrayList<>(accounts.values());
        Out out = new Out();
        out.writeInt(HALL_TAG);
        out.putByte(4);
        out.writeInt((today + 1) * 86400 - now());
        out.writeInt(0);
        for (int i = 0; i < 6; i++) {
            out.putByte(1);
        }
        Map<Account, int[]> trophies = new HashMap<>();
        for (Account a : players) {
            int[] t = new int[3];
            for (int d : a.banners.keySet()) {
                int place = place(players, a, d);
                if (d < today && place >= 1 && place <= 3) {
                    t[place - 1]++;
                }
            }
            trophies.put(a, t);
        }
        for (int tab = 0; tab < 6; tab++) {
            List<Account> ranked = ranked(players, tab, today);
            for (Account a : ranked.subList(0, Math.min(100, ranked.size()))) {
                out.shortString(a.name);
                out.writeInt(a.id);
                int score = score(a, tab, today);
                int[] t = trophies.get(a);
                if (tab == 3 && t[0] + t[1] + t[2] > 0) {
                    out.writeInt(score | 0x80000000);
                    out.putShort(t[0]);
                    out.putShort(t[1]);
                    out.putShort(t[2]);
                } else {
                    out.writeInt(score);
                }
                if (tab == 5) {
                    int place = place(players, a, today - 1);
                    out.putByte(place >= 1 && place <= 3 ? 4 - place : 0);
                    out.putByte(place >= 1 && place <= 3 ? place : 0);
                }
            }
            out.putByte(0);
        }
        Account self = accounts.get(r.getInt("idn1", -1));
        if (self == null) {
            out.putByte(0);
            return Answer.ok(out.bytes());
        }
        out.putByte('y');
        for (int tab = 0; tab < 6; tab++) {
            int score = score(self, tab, today);
            int place = ranked(players, tab, today).indexOf(self) + 1;
            int[] t = trophies.get(self);
            if (tab == 3 && t[0] + t[1] + t[2] > 0) {
                out.writeInt(score | 0x80000000);
                out.writeInt(place);
                out.putShort(t[0]);
                out.putShort(t[1]);
                out.putShort(t[2]);
            } else {
                out.writeInt(score);
                out.writeInt(place);
            }
            if (tab == 5) {
                int yesterday = place(players, self, today - 1);
                out.putByte(yesterday >= 1 && yesterday <= 3 ? 4 - yesterday : 0);
                out.putByte(yesterday >= 1 && yesterday <= 3 ? yesterday : 0);
            }
        }
        return Answer.ok(out.bytes());
    }

    static int score(Account a, int tab, int today) {
        switch (tab) {
            case 0: return a.xp;
            case 1: return a.charity;
            case 2: {
                return a.valor;
            }
            case 3: {
                int sum = 0;
                for (int v : a.banners.values()) {
                    sum += v;
                }
                return sum;
            }
            case 4: return a.banners.getOrDefault(today, 0);
            default: return a.banners.getOrDefault(today - 1, 0);
        }
    }

    static List<Account> ranked(List<Account> players, int tab, int today) {
        List<Account> list = new ArrayList<>();
        for (Account a : players) {
            if (score(a, tab, today) > 0) {
                list.add(a);
            }
        }
        list.sort((x, y) -> score(y, tab, today) - score(x, tab, today));
        return list;
    }

    /** The 1-based place of a on day d's tournament (0 when a has no score that day). */
    static int place(List<Account> players, Account a, int d) {
        int mine = a.banners.getOrDefault(d, 0);
        if (mine <= 0) {
            return 0;
        }
        int place = 1;
        for (Account b : players) {
            if (b != a && b.banners.getOrDefault(d, 0) > mine) {
                place++;
            }
        }
        return place;
    }
}
