// Stands in for the app's server: one in-memory replacement for every host and endpoint the app calls.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ReplacementServer {
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).disableHtmlEscaping().create();
    static final String JSON = "application/json; charset=utf-8", COOKIE = "RSESSION";
    static final int PAGE = 10;
    static final Comparator<R> NEWEST = Comparator.comparingLong((R x) -> x.l("id")).reversed();
    static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\""), PART_TYPE = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)");
    /** etata handlers: name -> article kind and reply form (list, menu or top). */
    static final Map<String, String[]> TATA = new HashMap<>();
    static {
        for (String s : ("QueryTataNewHistoryCategoryIndexHandler tata list,QueryTataDailyActicleHandler tata list,"
                + "QueryTataActicleByCategoryHandler tata list,QueryTataNewIndexHandler tata menu,QueryTataIndexHandler tata menu,"
                + "QueryTingShuByCategoryIndexHandler tingshu list,QueryTingShuIndexHandler tingshu list,QueryTopListenHandler tingshu top,"
                + "QueryXiaoxueTopHandler xiaoxue top,QueryDuotingHistoryCategoryIndexHandler duoting list,"
                + "QueryDuotingIndexHandler duoting menu,QueryDailyLineHandler line list").split(",")) {
            String[] p = s.split(" ");
            TATA.put(p[0], new String[]{p[1], p[2]});
        }
    }
    static ReplacementServer running;

    /** A stored record; keys starting with "_" are kept on the server and never sent. */
    static class R extends LinkedHashMap<String, Object> {
        String s(String k) { return str(get(k)); }
        long l(String k) { return num(get(k)); }
    }

    final HttpServer http;
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });
    final AtomicLong ids = new AtomicLong(1000);
    final Map<Long, R> users = new LinkedHashMap<>(), books = new LinkedHashMap<>(), chapters = new LinkedHashMap<>(),
            groups = new LinkedHashMap<>(), msgs = new LinkedHashMap<>(), comments = new LinkedHashMap<>(),
            articles = new LinkedHashMap<>(), reads = new LinkedHashMap<>();
    final List<R> categories = new ArrayList<>(), menus = new ArrayList<>();
    final List<Long> defaultBooks = new ArrayList<>();
    final Map<Long, Set<Long>> likes = new HashMap<>(), members = new HashMap<>(), follows = new HashMap<>();
    final Map<String, Integer> searches = new LinkedHashMap<>(), stats = new HashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>(), positions = new HashMap<>(), fileTypes = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, List<String>> kept = new HashMap<>();

    public static void main(String[] args) {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("replacement server on http://127.0.0.1:" + port + "  (run the app with -Drtool.server=http://127.0.0.1:" + port + ")");
    }

    public static int start() {
        return start(0);
    }

    /** Starts a fresh server (store loaded from the seed file) on 127.0.0.1; returns the bound port. */
    public static synchronized int start(int port) {
        stop();
        try {
            running = new ReplacementServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return running.http.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.pool.shutdownNow();
            running = null;
        }
    }

    ReplacementServer(int port) throws IOException {
        seed(seedFile());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    static File seedFile() {
        String p = System.getProperty("rtool.seed");
        if (p != null) return new File(p);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/seed.json");
            if (f.isFile()) return f;
        }
        throw new IllegalStateException("stubs/seed.json not found (set -Drtool.seed=<file>)");
    }

    void seed(File f) throws IOException {
        R s = toR(GSON.fromJson(new String(Files.readAllBytes(f.toPath()), UTF_8), Map.class));
        for (Object o : items(s.get("categories"))) categories.add(toR(o));
        for (Object o : items(s.get("menus"))) menus.add(toR(o));
        for (Object o : items(s.get("users"))) keep(users, toR(o));
        for (Object o : items(s.get("articles"))) keep(articles, toR(o));
        for (Object o : items(s.get("followReads"))) keep(reads, toR(o));
        for (Object o : items(s.get("books"))) {
            R b = toR(o);
            String code = b.s("typeCode");
            classify(b, cat(x -> x.s("code").equals(code) && x.l("parentId") > 0), null);
            addBook(b, items(b.remove("chapters")));
        }
        for (Object o : items(s.get("defaultBooks"))) defaultBooks.add(num(o));
        ((Map<?, ?>) s.getOrDefault("positions", Map.of())).forEach((k, v) -> positions.put(str(k), str(v)));
        long max = Stream.of(users, books, chapters, articles, reads).flatMap(m -> m.keySet().stream()).mapToLong(x -> x).max().orElse(0);
        ids.set(Math.max(1000, max + 1));
    }

    // ---------------------------------------------------------------- HTTP

    void serve(HttpExchange x) throws IOException {
        int status = 200;
        Object res;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            String path = x.getRequestURI().getPath();
            synchronized (this) {
                Req r = new Req(x, body);
                String pos = path.length() > 5 ? path.substring(1, path.length() - 4) : "";
                if (path.endsWith("/api.s")) res = api(r);
                else if (path.endsWith("/file.s")) res = upload(x, body, r.base);
                else if (path.startsWith("/sns/")) res = wechat(path, r);
                else if (files.containsKey(path)) res = new Object[]{fileTypes.get(path), files.get(path)};
                else if (path.endsWith(".txt") && positions.containsKey(pos)) res = new Object[]{"text/plain; charset=utf-8", positions.get(pos).getBytes(UTF_8)};
                else res = null;
            }
            if (res == null) {
                status = 404;
                res = fail(404, "没有这个接口: " + path + (x.getRequestURI().getQuery() == null ? "" : "?" + x.getRequestURI().getQuery()));
            }
        } catch (Exception e) {
            status = 500;
            res = fail(500, String.valueOf(e));
        }
        Object[] raw = res instanceof Object[] ? (Object[]) res : new Object[]{JSON, GSON.toJson(res).getBytes(UTF_8)};
        byte[] out = (byte[]) raw[1];
        x.getResponseHeaders().set("Content-Type", (String) raw[0]);
        x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    /** One request: query and form values decoded once, the session's user and the address the caller used. */
    final class Req {
        final HttpExchange x;
        final Map<String, String> p = new HashMap<>();
        final R me;
        final String base;

        Req(HttpExchange x, byte[] body) {
            this.x = x;
            form(x.getRequestURI().getRawQuery());
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            if (ct == null || ct.contains("urlencoded")) form(new String(body, UTF_8));
            String host = x.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());
            String token = null;
            for (String c : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String kv : c.split(";"))
                    if (kv.trim().startsWith(COOKIE + "=")) token = kv.trim().substring(COOKIE.length() + 1);
            me = token == null ? null : users.get(sessions.get(token));
        }

        void form(String s) {
            if (s == null) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.putIfAbsent(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
        }

        /** A value as sent. */
        String q(String k) { return p.get(k); }

        /** A value the client URL-encoded itself before the form encoding: decoded once more. */
        String e(String k) { return p.containsKey(k) ? dec(p.get(k)) : null; }

        long n(String k) { return num(p.get(k)); }

        /** The user named by the parameter, or the session's user when it is absent or "null"; -2 without either. */
        long uid(String k) {
            String u = q(k);
            return empty(u) || "null".equals(u) ? (me == null ? -2 : me.l("id")) : num(u);
        }
    }

    Object api(Req r) {
        String h = str(r.q("h"), "");
        if (TATA.containsKey(h)) return tata(TATA.get(h), r);
        switch (h) {
            case "UserLoginHandler": return login(r);
            // book catalogue (dushuserver.example/dushuapi)
            case "DuShuQuerySimpleDetailBookHandler": {
                R b = books.get(r.n("id"));
                return m("datas", b == null ? null : bookOut(b, true));
            }
            case "DuShuQueryRelevantBookHandler": return related(r);
            case "DuShuQueryDefaultBooksHandler": return list(defaultBooks.stream().map(books::get).filter(Objects::nonNull).map(b -> bookOut(b, false)).collect(Collectors.toList()));
            case "DuShuQueryEncryptDetailBookChapterHandler": {
                R c = chapters.get(r.n("id"));
                return m("datas", c == null ? null : m("chapter", c.get("chapter"), "name", c.get("name"), "content", encode(c.s("_text"))));
            }
            case "DuShuQueryBookIndexHandler": {
                String t = r.q("type");
                return list(bookList(b -> empty(t) || t.equals(b.s("typeCode"))));
            }
            case "DuShuQueryBookIndexByCategoryHandler": return byField(r, "categoryCode", r.q("code"), false);
            case "DuShuQueryBookByCategoryHandler": return byField(r, "categoryCode", r.q("k"), true);
            case "DuShuQueryBookByTypeHandler": return byField(r, "typeCode", r.e("k"), true);
            case "DuShuQueryBookByTypeBookHandler": {
                String code = r.e("code");
                return list(page(bookList(b -> items(b.get("_specials")).contains(code)), r));
            }
            case "DuShuQueryBookByKeywordHandler": return search(r);
            case "DhuShuQueryBookHotWordHandler":
                return list(searches.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(12)
                        .map(e -> m("category", e.getKey())).collect(Collectors.toList()));
            case "DuShuQueryRelevantKeywordsHandler": return relatedWords(r);
            // circles and book messages (reader.example/dushuapi)
            case "DuShuQueryGroupFriendHandler": return groupFriends(r);
            case "DuShuQueryMallCategorysHandler": return list(categories.stream().filter(c -> c.l("parentId") < 0).collect(Collectors.toList()));
            case "DuShuQueryCategoryMenusHandler": return list(categories);
            case "DuShuQueryByCategoryMenusHandler": {
                String c = r.e("category"), t = r.e("type");
                return list(groupList(g -> (all(c) || c.equals(g.s("category"))) && (all(t) || t.equals(g.s("type"))), r.me));
            }
            case "DuShuQueryFavorGroupHandler":
                return r.me == null ? needLogin() : list(groupList(g -> members.getOrDefault(g.l("id"), Set.of()).contains(r.me.l("id")), r.me));
            case "DuShuQueryMyGroupHandler": return r.me == null ? needLogin() : list(groupList(g -> g.l("userId") == r.me.l("id"), r.me));
            case "DuShuQueryMyUploadBookHandler": return r.me == null ? needLogin() : list(bookList(b -> b.l("fromId") == r.me.l("id")));
            case "DuShuQueryBookByQuanziHandler": {
                long g = r.n("groupId");
                Set<Long> in = msgs.values().stream().filter(x -> x.l("_groupId") == g).map(x -> x.l("targetId")).collect(Collectors.toSet());
                return list(bookList(b -> in.contains(b.l("id"))));
            }
            case "DuShuDetailGroupHandler": return groupDetail(r);
            case "DuShuAddRemoveGroupHandler": return joinGroup(r);
            case "DuShuCreateGroupHandler": return saveGroup(r);
            case "DuShuDeleteLocalBookHandler": {
                Object res = remove(r, books, "bookId", "fromId");
                chapters.values().removeIf(c -> !books.containsKey(c.l("_book")));
                return res;
            }
            case "DuShuDeleteBookMsgHandler": return remove(r, msgs, "id", "fromId");
            case "DuShuDeleteQuanziHandler": {
                Object res = remove(r, groups, "groupId", "userId");
                members.keySet().removeIf(g -> !groups.containsKey(g));
                return res;
            }
            case "DuShuAddBookCommentHandler": return addBookMsg(r);
            case "DuShuImportLocalBooksHandler": return importBooks(r);
            case "DuShuImportLocalBookHandler": return importBook(r);
            case "QueryUpsCommentHandler": {
                R d = new R();
                for (String id : str(r.q("ids"), "").split(",")) if (!id.isBlank()) d.put(id.trim(), likes.getOrDefault(num(id), Set.of()).size());
                return m("data", d);
            }
            case "DuShuQueryRoundMsgHandler": return nearMsgs(r);
            case "DuShuQueryBookMsgByUserIdHandler": {
                long u = r.uid("id");
                return u == -2 ? needLogin() : list(page(msgList(x -> x.l("fromId") == u), r));
            }
            case "DuShuQueryBookMsgByBookIdHandler": {
                long b = r.n("id");
                return list(page(msgList(x -> x.l("targetId") == b), r));
            }
            case "DuShuQueryMyBookMsgHandler": return r.me == null ? needLogin() : list(msgList(x -> x.l("fromId") == r.me.l("id")));
            case "DuShuQueryGroupMsgHandler": {
                long g = r.n("id");
                return list(page(msgList(x -> x.l("_groupId") == g), r));
            }
            case "DuShuBookMsgHandler": {
                long last = r.n("lastId");
                return list(msgList(x -> x.l("id") > last).stream().limit(20).collect(Collectors.toList()));
            }
            // comments and likes (api.example/readapi)
            case "QueryCommentHandler": return list(slice(commentList(onTarget(r)), r));
            case "QueryLastestCommentHandler": {
                List<R> l = commentList(onTarget(r));
                Collections.reverse(l);
                return list(slice(l, r));
            }
            case "QueryCommentSummaryHandler": return m("count", comments.values().stream().filter(onTarget(r)).count());
            case "QueryMyCommentHandler": {
                R u = byOpenId(r);
                return u == null ? needLogin() : list(slice(commentList(source(r).and(x -> x.l("fromId") == u.l("id"))), r));
            }
            case "QueryHisCommentHandler": {
                long u = r.uid("userId");
                return u == -2 ? needLogin() : list(slice(commentList(source(r).and(x -> x.l("fromId") == u)), r));
            }
            case "QueryToMyCommentHandler": return toMe(r);
            case "InsertCommentHandler": return addComment(r);
            case "DeleteCommentHandler": return remove(r, comments, "id", "fromId");
            case "UpsBookMsgHandler": return like(r);
            // user pages and friends (api.example/dushuapi)
            case "QueryTataQuanziHotestMsgHandler": return quanziMsgs(x -> true, Comparator.comparingLong((R c) -> c.l("replyCount")).reversed());
            case "QueryTataQuanziHighestMsgHandler": return quanziMsgs(x -> true, Comparator.comparingLong((R c) -> c.l("ups")).reversed());
            case "QueryTataQuanziMsgHandler": {
                long last = r.n("lastId");
                return quanziMsgs(x -> x.l("id") > last, NEWEST);
            }
            case "QueryTataQuanziMyMsgHandler": {
                long last = r.n("lastId"), u = r.uid("userId");
                return u == -2 ? needLogin() : quanziMsgs(x -> x.l("id") > last && x.l("fromId") == u, NEWEST);
            }
            case "QueryMyFriendHandler": {
                long u = r.uid("userId");
                return u == -2 ? needLogin() : list(friends(follows.getOrDefault(u, Set.of()), r.me));
            }
            case "QueryHisFriendHandler": {
                long u = r.uid("userId");
                return u == -2 ? needLogin() : list(friends(followers(u), r.me));
            }
            case "AddRemoveFriendHandler": return follow(r);
            case "QueryMyIndexHandler": return index(r);
            case "QueryDetailUserCreditHandler": {
                if (r.me == null) return needLogin();
                long u = r.me.l("id");
                R d = pub(r.me);
                d.put("commentCount", comments.values().stream().filter(x -> x.l("fromId") == u).count());
                d.put("bookMsgCount", msgs.values().stream().filter(x -> x.l("fromId") == u).count());
                d.put("keepCount", kept.entrySet().stream().filter(e -> e.getKey().startsWith(u + ":")).mapToInt(e -> e.getValue().size()).sum());
                return m("data", d);
            }
            // read-along item, stats, kept values
            case "QueryFollowReadDetailHandler": {
                R f = reads.get(r.n("id"));
                if (f == null) return m("code", 404, "msg", "没有这条跟读");
                R o = pub(f);
                o.put("views", stats.getOrDefault(f.s("source") + ":" + f.s("id"), 0));
                return m("datas", o);
            }
            case "StatHandler": {
                if (empty(r.q("type")) || empty(r.q("id"))) return fail(400, "缺少参数");
                return m("code", 200, "count", stats.merge(r.q("type") + ":" + r.q("id"), 1, Integer::sum));
            }
            case "UKeepHandler": {
                if (r.me == null) return needLogin();
                String v = r.e("values");
                if (v == null) return fail(400, "缺少values");
                List<String> l = kept.computeIfAbsent(r.me.s("id") + ":" + str(r.q("type"), ""), k -> new ArrayList<>());
                l.add(v);
                return m("code", 200, "msg", "操作成功", "count", l.size());
            }
            default: return null;
        }
    }

    // ---------------------------------------------------------------- sessions and sign-in

    Object login(Req r) {
        String openId = r.q("openId"), type = str(r.q("loginType"), "");
        if (empty(openId)) return fail(400, "缺少openId");
        R u = users.values().stream().filter(x -> openId.equals(x.s("openId")) && type.equals(str(x.s("loginType"), ""))).findFirst().orElse(null);
        if (u == null) {
            u = m("id", ids.getAndIncrement(), "openId", openId, "loginType", type, "nickname", "书友" + (openId.length() > 4 ? openId.substring(openId.length() - 4) : openId));
            keep(users, u);
        }
        for (String k : List.of("nickname", "headImgUrl")) if (!empty(r.q(k))) u.put(k, r.q(k));
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.l("id"));
        r.x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
        R res = ok("登录成功");
        res.put("userId", u.s("id"));
        res.put("user", pub(u));
        return res;
    }

    /** The WeChat sign-in stand-in: a token for a code, then the user behind the token. */
    Object wechat(String path, Req r) {
        // WeChat's access_token endpoint also checks appid, secret and grant_type and returns a
        // refresh_token; here any non-empty code is accepted, and the openid is just "wx-" plus
        // the code, so the same code gives the same openid.
        if (path.endsWith("/oauth2/access_token")) {
            String code = r.q("code");
            if (empty(code)) return m("errcode", 40029, "errmsg", "invalid code");
            String token = UUID.randomUUID().toString().replace("-", ""), openid = "wx-" + code;
            tokens.put(token, openid);
            // The token is reported to last 7200 seconds, as WeChat's do, but the tokens map never
            // drops it, so it does not expire here.
            return m("access_token", token, "expires_in", 7200, "openid", openid, "scope", "snsapi_userinfo");
        }
        // This userinfo reply carries only openid, nickname, headimgurl and sex, with sex fixed at
        // 0; WeChat's reply also has fields such as province, city and country.
        if (path.endsWith("/userinfo")) {
            String openid = tokens.get(r.q("access_token"));
            if (openid == null || !openid.equals(r.q("openid"))) return m("errcode", 40001, "errmsg", "invalid credential");
            R u = users.values().stream().filter(x -> openid.equals(x.s("openId"))).findFirst().orElse(null);
            return m("openid", openid, "nickname", u != null ? u.s("nickname") : "微信用户" + openid.substring(Math.max(3, openid.length() - 4)),
                    "headimgurl", u != null ? str(u.s("headImgUrl"), "") : "", "sex", 0);
        }
        return null;
    }

    // ---------------------------------------------------------------- books

    void classify(R b, R type, R cat) {
        if (type != null && cat == null) cat = cat(x -> x.l("id") == type.l("parentId"));
        if (cat != null) {
            b.put("category", cat.s("name"));
            b.put("categoryCode", cat.s("code"));
        }
        if (type != null) {
            b.put("type", type.s("name"));
            b.put("typeCode", type.s("code"));
        }
    }

    R cat(Predicate<R> p) {
        return categories.stream().filter(p).findFirst().orElse(null);
    }

    /** Stores a book and its chapters (maps with name or title, and content); the size is the text length. */
    void addBook(R b, List<Object> chs) {
        long size = 0;
        int i = 0;
        for (Object o : chs) {
            R c = toR(o);
            String text = str(c.s("content"), "");
            long id = c.get("chapter") != null ? c.l("chapter") : ids.getAndIncrement();
            chapters.put(id, m("chapter", id, "name", first(c.s("name"), c.s("title"), "第" + ++i + "章"), "size", text.length(), "_book", b.l("id"), "_text", text));
            size += text.length();
        }
        b.put("size", size);
        keep(books, b);
    }

    R bookOut(R b, boolean withChapters) {
        R o = pub(b);
        R u = users.get(b.l("fromId"));
        if (u != null) {
            o.put("userName", u.s("nickname"));
            o.put("photoUrl", u.s("headImgUrl"));
        }
        if (withChapters) o.put("chapters", chapters.values().stream().filter(c -> c.l("_book") == b.l("id")).map(ReplacementServer::pub).collect(Collectors.toList()));
        return o;
    }

    List<R> bookList(Predicate<R> p) {
        return books.values().stream().filter(p).map(b -> bookOut(b, false)).collect(Collectors.toList());
    }

    Object byField(Req r, String field, String value, boolean paged) {
        List<R> l = bookList(b -> value != null && value.equals(b.s(field)));
        return list(paged ? page(l, r) : l);
    }

    Object search(Req r) {
        String text = str(r.e("k"), "").trim(), k = text.toLowerCase();
        if (k.isEmpty()) return list(List.of());
        if (r.n("page") <= 0) searches.merge(text, 1, Integer::sum);
        return list(page(bookList(b -> Stream.of("title", "author", "subtitle", "category", "type")
                .anyMatch(f -> b.s(f) != null && b.s(f).toLowerCase().contains(k))), r));
    }

    Object related(Req r) {
        R b = books.get(r.n("id"));
        if (b == null) return list(List.of());
        return list(books.values().stream().filter(x -> x != b && (same(x, b, "typeCode") || same(x, b, "author") || same(x, b, "categoryCode")))
                .sorted(Comparator.comparingInt((R x) -> same(x, b, "typeCode") ? 0 : same(x, b, "author") ? 1 : 2))
                .limit(9).map(x -> bookOut(x, false)).collect(Collectors.toList()));
    }

    Object relatedWords(Req r) {
        String k = str(r.e("keyword"), "").trim();
        Stream<String> words = Stream.concat(searches.keySet().stream(),
                books.values().stream().flatMap(b -> Stream.of(b.s("title"), b.s("author"), b.s("type"), b.s("category"))));
        return m("datas", words.filter(w -> !empty(w) && (k.isEmpty() || w.contains(k))).distinct().limit(10).collect(Collectors.toList()));
    }

    /** The book file uploaded earlier (a LocalBook JSON: title, author, descripation, mainImage, chapters). */
    R localBook(String url) {
        String path = url;
        try {
            path = new URI(url).getPath();
        } catch (Exception ignored) {
        }
        byte[] data = url == null ? null : files.get(path);
        try {
            return data == null ? null : toR(GSON.fromJson(new String(data, UTF_8), Map.class));
        } catch (Exception e) {
            return null;
        }
    }

    R shareBook(R lb, R me, String title, String author, String subtitle, String img) {
        R b = m("id", ids.getAndIncrement(), "title", first(title, lb.s("title"), "未命名"), "author", first(author, lb.s("author")),
                "subtitle", first(subtitle, lb.s("descripation")), "mainImage", first(img, lb.s("mainImage")), "fromId", me.s("id"), "createTime", now());
        addBook(b, items(lb.get("chapters")));
        return b;
    }

    Object importBooks(Req r) {
        if (r.me == null) return needLogin();
        List<R> found = new ArrayList<>();
        try {
            for (Object u : items(GSON.fromJson(r.q("urls"), List.class))) found.add(localBook(str(u)));
        } catch (Exception e) {
            return fail(400, "urls不是JSON数组");
        }
        if (found.isEmpty()) return fail(400, "没有要导入的书");
        if (found.contains(null)) return fail(404, "找不到上传的书文件");
        List<String> made = new ArrayList<>();
        for (R lb : found) {
            R b = shareBook(lb, r.me, null, null, null, null);
            post(r.me, b, first(b.s("subtitle"), "分享了《" + b.s("title") + "》"), 0, r.q("location"), r.e("addrInfo"));
            made.add(b.s("id"));
        }
        R res = ok("导入成功");
        res.put("ids", made);
        return res;
    }

    Object importBook(Req r) {
        if (r.me == null) return needLogin();
        R lb = localBook(r.e("book"));
        if (lb == null) return fail(404, "找不到上传的书文件");
        long g = num(r.e("groupId"));
        if (g > 0 && !groups.containsKey(g)) return fail(404, "圈子不存在");
        R b = shareBook(lb, r.me, r.e("title"), r.e("author"), r.e("subtitle"), r.e("imgUrl"));
        String c = r.e("category"), t = r.e("type");
        R cat = all(c) ? null : cat(x -> c.equals(x.s("name")) && x.l("parentId") < 0);
        classify(b, all(t) ? null : cat(x -> t.equals(x.s("name")) && x.l("parentId") > 0 && (cat == null || x.l("parentId") == cat.l("id"))), cat);
        post(r.me, b, first(b.s("subtitle"), "分享了《" + b.s("title") + "》"), g, null, null);
        return ok("导入成功");
    }

    // ---------------------------------------------------------------- book messages

    R post(R me, R b, String content, long group, String loc, String addr) {
        R x = m("id", ids.getAndIncrement(), "type", "book", "targetId", b.s("id"), "fromId", me.s("id"), "title", b.s("title"),
                "content", content, "updateTime", now(), "addrInfo", addr, "_groupId", group);
        double[] at = loc(loc);
        if (at != null) {
            x.put("_lat", at[0]);
            x.put("_lng", at[1]);
        }
        return keep(msgs, x);
    }

    Object addBookMsg(Req r) {
        if (r.me == null) return needLogin();
        R b = books.get(r.n("id"));
        if (b == null) return fail(404, "图书不存在");
        String content = r.e("content");
        if (empty(content)) return fail(400, "内容不能为空");
        long g = r.n("groupId");
        if (g > 0 && !groups.containsKey(g)) return fail(404, "圈子不存在");
        post(r.me, b, content, g, r.q("location"), r.e("addrInfo"));
        return ok("发布成功");
    }

    R msgOut(R x) {
        R o = pub(x);
        o.put("upStrs", String.valueOf(likes.getOrDefault(x.l("id"), Set.of()).size()));
        R b = books.get(x.l("targetId")), u = users.get(x.l("fromId"));
        if (b != null) o.put("target", bookOut(b, false));
        if (u != null) {
            o.put("userName", u.s("nickname"));
            o.put("photoUrl", u.s("headImgUrl"));
        }
        return o;
    }

    List<R> msgList(Predicate<R> p) {
        return msgs.values().stream().filter(p).sorted(NEWEST).map(this::msgOut).collect(Collectors.toList());
    }

    Object nearMsgs(Req r) {
        double[] at = loc(r.q("location"));
        if (at == null) return fail(400, "缺少位置");
        List<R> l = msgs.values().stream().filter(x -> x.get("_lat") != null).map(x -> {
            double d = dist(at[0], at[1], ((Number) x.get("_lat")).doubleValue(), ((Number) x.get("_lng")).doubleValue());
            R o = msgOut(x);
            o.put("_d", d);
            o.put("distance", d < 1000 ? Math.round(d) + "米" : String.format(Locale.ROOT, "%.1f公里", d / 1000));
            return o;
        }).sorted(Comparator.comparingDouble((R o) -> (Double) o.get("_d"))).map(ReplacementServer::pub).collect(Collectors.toList());
        return list(page(l, r));
    }

    static double dist(double la1, double lo1, double la2, double lo2) {
        double a = Math.pow(Math.sin(Math.toRadians(la2 - la1) / 2), 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(Math.toRadians(lo2 - lo1) / 2), 2);
        return 12742000 * Math.asin(Math.sqrt(a));
    }

    static double[] loc(String s) {
        try {
            String[] p = s.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- circles

    R groupOut(R g, R me) {
        R o = pub(g);
        long id = g.l("id");
        Set<Long> mem = members.getOrDefault(id, Set.of());
        o.put("favorNum", mem.size());
        o.put("joinNum", mem.size());
        o.put("bookShareNum", msgs.values().stream().filter(x -> x.l("_groupId") == id).map(x -> x.l("targetId")).distinct().count());
        o.put("belong", me != null && g.l("userId") == me.l("id"));
        o.put("join", me != null && mem.contains(me.l("id")));
        return o;
    }

    List<R> groupList(Predicate<R> p, R me) {
        return groups.values().stream().filter(p).sorted(NEWEST).map(g -> groupOut(g, me)).collect(Collectors.toList());
    }

    Object groupDetail(Req r) {
        R g = groups.get(num(r.e("groupId")));
        if (g == null) return fail(404, "圈子不存在");
        R o = groupOut(g, r.me);
        List<R> us = members.getOrDefault(g.l("id"), Set.of()).stream().map(users::get).filter(Objects::nonNull)
                .map(u -> m("id", u.get("id"), "nickname", u.get("nickname"), "headImgUrl", u.get("headImgUrl"))).collect(Collectors.toList());
        return m("group", o, "join", Boolean.TRUE.equals(o.get("join")) ? "1" : "0", "users", us, "bookShareNum", o.get("bookShareNum"), "joinNum", o.get("joinNum"));
    }

    Object joinGroup(Req r) {
        if (r.me == null) return needLogin();
        R g = groups.get(num(r.e("groupId")));
        if (g == null) return fail(404, "圈子不存在");
        Set<Long> s = members.computeIfAbsent(g.l("id"), k -> new LinkedHashSet<>());
        String type = r.e("type");
        if ("add".equals(type)) s.add(r.me.l("id"));
        else if ("delete".equals(type)) s.remove(r.me.l("id"));
        else return fail(400, "type应为add或delete");
        return ok();
    }

    Object saveGroup(Req r) {
        if (r.me == null) return needLogin();
        String name = str(r.q("name"), "").trim();
        if (name.isEmpty()) return fail(400, "圈子名称不能为空");
        R g = groups.get(r.n("id"));
        if (g != null && g.l("userId") != r.me.l("id")) return fail(403, "只能修改自己创建的圈子");
        for (R o : groups.values()) if (o != g && name.equals(o.s("name"))) return fail(409, "圈子名称已存在");
        if (g == null) g = keep(groups, m("id", ids.getAndIncrement(), "userId", r.me.s("id"), "createTime", now()));
        for (String k : List.of("remark", "imgUrl", "category", "type")) if (r.q(k) != null) g.put(k, r.q(k));
        g.put("name", name);
        R res = ok();
        res.put("id", g.get("id"));
        return res;
    }

    Object groupFriends(Req r) {
        if (empty(r.q("groupId"))) return r.me == null ? needLogin() : list(friends(follows.getOrDefault(r.me.l("id"), Set.of()), r.me));
        R g = groups.get(r.n("groupId"));
        Set<Long> s = new LinkedHashSet<>();
        if (g != null) {
            s.add(g.l("userId"));
            s.addAll(members.getOrDefault(g.l("id"), Set.of()));
        }
        return list(friends(s, r.me));
    }

    // ---------------------------------------------------------------- comments, likes, follows

    R commentOut(R c) {
        R o = pub(c);
        long id = c.l("id");
        o.put("ups", likes.getOrDefault(id, Set.of()).size());
        o.put("replyCount", comments.values().stream().filter(x -> x.l("toTargetId") == id).count());
        R parent = comments.get(c.l("toTargetId"));
        R target = "followread".equals(c.s("source")) ? reads.get(c.l("targetId")) : TATA_KINDS.contains(c.s("source")) ? articles.get(c.l("targetId")) : books.get(c.l("targetId"));
        if (parent != null) o.put("title", parent.s("content"));
        else if (target != null) o.put("title", first(target.s("title"), target.s("content")));
        if (target != null && target.get("mainImage") != null) o.put("targetImgUrl", target.s("mainImage"));
        return o;
    }

    static final Set<String> TATA_KINDS = Set.of("tata", "tingshu", "duoting", "xiaoxue", "line");

    /** Oldest first, as the screens show them (a new comment goes at the end; "my" lists are reversed to newest first). */
    List<R> commentList(Predicate<R> p) {
        return comments.values().stream().filter(p).sorted(NEWEST.reversed()).map(this::commentOut).collect(Collectors.toList());
    }

    Predicate<R> onTarget(Req r) {
        String t = r.q("targetId"), s = r.q("source");
        return x -> Objects.equals(t, x.s("targetId")) && Objects.equals(s, x.s("source"));
    }

    Predicate<R> source(Req r) {
        String s = r.q("source");
        return x -> empty(s) || "null".equals(s) || s.equals(x.s("source"));
    }

    R byOpenId(Req r) {
        String o = r.q("openId"), t = r.q("loginType");
        if (empty(o) || "null".equals(o)) return r.me;
        return users.values().stream().filter(x -> o.equals(x.s("openId")) && (empty(t) || "null".equals(t) || t.equals(x.s("loginType")))).findFirst().orElse(null);
    }

    Object toMe(Req r) {
        R u = byOpenId(r);
        if (u == null) return needLogin();
        Set<Long> mine = comments.values().stream().filter(x -> x.l("fromId") == u.l("id")).map(x -> x.l("id")).collect(Collectors.toSet());
        return list(slice(commentList(source(r).and(x -> mine.contains(x.l("toTargetId")) && x.l("fromId") != u.l("id"))), r));
    }

    Object addComment(Req r) {
        if (r.me == null) return needLogin();
        if (empty(r.q("content")) && empty(r.q("speakUrl")) && empty(r.q("imgUrl"))) return fail(400, "内容不能为空");
        if (empty(r.q("targetId")) || empty(r.q("source"))) return fail(400, "缺少targetId或source");
        R c = m("id", ids.getAndIncrement());
        for (String k : List.of("source", "content", "translateText", "targetId", "fromLabel", "fromImgUrl", "speakUrl", "imgUrl", "toTargetId"))
            if (!empty(r.q(k))) c.put(k, r.q(k));
        for (String k : List.of("createTime", "contentType", "speakTime")) if (!empty(r.q(k))) c.put(k, r.n(k));
        c.put("fromId", r.me.s("id"));
        c.putIfAbsent("fromLabel", r.me.s("nickname"));
        c.putIfAbsent("fromImgUrl", r.me.s("headImgUrl"));
        c.putIfAbsent("toTargetId", "0");
        c.putIfAbsent("createTime", now());
        keep(comments, c);
        R res = ok();
        res.put("id", c.get("id"));
        return res;
    }

    Object like(Req r) {
        if (r.me == null) return needLogin();
        long id = r.n("id");
        if (!msgs.containsKey(id) && !comments.containsKey(id)) return fail(404, "不存在");
        Set<Long> s = likes.computeIfAbsent(id, k -> new HashSet<>());
        String type = r.q("type");
        if ("add".equals(type)) s.add(r.me.l("id"));
        else if ("minus".equals(type)) s.remove(r.me.l("id"));
        else return fail(400, "type应为add或minus");
        R res = ok();
        res.put("ups", s.size());
        return res;
    }

    Object quanziMsgs(Predicate<R> p, Comparator<R> order) {
        return list(comments.values().stream().filter(p).map(this::commentOut).sorted(order).limit(20)
                .map(c -> m("id", c.get("id"), "say", c)).collect(Collectors.toList()));
    }

    Set<Long> followers(long u) {
        return follows.entrySet().stream().filter(e -> e.getValue().contains(u)).map(Map.Entry::getKey).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Rows of users; type as in index(): 0 the caller follows the user, 1 not, 2 the caller or nobody signed in. */
    List<R> friends(Collection<Long> ids, R me) {
        Set<Long> mine = me == null ? Set.of() : follows.getOrDefault(me.l("id"), Set.of());
        return ids.stream().map(users::get).filter(Objects::nonNull)
                .map(u -> m("userId", u.s("id"), "userName", u.s("nickname"), "photoUrl", u.s("headImgUrl"),
                        "type", me == null || me.l("id") == u.l("id") ? 2 : mine.contains(u.l("id")) ? 0 : 1)).collect(Collectors.toList());
    }

    Object follow(Req r) {
        if (r.me == null) return needLogin();
        long to = r.n("toUserId"), me = r.me.l("id");
        if (!users.containsKey(to)) return fail(404, "用户不存在");
        if (to == me) return fail(400, "不能关注自己");
        Set<Long> s = follows.computeIfAbsent(me, k -> new LinkedHashSet<>());
        String method = r.q("method");
        if ("add".equals(method)) s.add(to);
        else if ("delete".equals(method)) s.remove(to);
        else return fail(400, "method应为add或delete");
        return ok();
    }

    Object index(Req r) {
        long uid = r.uid("userId");
        R u = users.get(uid);
        if (u == null) return uid == -2 ? needLogin() : fail(404, "用户不存在");
        boolean self = r.me != null && r.me.l("id") == uid;
        int type = self ? 2 : r.me != null && follows.getOrDefault(r.me.l("id"), Set.of()).contains(uid) ? 0 : 1;
        return m("userId", uid, "selfUserId", r.me == null ? null : r.me.get("id"), "self", self, "type", type,
                "userName", u.s("nickname"), "userPhotoUrl", u.s("headImgUrl"),
                "friendCount", follows.getOrDefault(uid, Set.of()).size(), "toFriendCount", followers(uid).size(),
                "personCommentCount", comments.values().stream().filter(x -> x.l("fromId") == uid).count()
                        + msgs.values().stream().filter(x -> x.l("fromId") == uid).count());
    }

    // ---------------------------------------------------------------- etata articles

    Object tata(String[] kindForm, Req r) {
        String kind = kindForm[0], code = r.q("code");
        if (kindForm[1].equals("menu"))
            return list(menus.stream().filter(x -> kind.equals(x.s("kind"))).map(x -> {
                R o = pub(x);
                o.put("count", articles.values().stream().filter(a -> kind.equals(a.s("kind")) && x.s("code").equals(a.s("code"))).count());
                return o;
            }).collect(Collectors.toList()));
        List<R> l = articles.values().stream().filter(a -> kind.equals(a.s("kind")) && (empty(code) || code.equals(a.s("code")))).sorted(NEWEST).map(a -> {
            R o = pub(a);
            o.put("views", stats.getOrDefault(kind + ":" + a.s("id"), 0));
            return o;
        }).collect(Collectors.toList());
        if (kindForm[1].equals("list")) return list(l);
        l.sort(Comparator.comparingLong((R a) -> a.l("views")).reversed());
        return m("datas", l, "tops", l.subList(0, Math.min(3, l.size())));
    }

    // ---------------------------------------------------------------- files

    Object upload(HttpExchange x, byte[] body, String base) {
        String ct = str(x.getRequestHeaders().getFirst("Content-Type"), "");
        int bi = ct.indexOf("boundary=");
        if (bi < 0) return m("code", "400", "msg", "不是multipart请求");
        byte[] d = ("--" + ct.substring(bi + 9).split(";")[0].trim().replace("\"", "")).getBytes(ISO_8859_1);
        R res = m("code", "200");
        int n = 0;
        for (int i = find(body, d, 0); i >= 0; ) {
            int s = i + d.length + 2, head = find(body, "\r\n\r\n".getBytes(ISO_8859_1), s), next = find(body, d, s);
            if (head < 0 || next < 0) break;
            String headers = new String(body, s, head - s, UTF_8);
            Matcher f = FILENAME.matcher(headers), t = PART_TYPE.matcher(headers);
            if (f.find()) {
                String path = "/filesystem/files/" + ids.getAndIncrement() + "/" + safe(f.group(1)), type = t.find() ? t.group(1).trim() : "";
                files.put(path, Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2)));
                if (type.isEmpty() || type.startsWith("application/octet-stream")) type = str(URLConnection.guessContentTypeFromName(path), "application/octet-stream");
                fileTypes.put(path, type);
                res.put("file" + n++, base + path);
            }
            i = next;
        }
        return n == 0 ? m("code", "400", "msg", "没有上传文件") : res;
    }

    static int find(byte[] h, byte[] n, int from) {
        outer:
        for (int i = Math.max(0, from); i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String safe(String name) {
        String s = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() ? "file" : s;
    }

    /** Inverse of the app's TextCodec.decode (Base64 to UTF-8 text) then TextCodec.decrypt (reverse the characters). */
    static String encode(String text) {
        return Base64.getEncoder().encodeToString(new StringBuilder(text).reverse().toString().getBytes(UTF_8));
    }

    // ---------------------------------------------------------------- small helpers

    Object remove(Req r, Map<Long, R> store, String idParam, String ownerKey) {
        if (r.me == null) return needLogin();
        R x = store.get(r.n(idParam));
        if (x == null) return fail(404, "不存在");
        if (x.l(ownerKey) != r.me.l("id")) return fail(403, "只能删除自己的内容");
        store.remove(x.l("id"));
        return ok();
    }

    static R keep(Map<Long, R> store, R x) {
        store.put(x.l("id"), x);
        return x;
    }

    static List<R> page(List<R> l, Req r) {
        int from = (int) Math.max(0, r.n("page")) * PAGE;
        return from >= l.size() ? List.of() : l.subList(from, Math.min(l.size(), from + PAGE));
    }

    static List<R> slice(List<R> l, Req r) {
        int from = (int) Math.max(0, r.n("from")), size = r.n("size") > 0 ? (int) r.n("size") : 20;
        return from >= l.size() ? List.of() : l.subList(from, Math.min(l.size(), from + size));
    }

    static R m(Object... kv) {
        R r = new R();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static R pub(R x) {
        R o = new R();
        x.forEach((k, v) -> {
            if (!k.startsWith("_")) o.put(k, v);
        });
        return o;
    }

    @SuppressWarnings("unchecked")
    static R toR(Object o) {
        R r = new R();
        if (o instanceof Map) r.putAll((Map<String, Object>) o);
        return r;
    }

    @SuppressWarnings("unchecked")
    static List<Object> items(Object o) {
        return o instanceof List ? (List<Object>) o : List.of();
    }

    static R list(List<?> l) { return m("datas", l); }

    static R ok() { return ok("操作成功"); }

    static R ok(String msg) { return m("code", 200, "msg", msg); }

    static R fail(int code, String msg) { return m("code", code, "msg", msg); }

    static R needLogin() { return m("code", 401, "msg", "请先登录", "datas", List.of()); }

    static boolean all(String v) { return empty(v) || "全部".equals(v); }

    static boolean empty(String s) { return s == null || s.isEmpty(); }

    static boolean same(R a, R b, String k) { return a.get(k) != null && a.get(k).equals(b.get(k)); }

    static long now() { return System.currentTimeMillis(); }

    static String first(String... v) {
        for (String s : v) if (!empty(s)) return s;
        return null;
    }

    static String str(Object v, String d) {
        String s = str(v);
        return s == null ? d : s;
    }

    static String str(Object v) {
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v == null ? null : String.valueOf(v);
    }

    static long num(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return (long) Double.parseDouble(String.valueOf(v).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
