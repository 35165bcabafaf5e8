// Replacement server for tests and runs (stubs/server); it is not any of the real services.
// It stands in for the app's own API (https://apiv1.musicapi.example/), SoundCloud
// (api-v2.soundcloud.com, api.soundcloud.com), Shoutcast (api.shoutcast.com, yp.shoutcast.com,
// www.shoutcast.com) and the search-suggestion host, on 127.0.0.1:80 (http) and :443 (https),
// choosing the service by the Host header. The catalogue comes from data.json; accounts, tokens,
// reset codes, user playlists, likes and views live in memory while it runs.
// Usage: java Server <keystore.p12> <password> <data.json>
import com.sun.net.httpserver.*;
import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

public class Server {
    static final String ROOT = "https://apiv1.musicapi.example/", SC = "https://api-v2.soundcloud.com/",
            YP = "http://yp.shoutcast.com/", JSON = "application/json; charset=utf-8";
    // English texts the app localises (AppLocalStrings).
    static final String WRONG_CREDENTIALS = "Oops. Wrong username or password.",
            NO_ACCOUNT = "We didn't find that account. Try again.",
            WRONG_CODE = "Oops. That code was wrong. Try again.",
            SAME_PASSWORD = "That's the old password. Please choose a new one.",
            INVALID_EMAIL = "Your email address is invalid\", \"Please enter a valid address",
            ALREADY_REGISTERED = "You've already registered that email.",
            DENIED = "Authorization has been denied for this request.";

    static M data;
    static final Map<Long, M> tracks = new LinkedHashMap<>(), stations = new LinkedHashMap<>();
    static final Map<String, M> playlists = new LinkedHashMap<>(), genres = new LinkedHashMap<>();
    static final Map<String, Account> accounts = new HashMap<>(), refreshTokens = new HashMap<>();
    static final Map<String, Object[]> accessTokens = new HashMap<>(); // token -> {Account, expiry ms}
    static final Map<String, String> resetCodes = new HashMap<>();
    static final Map<String, Long> views = new HashMap<>();             // playlist or station uid -> views
    static final Map<Long, Integer> listeners = new ConcurrentHashMap<>();
    static final SecureRandom rnd = new SecureRandom();
    static long lastStamp;
    static int additionalIndex;

    static class Account {
        String email, password, userName;
        long tokenSeconds;
        final Map<String, M> lists = new LinkedHashMap<>();      // user playlists by uid, songs under "songs"
        final Map<String, M> likes = new LinkedHashMap<>(), stationLikes = new LinkedHashMap<>(); // by uid / Shoutcast id
    }

    static class Http extends RuntimeException {
        final int code;
        final Object body;
        Http(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    record Raw(String type, byte[] body) {}

    static class Req {
        HttpExchange ex;
        String method, host, p, body;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> q = new HashMap<>();
        String header(String n) { return ex.getRequestHeaders().getFirst(n); }
        String q(String k) { return q.getOrDefault(k, ""); }
        String seg(int i) { return seg.size() > i ? seg.get(i) : null; }
    }

    public static void main(String[] a) throws Exception {
        data = (M) Json.parse(Files.readString(Path.of(a[2])));
        for (Object o : data.l("tracks")) tracks.put(((M) o).n("id"), (M) o);
        for (Object o : data.l("playlists")) playlists.put(((M) o).s("Uid"), (M) o);
        for (Object o : data.l("shoutcastGenres")) addGenre((M) o, "");
        for (Object o : data.l("stations")) stations.put(((M) o).n("id"), (M) o);
        for (Object o : data.l("accounts")) account(((M) o).s("email"), ((M) o).s("password"), ((M) o).s("userName"), ((M) o).n("tokenSeconds"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[0])) { ks.load(in, a[1].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, a[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService pool = Executors.newCachedThreadPool();
        for (HttpServer s : List.of(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64), https)) {
            s.createContext("/", Server::serve);
            s.setExecutor(pool);
            s.start();
        }
        System.out.println("replacement server listening on 127.0.0.1:80 and 127.0.0.1:443");
    }

    static void addGenre(M g, String parent) {
        g.put("parent", parent);
        genres.put(g.s("Uid"), g);
        for (Object s : g.l("sub")) addGenre((M) s, g.s("Uid"));
    }

    static Account account(String email, String password, String userName, long tokenSeconds) {
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.userName = userName;
        a.tokenSeconds = tokenSeconds > 0 ? tokenSeconds : data.n("tokenSeconds");
        accounts.put(email.toLowerCase(), a);
        return a;
    }

    // ---- HTTP plumbing ----

    static void serve(HttpExchange ex) {
        Req r = new Req();
        r.ex = ex;
        try {
            r.method = ex.getRequestMethod().toUpperCase();
            r.host = Objects.toString(r.header("Host"), "").replaceFirst(":\\d+$", "").toLowerCase();
            URI u = ex.getRequestURI();
            // Not getPath(): "//x/y" would read x as a host. The path may hold doubled slashes.
            for (String s : u.toString().replaceFirst("[?#].*", "").split("/")) if (!s.isEmpty()) r.seg.add(dec(s.replace("+", "%2B")));
            r.p = String.join("/", r.seg).toLowerCase();
            if (u.getRawQuery() != null)
                for (String kv : u.getRawQuery().split("&"))
                    if (kv.indexOf('=') > 0) r.q.put(dec(kv.substring(0, kv.indexOf('='))), dec(kv.substring(kv.indexOf('=') + 1)));
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (r.host.endsWith("shoutcast.com") && r.seg.size() == 2 && r.p.startsWith("stream/")) {
                radio(r, id(r.seg(1)));
                return;
            }
            Object res;
            synchronized (Server.class) {
                switch (r.host) {
                    case "apiv1.musicapi.example": res = api(r); break;
                    case "api-v2.soundcloud.com": case "api.soundcloud.com": res = soundcloud(r); break;
                    case "api.shoutcast.com": case "yp.shoutcast.com": case "www.shoutcast.com": res = shoutcast(r); break;
                    case "suggestqueries.google.com": res = suggest(r); break;
                    default: throw notFound(r);
                }
            }
            Raw raw = res instanceof Raw ? (Raw) res : new Raw(JSON, Json.write(res).getBytes(StandardCharsets.UTF_8));
            send(r, 200, raw.type(), raw.body());
        } catch (IOException e) {
            // the client went away
        } catch (Throwable t) {
            Http e = t instanceof Http ? (Http) t : t instanceof RuntimeException ? error(400, "The request is invalid.") : error(500, "An error has occurred.");
            if (!(t instanceof Http)) System.out.println("  " + t);
            try { send(r, e.code, JSON, Json.write(e.body).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static void send(Req r, int code, String type, byte[] b) throws IOException {
        r.ex.getResponseHeaders().set("Content-Type", type);
        r.ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        r.ex.getResponseBody().write(b);
        log(r, code);
    }

    static void log(Req r, int code) {
        System.out.println(Instant.now() + " " + r.method + " " + r.host + r.ex.getRequestURI() + " -> " + code);
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** An application/x-www-form-urlencoded body: names and values are URL-decoded ("+" is a space). */
    static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String kv : body.split("&"))
            if (kv.indexOf('=') > 0) m.putIfAbsent(dec(kv.substring(0, kv.indexOf('='))), dec(kv.substring(kv.indexOf('=') + 1)));
        return m;
    }

    static Http error(int code, String message) { return new Http(code, M.of("Message", message)); }
    static Http notFound(Req r) { return error(404, "No HTTP resource was found that matches the request URI '" + r.ex.getRequestURI() + "'."); }
    static Http notAllowed(Req r) { return error(405, "The requested resource does not support http method '" + r.method + "'."); }
    static void only(Req r, String method) { if (!r.method.equals(method)) throw notAllowed(r); }

    static L arrayBody(Req r) {
        if (Json.parse(r.body) instanceof L l) return l;
        throw error(400, "A JSON array is expected.");
    }

    static long id(String s) { try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return -1; } }
    static String slug(String s) { return s.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""); }
    static String mod() { return data.s("modified"); }

    /** A fresh modification stamp, at least one second after the previous one, so a change always shows. */
    static String stamp() {
        lastStamp = Math.max(System.currentTimeMillis() / 1000, lastStamp + 1);
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(lastStamp));
    }

    /** True when every word of the term is in the text (a word of punctuation alone, such as "-", counts as
     *  found); false for an empty or blocked term. */
    static boolean matches(String term, String text) {
        String t = term.trim().toLowerCase();
        if (t.isEmpty() || data.l("blocked").contains(t)) return false;
        for (String w : t.split("\\s+")) if (w.matches(".*[\\p{L}\\p{N}].*") && !text.toLowerCase().contains(w)) return false;
        return true;
    }

    static boolean under(String p, String prefix) { return p.equals(prefix) || p.startsWith(prefix + "/"); }

    // ---- own API ----

    static Object api(Req r) throws IOException {
        String p = r.p;
        switch (p) {
            case "token": only(r, "POST"); return token(r);
            case "auth/register": only(r, "POST"); return register(r);
            case "auth/resetpassword": only(r, "POST"); return resetPassword(r);
            case "auth/resavepassword": only(r, "POST"); return resavePassword(r);
        }
        if (p.startsWith("images/") && r.seg.size() == 2) return new Raw("image/png", Media.png(r.seg(1)));
        if (p.equals("copyrights_issues.html")) // the page About links to
            return new Raw("text/html; charset=utf-8", ("<html><body><h1>Copyright issues</h1><p>" + data.s("copyrightNotice")
                    + "</p><p><a href=\"mailto:" + data.s("copyrightEmail") + "?subject=Copyright\">" + data.s("copyrightEmail") + "</a></p></body></html>").getBytes(StandardCharsets.UTF_8));
        Account me = user(r);
        if (under(p, "v2/me/likes/stations")) return likes(r, r.seg(4), need(me).stationLikes, true);
        if (under(p, "v2/me/likes")) return likes(r, r.seg(3), need(me).likes, false);
        if (under(p, "me/playlists")) return userPlaylists(r, need(me));
        if (under(p, "me/playlistsongs")) return userSongs(r, need(me));
        L out = new L();
        if (p.equals("v2/me/views") || p.equals("v2/me/views/stations")) {
            only(r, "POST");
            for (Object o : arrayBody(r))
                out.add(M.of("Uid", ((M) o).s("Uid"), "Views", views.merge(((M) o).s("Uid"), ((M) o).n("Views"), Long::sum)));
            return out;
        }
        only(r, "GET");
        switch (p) {
            case "platforms": {
                M o = new M();
                o.putAll(data.m("platforms"));
                o.put("ServerUniversalTime", System.currentTimeMillis());
                // The notices (Ad, Update, Block) the app stores and shows, for the version asked about.
                L notices = new L();
                for (Object n : data.l("notifications")) if (((M) n).s("Version").equals(r.q("version"))) notices.add(n);
                o.put("Notifications", notices);
                return o;
            }
            case "soundcloud/allkeys": // one key per five-minute UTC slot, Index = hour * 100 + slot
                for (int slot = 0; slot < 288; slot++)
                    out.add(M.of("SoundCloudKey", data.l("soundcloudKeys").get(slot % data.l("soundcloudKeys").size()), "Index", slot / 12 * 100 + slot % 12));
                return out;
            case "soundcloud/additional": return M.of("SoundCloudKey", data.l("additionalKeys").get(additionalIndex++ % data.l("additionalKeys").size()));
            case "v2/blocked": return data.l("blocked");
            case "v2/shoutcast/genres":
                for (M g : genres.values()) if (g.s("parent").isEmpty()) out.add(genreJson(g, true));
                return out;
            case "me/search":
                for (M pl : playlists.values()) {
                    StringBuilder text = new StringBuilder(pl.s("Name"));
                    for (M c : categoriesOf(pl.s("Uid"))) text.append(' ').append(c.s("Name"));
                    for (Object t : pl.l("tracks")) text.append(' ').append(trackText(tracks.get(((Number) t).longValue())));
                    if (!matches(r.q("term"), text.toString())) continue;
                    M o = playlistJson(pl);
                    out.add(M.of("Title", o.get("Name"), "Uid", o.get("Uid"), "TotalSongs", o.get("Total"), "Likes", o.get("Likes"),
                            "TotalDuration", o.get("TotalDuration"), "Image", o.get("Image"), "Views", o.get("Views"),
                            "CategoryUid", categoriesOf(pl.s("Uid")).stream().findFirst().orElse(M.NONE).s("Uid")));
                }
                return out;
            case "me/search/songs":
                for (M t : tracks.values()) if (matches(r.q("term"), trackText(t))) out.add(songJson(t));
                return M.of("Songs", out);
            case "me/search/stations":
                for (M st : stations.values()) if (matches(r.q("term"), stationText(st))) out.add(stationJson(st));
                return out;
        }
        if (r.seg.size() == 4 && p.startsWith("v2/shoutcast/stations/") && genres.containsKey(r.seg(3))) {
            for (M st : stationsOf(genres.get(r.seg(3)))) out.add(stationJson(st));
            return M.of("Stations", out);
        }
        String kind = r.seg.size() > 1 && r.seg(0).equals("v2") ? r.seg(1).toLowerCase() : "";
        if (r.seg.size() == 4 && List.of("trendings", "genres", "moods", "search").contains(kind) && r.seg(2).equalsIgnoreCase("playlists")
                && playlists.containsKey(r.seg(3))) {
            M o = playlistJson(playlists.get(r.seg(3)));
            for (Object t : playlists.get(r.seg(3)).l("tracks")) out.add(songJson(tracks.get(((Number) t).longValue())));
            o.put("Songs", out);
            return o;
        }
        for (Object o : data.l("categories")) {
            M c = (M) o;
            if (!c.s("kind").equals(kind)) continue;
            if (r.seg.size() == 2)
                out.add(M.of("Uid", c.s("Uid"), "Name", c.s("Name"), "Total", c.l("playlists").size(), "Image", "images/" + c.s("Uid") + ".png",
                        "LastModification", mod()));
            else if (r.seg.size() == 3 && c.s("Uid").equals(r.seg(2))) {
                for (Object uid : c.l("playlists")) out.add(playlistJson(playlists.get(uid.toString())));
                return M.of("Playlists", out);
            }
        }
        if (r.seg.size() == 2 && List.of("trendings", "genres", "moods").contains(kind)) return out;
        throw notFound(r);
    }

    // ---- accounts ----

    /** The signed-in account, or null without a bearer token; an unknown or expired token gets 401. */
    static Account user(Req r) {
        String h = r.header("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        Object[] t = accessTokens.get(h.substring(7).trim());
        if (t == null || (Long) t[1] < System.currentTimeMillis()) throw error(401, DENIED);
        return (Account) t[0];
    }

    static Account need(Account a) {
        if (a == null) throw error(401, DENIED);
        return a;
    }

    static Http grantError(String error, String description) {
        return new Http(400, M.of("error", error, "error_description", description));
    }

    static Object token(Req r) {
        Map<String, String> f = form(r.body);
        String grant = f.getOrDefault("grant_type", "");
        if (grant.equals("refresh_token")) {
            Account a = refreshTokens.get(f.getOrDefault("refresh_token", ""));
            if (a == null) throw grantError("invalid_grant", "The refresh token is invalid.");
            return issue(a, f.get("refresh_token"));
        }
        if (!grant.equals("password")) throw grantError("unsupported_grant_type", "The grant type is not supported.");
        Account a = accounts.get(f.getOrDefault("username", "").trim().toLowerCase());
        if (a == null || !a.password.equals(f.get("password"))) throw grantError("invalid_grant", WRONG_CREDENTIALS);
        return issue(a, null);
    }

    /** A new access token; the refresh token is kept on refresh, so parallel refreshes all succeed. */
    static Object issue(Account a, String refresh) {
        String access = "at-" + UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, new Object[]{a, System.currentTimeMillis() + a.tokenSeconds * 1000});
        if (refresh == null) refreshTokens.put(refresh = "rt-" + UUID.randomUUID().toString().replace("-", ""), a);
        // Unlike an RFC 6749 token response, this carries no token_type and no expires_in. The
        // expiry set from tokenSeconds is only enforced when user() checks the token on later
        // requests.
        return M.of("access_token", access, "refresh_token", refresh, "email", a.email, "userName", a.userName,
                "avatar", ROOT + "images/avatar-" + slug(a.email) + ".png");
    }

    static void checkPassword(String password, String confirm) {
        if (password.length() < 6) throw error(400, "The Password must be at least 6 characters long.");
        if (!password.equals(confirm)) throw error(400, "The password and confirmation password do not match.");
    }

    static Object register(Req r) {
        M b = (M) Json.parse(r.body);
        String email = b.s("Email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw error(400, INVALID_EMAIL);
        if (accounts.containsKey(email.toLowerCase())) throw error(400, ALREADY_REGISTERED);
        checkPassword(b.s("Password"), b.s("ConfirmPassword"));
        account(email, b.s("Password"), email.substring(0, email.indexOf('@')), 0);
        return new M();
    }

    static Object resetPassword(Req r) {
        String email = r.q("email").trim().toLowerCase();
        if (!accounts.containsKey(email)) throw error(400, NO_ACCOUNT);
        String code = String.format("%04d", rnd.nextInt(10000));
        resetCodes.put(email, code);
        System.out.println("RESET CODE " + email + " " + code);
        return new M();
    }

    static Object resavePassword(Req r) {
        M b = (M) Json.parse(r.body);
        String email = b.s("Email").trim().toLowerCase(), password = b.s("Password");
        Account a = accounts.get(email);
        if (a == null) throw error(400, NO_ACCOUNT);
        if (!b.s("Hash").equals(resetCodes.get(email))) throw error(400, WRONG_CODE);
        checkPassword(password, b.s("ConfirmPassword"));
        if (password.equals(a.password)) throw error(400, SAME_PASSWORD);
        a.password = password;
        resetCodes.remove(email);
        return new M();
    }

    // ---- catalogue JSON ----

    static String trackText(M t) { return t.s("artist") + " " + t.s("title") + " " + t.s("genre"); }

    static M songJson(M t) {
        String user = "https://soundcloud.com/" + slug(t.s("artist"));
        return M.of("Title", t.s("artist") + " - " + t.s("title"),
                "CoverUrl", ROOT + "images/track-" + t.n("id") + "-large.png", "ResourceUniqueId", t.n("id"), "DurationInSeconds", t.n("seconds"),
                "UploaderUrl", user, "SongUrl", user + "/" + slug(t.s("title")), "LastModification", mod());
    }

    static List<M> categoriesOf(String playlistUid) {
        List<M> out = new ArrayList<>();
        for (Object c : data.l("categories")) if (((M) c).l("playlists").contains(playlistUid)) out.add((M) c);
        return out;
    }

    static M playlistJson(M pl) {
        String uid = pl.s("Uid");
        long duration = 0, likes = pl.n("likes");
        for (Object t : pl.l("tracks")) duration += tracks.get(((Number) t).longValue()).n("seconds");
        for (Account a : accounts.values()) if ("active".equals(a.likes.getOrDefault(uid, M.NONE).get("state"))) likes++;
        return M.of("Uid", uid, "Name", pl.s("Name"), "Total", pl.l("tracks").size(), "Likes", likes, "TotalDuration", duration,
                "LastModification", mod(), "Image", ROOT + "images/" + uid + "-large.png", "Views", pl.n("views") + views.getOrDefault(uid, 0L));
    }

    static String stationUid(long id) {
        return UUID.nameUUIDFromBytes(("station-" + id).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }

    /** The title on air: each station steps through its titles every titleSeconds. */
    static String nowTitle(M st) {
        L titles = st.l("titles");
        long slot = System.currentTimeMillis() / 1000 / Math.max(1, data.n("titleSeconds"));
        return titles.isEmpty() ? st.s("name") : titles.get((int) ((slot + st.n("id")) % titles.size())).toString();
    }

    /** What a search looks at: the name, the genre and its parent genre, and the title on air. */
    static String stationText(M st) {
        M g = genres.getOrDefault(st.s("genre"), M.NONE);
        return st.s("name") + " " + g.s("Name") + " " + genres.getOrDefault(g.s("parent"), M.NONE).s("Name") + " " + nowTitle(st);
    }

    static long stationListeners(M st) { return st.n("lc") + listeners.getOrDefault(st.n("id"), 0); }

    static M stationJson(M st) {
        long id = st.n("id"), likes = st.n("likes");
        for (Account a : accounts.values()) if ("active".equals(a.stationLikes.getOrDefault("" + id, M.NONE).get("state"))) likes++;
        return M.of("Name", st.s("name"), "LastModification", mod(), "ShoutcstId", id, "UID", stationUid(id), "BitRate", st.n("br"),
                "Listeners", stationListeners(st), "MediaType", "audio/wav", "Likes", likes,
                "Views", st.n("views") + views.getOrDefault(stationUid(id), 0L), "Sources", YP + "stream/" + id, "Image", "images/station-" + id + ".png");
    }

    /** The trending pseudo-genre (id -1) holds the most listened stations; a genre, its own and its subgenres' stations. */
    static List<M> stationsOf(M g) {
        List<M> out = new ArrayList<>();
        if (g.n("id") == -1) {
            out.addAll(stations.values());
            out.sort(Comparator.comparingLong(st -> -stationListeners(st)));
            return out.subList(0, (int) Math.min(out.size(), data.n("trendingStations")));
        }
        for (M st : stations.values())
            for (M x = genres.get(st.s("genre")); x != null; x = genres.get(x.s("parent")))
                if (x == g) { out.add(st); break; }
        return out;
    }

    static M genreJson(M g, boolean top) {
        M o = M.of("Name", g.s("Name"), "Uid", g.s("Uid"), "LastModification", mod(), "ShoutcastGenreId", g.n("id"), "Likes", g.n("likes"),
                "Views", g.n("views"), "TotalStations", stationsOf(g).size(), "Image", (top ? "" : ROOT) + "images/genre-" + g.s("Uid") + ".png");
        L subs = new L();
        for (Object s : g.l("sub")) subs.add(genreJson((M) s, false));
        if (!subs.isEmpty()) { o.put("SubGenres", subs); o.put("TotalSubGenres", subs.size()); }
        return o;
    }

    // ---- user data ----

    /**
     * Likes of catalogue playlists (by uid) or stations (by Shoutcast id, with the uid the app gave the
     * station): POST marks them active, PUT removed (hidden), DELETE .../{key} drops one; GET lists the
     * active, GET .../removed the hidden.
     */
    static Object likes(Req r, String rest, Map<String, M> store, boolean station) {
        L out = new L();
        switch (r.method) {
            case "GET":
                if (rest != null && !rest.equalsIgnoreCase("removed")) throw notFound(r);
                for (M like : store.values()) {
                    if (!like.s("state").equals(rest == null ? "active" : "removed")) continue;
                    M o = station ? stationJson(stations.get(like.n("ShoutcstId"))) : playlistJson(playlists.get(like.s("Uid")));
                    if (station) o.put("UID", like.get("Uid"));
                    out.add(o);
                }
                return out;
            case "POST": case "PUT":
                if (rest != null) throw notAllowed(r);
                for (Object o : arrayBody(r)) {
                    M m = (M) o, like = M.of("Uid", m.s("Uid"), "ShoutcstId", m.n("ShoutcstId"), "state", r.method.equals("POST") ? "active" : "removed");
                    if (station ? stations.containsKey(m.n("ShoutcstId")) : playlists.containsKey(m.s("Uid"))) store.put(m.s(station ? "ShoutcstId" : "Uid"), like);
                    out.add(M.of("Uid", m.s("Uid")));
                }
                return out;
            case "DELETE":
                if (rest == null || store.remove(rest) == null && !(station ? stations.containsKey(id(rest)) : playlists.containsKey(rest))) throw notFound(r);
                return M.of("Uid", rest);
        }
        throw notAllowed(r);
    }

    static M userPlaylist(Account a, Req r, String uid) {
        if (uid == null || !a.lists.containsKey(uid)) throw notFound(r);
        return a.lists.get(uid);
    }

    static M listHead(M l) { return M.of("Uid", l.get("Uid"), "Name", l.get("Name"), "Position", l.get("Position"), "LastModification", l.get("LastModification")); }

    static Object userPlaylists(Req r, Account a) {
        String uid = r.seg(2);
        L out = new L();
        switch (r.method) {
            case "GET":
                if (uid == null) {
                    for (M l : a.lists.values()) out.add(listHead(l));
                    out.sort(Comparator.comparingLong(x -> ((M) x).n("Position")));
                    return out;
                }
                M o = listHead(userPlaylist(a, r, uid));
                L songs = new L(a.lists.get(uid).l("songs"));
                songs.sort(Comparator.comparingLong(x -> ((M) x).n("Position")));
                o.put("PlaylistSongsList", songs);
                return o;
            case "POST": case "PUT":
                if (uid != null) throw notAllowed(r);
                L body = arrayBody(r);
                for (Object o2 : body) {
                    if (((M) o2).s("Name").trim().isEmpty()) throw error(400, "The playlist name is required.");
                    if (r.method.equals("PUT")) userPlaylist(a, r, ((M) o2).s("Uid"));
                }
                String st = stamp();
                for (Object o2 : body) {
                    M m = (M) o2, l = r.method.equals("PUT") ? a.lists.get(m.s("Uid")) : M.of("Uid", UUID.randomUUID().toString(), "songs", new L());
                    l.putAll(M.of("Name", m.s("Name"), "Position", m.n("Position"), "LastModification", st));
                    a.lists.put(l.s("Uid"), l);
                    out.add(M.of("Uid", l.get("Uid"), "LastModification", st));
                }
                return out;
            case "DELETE":
                a.lists.remove(userPlaylist(a, r, uid).s("Uid"));
                return M.of("Uid", uid);
        }
        throw notAllowed(r);
    }

    /** The user's playlist holding the song with this uid, and the song: {playlist, song}. */
    static M[] songAt(Account a, Req r, String songUid) {
        for (M l : a.lists.values()) for (Object s : l.l("songs")) if (((M) s).s("Uid").equals(songUid)) return new M[]{l, (M) s};
        throw notFound(r);
    }

    static M songFields(M m) {
        return M.of("ResourceUniqueId", m.n("ResourceUniqueId"), "ArtistName", m.s("ArtistName"), "SongName", m.s("SongName"),
                "DurationInSeconds", m.n("DurationInSeconds"), "CoverUrl", m.s("CoverUrl"), "SongUrl", m.s("SongUrl"), "UploaderUrl", m.s("UploaderUrl"));
    }

    /** Songs of user playlists: POST .../{playlistUid} adds, PUT updates by song uid, DELETE .../{songUid} removes. */
    static Object userSongs(Req r, Account a) {
        String id = r.seg(2), st = stamp();
        L out = new L();
        switch (r.method) {
            case "POST": {
                M l = userPlaylist(a, r, id);
                L added = new L();
                for (Object o : arrayBody(r))
                    added.add(M.of("Uid", UUID.randomUUID().toString(), "LastModification", st, "Position", ((M) o).n("Position"),
                            "Song", songFields((M) ((M) o).get("Song"))));
                l.l("songs").addAll(added);
                l.put("LastModification", st);
                for (Object s : added) out.add(M.of("Uid", ((M) s).get("Uid"), "LastModification", st));
                return out;
            }
            case "PUT": {
                if (id != null) throw notAllowed(r);
                L body = arrayBody(r);
                for (Object o : body) songAt(a, r, ((M) o).s("Uid"));
                for (Object o : body) {
                    M m = (M) o;
                    M[] at = songAt(a, r, m.s("Uid"));
                    at[1].put("Position", m.n("Position"));
                    if (m.get("Song") != null) at[1].put("Song", songFields(m.m("Song")));
                    at[1].put("LastModification", st);
                    at[0].put("LastModification", st);
                    out.add(M.of("Uid", m.s("Uid"), "LastModification", st));
                }
                return out;
            }
            case "DELETE": {
                M[] at = songAt(a, r, id);
                at[0].l("songs").remove(at[1]);
                at[0].put("LastModification", st);
                return M.of("Uid", id);
            }
        }
        throw notAllowed(r);
    }

    // ---- SoundCloud ----

    static Object soundcloud(Req r) {
        // A track's audio, at the signed media address media-cdn/{id}/{hash}.wav that the progressive
        // transcoding hands out, as a CDN's would be.
        if (r.seg.size() == 3 && r.p.startsWith("media-cdn/")) {
            if (!tracks.containsKey(id(r.seg(1)))) throw notFound(r);
            return new Raw("audio/wav", Media.songWav(id(r.seg(1)), (int) data.n("toneSeconds")));
        }
        if (!data.l("soundcloudKeys").contains(r.q("client_id")) && !data.l("additionalKeys").contains(r.q("client_id")))
            throw error(401, "invalid client_id");
        only(r, "GET");
        L out = new L();
        if (r.p.equals("search")) {
            long from = r.q.containsKey("duration[from]") ? Long.parseLong(r.q("duration[from]")) : 0;
            long to = r.q.containsKey("duration[to]") ? Long.parseLong(r.q("duration[to]")) : Long.MAX_VALUE;
            int limit = Integer.parseInt(r.q.getOrDefault("limit", "50")), offset = Integer.parseInt(r.q.getOrDefault("offset", "0"));
            for (M t : tracks.values()) {
                long ms = t.n("seconds") * 1000;
                if (ms >= from && ms <= to && (r.q.containsKey("genres")
                        ? Arrays.asList(r.q("genres").toLowerCase().split(",")).contains(t.s("genre").toLowerCase()) : matches(r.q("q"), trackText(t))))
                    out.add(scTrack(t));
            }
            // Only collection is returned. SoundCloud's v2 search also gives next_href and
            // total_results, so paging here rests on offset and limit alone.
            return M.of("collection", out.subList(Math.min(offset, out.size()), Math.min(out.size(), offset + Math.max(0, limit))));
        }
        if (r.p.equals("tracks")) {
            for (String id : r.q("ids").split(",")) if (tracks.containsKey(id(id))) out.add(scTrack(tracks.get(id(id))));
            return out;
        }
        // media/soundcloud:tracks:{id}/{hash}/stream/progressive gives the stream URL (the app takes the second
        // transcoding, so the first, hls, is listed but not served)
        long id = r.seg.size() == 5 && r.p.startsWith("media/") && r.seg(4).equals("progressive") ? id(r.seg(1).substring(r.seg(1).lastIndexOf(':') + 1)) : -1;
        // The address leads to a WAV tone generated from the track id, where SoundCloud's
        // progressive transcoding serves MP3 audio.
        if (tracks.containsKey(id)) return M.of("url", SC + "media-cdn/" + id + "/" + Long.toHexString(id * 2654435761L) + ".wav");
        throw notFound(r);
    }

    static M scTrack(M t) {
        long id = t.n("id"), ms = t.n("seconds") * 1000;
        M song = songJson(t);
        String media = SC + "media/soundcloud:tracks:" + id + "/" + Long.toHexString(id * 2654435761L) + "/stream/";
        // Each transcoding carries only its url. SoundCloud's also describe a format with protocol
        // and mime_type, so here hls and progressive differ only by the end of the url.
        return M.of("id", id, "title", song.get("Title"), "duration", ms, "streamable", true, "playback_count", t.n("plays"),
                "artwork_url", song.get("CoverUrl"), "permalink_url", song.get("SongUrl"), "user", M.of("permalink_url", song.get("UploaderUrl")),
                "media", M.of("transcodings", List.of(M.of("url", media + "hls"), M.of("url", media + "progressive"))));
    }

    // ---- Shoutcast ----

    static M directoryStation(M st) {
        return M.of("id", st.n("id"), "name", st.s("name"), "br", st.n("br"), "mt", "audio/wav", "lc", stationListeners(st), "ct", nowTitle(st),
                "logo", ROOT + "images/station-" + st.n("id") + ".png");
    }

    static Object shoutcast(Req r) {
        if (r.p.equals("station/nowplaying")) { // directory search by ?ct= (name, genre or title on air)
            only(r, "GET");
            if (!data.m("platforms").s("shoutCastKey").equals(r.q("k"))) throw error(401, "Invalid devId");
            L out = new L();
            for (M st : stations.values()) if (matches(r.q("ct"), stationText(st))) out.add(directoryStation(st));
            return M.of("response", M.of("data", M.of("stationlist", M.of("station", out.subList(0, Math.min(out.size(), Integer.parseInt(r.q("limit"))))))));
        }
        if (r.p.equals("sbin/tunein-station.pls")) { // a station listed without a playlist (noPls) is not found here
            M st = stations.get(id(r.q("id")));
            if (st == null || Boolean.TRUE.equals(st.get("noPls"))) throw notFound(r);
            return new Raw("audio/x-scpls", ("[playlist]\nnumberofentries=1\nFile1=" + YP + "stream/" + st.n("id") + "\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
        }
        if (r.p.equals("player/getstreamurl")) {
            only(r, "POST");
            long id = id(form(r.body).getOrDefault("station", ""));
            if (!stations.containsKey(id)) return ""; // no stream for an unknown station
            return YP + "stream/" + id;
        }
        throw notFound(r);
    }

    /** An endless WAV radio stream; with "Icy-MetaData: 1" ICY metadata is interleaved (icy-metaint). */
    static void radio(Req r, long id) throws IOException {
        M st = stations.get(id);
        if (st == null) throw notFound(r);
        boolean meta = "1".equals(r.header("Icy-MetaData"));
        r.ex.getResponseHeaders().set("Content-Type", "audio/wav");
        // Only Content-Type and icy-metaint are sent. A SHOUTcast server also announces headers
        // such as icy-name and icy-br, and its stream is not WAV.
        if (meta) r.ex.getResponseHeaders().set("icy-metaint", String.valueOf(Media.META_INT));
        r.ex.sendResponseHeaders(200, 0);
        log(r, 200);
        listeners.merge(id, 1, Integer::sum);
        try {
            Media.radio(r.ex.getResponseBody(), meta, id, () -> nowTitle(st));
        } finally {
            listeners.merge(id, -1, Integer::sum);
        }
    }

    // ---- search suggestions: ["query", ["suggestion", ...]] ----

    static Object suggest(Req r) {
        if (!r.p.equals("complete/search")) throw notFound(r);
        String q = r.q("q").trim().toLowerCase();
        TreeSet<String> all = new TreeSet<>();
        for (M t : tracks.values()) all.addAll(List.of(t.s("artist"), t.s("title"), t.s("artist") + " " + t.s("title")));
        for (M p : playlists.values()) all.add(p.s("Name"));
        for (M s : stations.values()) all.add(s.s("name"));
        List<String> out = new ArrayList<>();
        for (String s : all) if (!q.isEmpty() && s.toLowerCase().startsWith(q)) out.add(s.toLowerCase());
        for (String s : all) if (!q.isEmpty() && !s.toLowerCase().startsWith(q) && s.toLowerCase().contains(q)) out.add(s.toLowerCase());
        out.removeAll(data.l("blocked"));
        return List.of(q, out.subList(0, Math.min(10, out.size())));
    }
}
