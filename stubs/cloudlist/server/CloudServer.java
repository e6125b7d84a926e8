/*
 * A stand-in replacement for the app's cloud service, written from the client's calls
 * (comm/ListConnectionService, user/RegisterUser, user/Welcome, user/ReturningLogin), for tests
 * and local runs. It serves the /mobiles/*.json calls the client makes on the JDK's built-in
 * HTTP server and keeps all state in memory. Every reply is HTTP 200 with a JSON body; the
 * client's special error replies are quoted JSON strings sent byte for byte.
 */
package cloudlist.server;

import com.belrarel.cloudlistpro.user.Encoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {

    static final String BAD_CREDENTIALS = "\"Incorrect password or username.\"";
    static final String BAD_TOKEN = "\"Bad Token\"";
    static final String NOT_SAVED = "\"User could not be saved.\"";
    static final String INVALID_EMAIL = "\"Invalid email\"";
    static final String FIELD_PREFIX = "data[Mobile][";
    static final String[] TABLE_KEYS = {"addClist", "editClist", "delClist", "addItem", "editItem",
        "delItem", "addGroup", "editGroup", "delGroup", "delFriend", "remFromGroup", "addToGroup",
        "shareClist", "voteItem"};

    static class User { long id, root; String name, phone, username, userHash, passHash; }
    static class CList { long id, creator, created, modified; String name; int priority, state;
        final Map<Long, Integer> hidden = new HashMap<>(); }
    static class Share { long id, clist, user; }
    static class Item { long id, clist, creator, modifier, created, modified; int state, priority, votes;
        String name, quantity, unit, price, category; }
    static class Vote { long id, item, user; int dir; }
    static class Note { long id, item, user, created; String text; }
    static class Group { long id, owner, modified; String name; boolean root; }
    static class Join { long id, group, user; int state; String secret; }
    static class Invite { long id, inviter, created; String email; }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, CList> lists = new LinkedHashMap<>();
    private final Map<Long, Share> shares = new LinkedHashMap<>();
    private final Map<Long, Item> items = new LinkedHashMap<>();
    private final Map<Long, Vote> votes = new LinkedHashMap<>();
    private final Map<Long, Note> notes = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<Long, Join> joins = new LinkedHashMap<>();
    private final Map<Long, Invite> invites = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private long lastId, lastTs, reqTs;

    public CloudServer(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::handle);
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        CloudServer s = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.start();
        System.out.println("Cloud server listening on http://127.0.0.1:" + s.getPort());
    }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
            synchronized (this) {
                reqTs = 0;
                reply = route(path, parseForm(body));
            }
        } catch (Exception e) {
            reply = "\"Server error\"";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** Later occurrences of a field replace earlier ones. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    private String route(String path, Map<String, String> f) throws JSONException {
        if (path.startsWith("/mobiles/confirmFriend/")) return answerRequest(path, true);
        if (path.startsWith("/mobiles/rejectFriend/")) return answerRequest(path, false);
        switch (path) {
            case "/mobiles/requestToken": return requestToken(f);
            case "/mobiles/registerUser": return registerUser(f);
        }
        User u = auth(f);
        if (u == null) return BAD_TOKEN;
        JSONObject r = new JSONObject().put("token", f.get(FIELD_PREFIX + "token]"));
        switch (path) {
            case "/mobiles/getRoot": r.put("rootGroup", u.root); break;
            case "/mobiles/checkSync": checkSync(u, r); break;
            case "/mobiles/updateAll": r.put("table", updateAll(u, obj(f.get(FIELD_PREFIX + "all_updates]")))); break;
            case "/mobiles/totalSync": totalSync(u, obj(f.get(FIELD_PREFIX + "sync_all]")), r); break;
            case "/mobiles/addToFgroup": {
                JSONArray in = new JSONArray(f.getOrDefault(FIELD_PREFIX + "fadd]", "[]")), t = new JSONArray();
                for (int i = 0; i < in.length(); i++) t.put(addToGroup(u, in.optJSONObject(i)));
                r.put("table", t);
                break;
            }
            case "/mobiles/sendInvite": r.put("table", sendInvite(u, obj(f.get(FIELD_PREFIX + "email]")))); break;
            case "/mobiles/getNotes": r.put("note", getNotes(u, parseLong(f.get(FIELD_PREFIX + "item_id]")))); break;
            case "/mobiles/addNote": r.put("note", addNote(u, obj(f.get(FIELD_PREFIX + "note]")))); break;
            default: return "\"Unknown call\"";
        }
        return r.toString();
    }

    private User auth(Map<String, String> f) {
        Long uid = tokens.get(f.getOrDefault(FIELD_PREFIX + "token]", ""));
        return uid != null && uid == parseLong(f.get(FIELD_PREFIX + "user_id]")) ? users.get(uid) : null;
    }

    // ---- helpers ----

    private static JSONObject obj(String s) throws JSONException {
        return s == null || s.isEmpty() ? new JSONObject() : new JSONObject(s);
    }

    private static JSONArray arr(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private static long parseLong(String s) {
        try { return s == null ? 0 : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static long idOf(JSONObject o, String key) {
        return o == null ? 0 : parseLong(o.optString(key, "0"));
    }

    private static String num(String s, String dflt) {
        try { return Float.toString(Float.parseFloat(s)); } catch (RuntimeException e) { return dflt; }
    }

    private static boolean validEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private long newId() { return ++lastId; }

    private String secret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** One timestamp per request, strictly increasing across requests. */
    private long ts() {
        if (reqTs == 0) reqTs = lastTs = Math.max(System.currentTimeMillis() / 1000, lastTs + 1);
        return reqTs;
    }

    private static JSONObject synced(long id, long modified) throws JSONException {
        return new JSONObject().put("id", id).put("modified", modified);
    }

    private boolean canSee(User u, CList l) {
        if (l == null) return false;
        if (l.creator == u.id) return true;
        for (Share s : shares.values()) if (s.clist == l.id && s.user == u.id) return true;
        return false;
    }

    private Item visibleItem(User u, long id) {
        Item it = items.get(id);
        return it != null && canSee(u, lists.get(it.clist)) ? it : null;
    }

    private void touch(Item it) {
        it.modified = ts();
        lists.get(it.clist).modified = ts();
    }

    private Join join(long group, long user) {
        for (Join j : joins.values()) if (j.group == group && j.user == user) return j;
        return null;
    }

    private Join addJoin(long group, long user, int state) {
        Join j = new Join();
        j.id = newId(); j.group = group; j.user = user; j.state = state; j.secret = secret();
        joins.put(j.id, j);
        groups.get(group).modified = ts();
        return j;
    }

    private void removeJoins(java.util.function.Predicate<Join> which) {
        joins.values().removeIf(j -> {
            if (!which.test(j)) return false;
            Group g = groups.get(j.group);
            if (g != null) g.modified = ts();
            return true;
        });
    }

    private Group newGroup(long owner, String name, boolean root) {
        Group g = new Group();
        g.id = newId(); g.owner = owner; g.name = name; g.root = root; g.modified = ts();
        groups.put(g.id, g);
        return g;
    }

    private User findUser(String username) {
        String s = username.trim();
        for (User u : users.values())
            if (u.username.equalsIgnoreCase(s) || (!u.phone.isEmpty() && u.phone.equals(s))) return u;
        return null;
    }

    private void deleteItem(Item it) {
        votes.values().removeIf(v -> v.item == it.id);
        notes.values().removeIf(n -> n.item == it.id);
        items.remove(it.id);
        lists.get(it.clist).modified = ts();
    }

    /** The owner deletes the list; anyone else only drops their own share of it. */
    private void deleteListFor(User u, CList l) {
        if (l.creator == u.id) {
            for (Item it : new ArrayList<>(items.values())) if (it.clist == l.id) deleteItem(it);
            shares.values().removeIf(s -> s.clist == l.id);
            lists.remove(l.id);
        } else {
            shares.values().removeIf(s -> s.clist == l.id && s.user == u.id);
        }
    }

    // ---- login and registration ----

    private String requestToken(Map<String, String> f) throws JSONException {
        String uh = f.getOrDefault(FIELD_PREFIX + "username]", ""), ph = f.getOrDefault(FIELD_PREFIX + "password]", "");
        for (User u : users.values()) {
            if (u.userHash.equals(uh) && u.passHash.equals(ph)) {
                String token = secret();
                tokens.put(token, u.id);
                return new JSONObject().put("token", token).put("user_id", u.id).toString();
            }
        }
        return BAD_CREDENTIALS;
    }

    private String registerUser(Map<String, String> f) throws JSONException {
        JSONObject in = new JSONArray(f.getOrDefault(FIELD_PREFIX + "user]", "[]")).optJSONObject(0);
        if (in == null) return NOT_SAVED;
        String name = in.optString("name", "").trim(), username = in.optString("username", "").trim();
        String pass = in.optString("pass", "");
        if (!validEmail(username)) return INVALID_EMAIL;
        if (name.isEmpty() || pass.isEmpty() || findUser(username) != null) return NOT_SAVED;
        User u = new User();
        u.id = newId(); u.name = name; u.phone = in.optString("phone", "").trim(); u.username = username;
        u.userHash = new Encoder().encode(username);
        u.passHash = new Encoder().encode(pass);
        users.put(u.id, u);
        u.root = newGroup(u.id, "", true).id;
        for (Invite inv : new ArrayList<>(invites.values())) {
            User a = users.get(inv.inviter);
            if (!inv.email.equalsIgnoreCase(username)) continue;
            invites.remove(inv.id);
            if (a == null || join(a.root, u.id) != null) continue;
            addJoin(a.root, u.id, 0);
            addJoin(u.root, a.id, 0);
        }
        return new JSONObject().put("id", u.id).put("rootGroup", u.root).toString();
    }

    // ---- friends ----

    /** A friend request (root group, or none given) or a custom-group membership insert. */
    private Object addToGroup(User u, JSONObject o) {
        if (o == null) return false;
        long gid = idOf(o, "fgroup_id"), target = idOf(o, "user_id");
        if (gid == 0 || gid == u.root) {
            User t = users.get(target);
            String username = o.optString("username", "");
            if (t == null && !username.isBlank()) t = findUser(username);
            if (t == null) return "Not registered";
            if (t == u) return "Cannot add yourself";
            if (join(u.root, t.id) != null) return "Already friend";
            Join back = join(t.root, u.id);
            if (back != null) {   // they already asked us: confirm both ways
                back.state = 0;
                groups.get(t.root).modified = ts();
                addJoin(u.root, t.id, 0);
            } else {
                addJoin(u.root, t.id, 1);
            }
            return t.id;
        }
        Group g = groups.get(gid);
        if (g == null || g.owner != u.id || g.root) return "No group";
        Join f = join(u.root, target);
        if (f == null || f.state != 0) return "Not friend";
        Join existing = join(gid, target);
        return existing != null ? existing.id : addJoin(gid, target, 0).id;
    }

    /** GET confirm/reject path handed out in checkSync: /mobiles/(confirm|reject)Friend/join/secret */
    private String answerRequest(String path, boolean confirm) throws JSONException {
        String[] p = path.split("/");
        Join j = p.length == 5 ? joins.get(parseLong(p[3])) : null;
        if (j == null || j.state != 1 || !j.secret.equals(p[4])) return "\"Request not found\"";
        User a = users.get(groups.get(j.group).owner), b = users.get(j.user);
        if (!confirm) {
            joins.remove(j.id);
            groups.get(j.group).modified = ts();
            return new JSONObject().put("id", "Rejected").toString();
        }
        j.state = 0;
        groups.get(j.group).modified = ts();
        Join back = join(b.root, a.id);
        if (back == null) addJoin(b.root, a.id, 0); else back.state = 0;
        return new JSONObject().put("id", a.id).toString();
    }

    private JSONArray sendInvite(User u, JSONObject in) {
        JSONArray emails = arr(in, "email"), out = new JSONArray();
        for (int i = 0; i < emails.length(); i++) {
            String email = emails.optString(i, "").trim();
            if (!validEmail(email)) { out.put(INVALID_EMAIL); continue; }
            Invite inv = new Invite();
            inv.id = newId(); inv.inviter = u.id; inv.email = email; inv.created = ts();
            invites.put(inv.id, inv);
            out.put(emails.optString(i));
        }
        return out;
    }

    // ---- sync ----

    private void checkSync(User u, JSONObject r) throws JSONException {
        JSONArray cl = new JSONArray(), fr = new JSONArray(), gr = new JSONArray(), sh = new JSONArray(),
                vo = new JSONArray(), rq = new JSONArray();
        for (CList l : lists.values()) {
            if (!canSee(u, l)) continue;
            cl.put(synced(l.id, l.modified));
            for (Share s : shares.values())
                if (s.clist == l.id)
                    sh.put(new JSONObject().put("id", s.id).put("clist_id", l.id).put("user_id", s.user)
                            .put("name", users.get(s.user).name));
        }
        for (Group g : groups.values())
            if (g.owner == u.id) gr.put(synced(g.id, g.modified).put("name", g.name));
        for (Join j : joins.values()) {
            Group g = groups.get(j.group);
            if (j.group == u.root) {
                fr.put(new JSONObject().put("user_id", j.user).put("name", users.get(j.user).name)
                        .put("state", j.state));
            } else if (j.user == u.id && j.state == 1 && g.root) {
                User a = users.get(g.owner);
                rq.put(new JSONObject().put("name", a.name).put("username", a.username)
                        .put("confirm", "/mobiles/confirmFriend/" + j.id + "/" + j.secret)
                        .put("reject", "/mobiles/rejectFriend/" + j.id + "/" + j.secret));
            }
        }
        for (Vote v : votes.values())
            if (v.user == u.id && visibleItem(u, v.item) != null)
                vo.put(new JSONObject().put("item_id", v.item).put("vote_dir", v.dir));
        r.put("clist", cl).put("friend", fr).put("group", gr).put("share", sh).put("vote", vo).put("request", rq);
    }

    private JSONObject updateAll(User u, JSONObject in) throws JSONException {
        Map<String, JSONArray> out = new LinkedHashMap<>();
        for (String k : TABLE_KEYS) out.put(k, new JSONArray());
        JSONArray a;
        a = arr(in, "addClist");
        for (int i = 0; i < a.length(); i++) out.get("addClist").put(addList(u, a.optJSONObject(i)));
        a = arr(in, "addGroup");
        for (int i = 0; i < a.length(); i++) out.get("addGroup").put(addGroup(u, a.optJSONObject(i)));

        a = arr(in, "delClist");
        for (int i = 0; i < a.length(); i++) {
            long id = idOf(a.optJSONObject(i), "id");
            if (id == 0) continue;
            CList l = lists.get(id);
            if (l != null) deleteListFor(u, l);
            out.get("delClist").put(id);
        }
        a = arr(in, "delItem");
        for (int i = 0; i < a.length(); i++) {
            long id = idOf(a.optJSONObject(i), "id");
            if (id == 0) continue;
            Item it = visibleItem(u, id);
            if (it != null) deleteItem(it);
            out.get("delItem").put(id);
        }
        a = arr(in, "delGroup");
        for (int i = 0; i < a.length(); i++) {
            long id = idOf(a.optJSONObject(i), "id");
            if (id == 0) continue;
            Group g = groups.get(id);
            if (g != null && g.owner == u.id && !g.root) {
                joins.values().removeIf(j -> j.group == id);
                groups.remove(id);
            }
            out.get("delGroup").put(id);
        }
        a = arr(in, "delFriend");
        for (int i = 0; i < a.length(); i++) {
            long id = idOf(a.optJSONObject(i), "id");
            if (id == 0) continue;
            User t = users.get(id);
            if (t != null) {
                removeJoins(j -> (j.group == u.root && j.user == t.id) || (j.group == t.root && j.user == u.id)
                        || (groups.get(j.group).owner == u.id && j.user == t.id)
                        || (groups.get(j.group).owner == t.id && j.user == u.id));
            }
            out.get("delFriend").put(id);
        }
        a = arr(in, "remFromGroup");
        for (int i = 0; i < a.length(); i++) {
            long id = idOf(a.optJSONObject(i), "join_id");
            if (id == 0) continue;
            Join j = joins.get(id);
            if (j != null && groups.get(j.group).owner == u.id && !groups.get(j.group).root)
                removeJoins(x -> x.id == id);
            out.get("remFromGroup").put(id);
        }

        a = arr(in, "editClist");
        for (int i = 0; i < a.length(); i++) out.get("editClist").put(editList(u, a.optJSONObject(i)));
        a = arr(in, "editGroup");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Group g = groups.get(idOf(o, "id"));
            if (g == null || g.owner != u.id || g.root) { out.get("editGroup").put(false); continue; }
            g.name = o.optString("name", g.name);
            g.modified = ts();
            out.get("editGroup").put(synced(g.id, g.modified));
        }
        a = arr(in, "addItem");
        for (int i = 0; i < a.length(); i++) out.get("addItem").put(saveItem(u, a.optJSONObject(i), true));
        a = arr(in, "editItem");
        for (int i = 0; i < a.length(); i++) out.get("editItem").put(saveItem(u, a.optJSONObject(i), false));
        a = arr(in, "addToGroup");
        for (int i = 0; i < a.length(); i++) out.get("addToGroup").put(addToGroup(u, a.optJSONObject(i)));
        a = arr(in, "shareClist");
        for (int i = 0; i < a.length(); i++) out.get("shareClist").put(share(u, a.optJSONObject(i)));
        a = arr(in, "voteItem");
        for (int i = 0; i < a.length(); i++) out.get("voteItem").put(vote(u, a.optJSONObject(i)));

        JSONObject table = new JSONObject();
        for (Map.Entry<String, JSONArray> e : out.entrySet()) table.put(e.getKey(), e.getValue());
        return table;
    }

    private Object addList(User u, JSONObject o) throws JSONException {
        if (o == null) return false;
        String name = o.optString("name", "");
        for (CList l : lists.values())   // names are unique per creator, ignoring case
            if (l.creator == u.id && l.name.equalsIgnoreCase(name)) return synced(l.id, l.modified);
        CList l = new CList();
        l.id = newId(); l.creator = u.id; l.name = name; l.priority = o.optInt("priority");
        l.created = l.modified = ts();
        l.hidden.put(u.id, o.optInt("hidden"));
        lists.put(l.id, l);
        return synced(l.id, l.modified);
    }

    private Object editList(User u, JSONObject o) throws JSONException {
        CList l = o == null ? null : lists.get(idOf(o, "id"));
        if (!canSee(u, l)) return false;
        l.modified = ts();
        if (o.optInt("state") == 2) {
            deleteListFor(u, l);
        } else {
            l.name = o.optString("name", l.name);
            l.priority = o.optInt("priority", l.priority);
            l.state = o.optInt("state", l.state);
            l.hidden.put(u.id, o.optInt("hidden"));
        }
        return synced(l.id, l.modified);
    }

    private Object addGroup(User u, JSONObject o) throws JSONException {
        if (o == null) return false;
        String name = o.optString("name", "");
        if (name.isEmpty()) return false;
        for (Group g : groups.values())
            if (g.owner == u.id && !g.root && g.name.equalsIgnoreCase(name)) return synced(g.id, g.modified);
        Group g = newGroup(u.id, name, false);
        return synced(g.id, g.modified);
    }

    /** addItem (an existing name in the list is updated) and editItem. State 2 deletes. */
    private Object saveItem(User u, JSONObject o, boolean add) throws JSONException {
        if (o == null) return false;
        Item it;
        if (add) {
            CList l = lists.get(idOf(o, "clist_id"));
            if (!canSee(u, l)) return false;
            String name = o.optString("name", "");
            it = null;
            for (Item x : items.values()) if (x.clist == l.id && x.name.equals(name)) it = x;
            if (it == null) {
                it = new Item();
                it.id = newId(); it.clist = l.id; it.name = name; it.creator = u.id; it.created = ts();
                it.quantity = "1.0"; it.price = "0.0"; it.unit = ""; it.category = "";
                items.put(it.id, it);
            }
        } else {
            it = visibleItem(u, idOf(o, "id"));
            if (it == null) return false;
        }
        touch(it);
        it.modifier = u.id;
        if (o.optInt("state") == 2) {
            deleteItem(it);
            return synced(it.id, it.modified);
        }
        it.name = o.optString("name", it.name);
        it.quantity = num(o.optString("quantity", it.quantity), it.quantity);
        it.price = num(o.optString("price", it.price), it.price);
        it.unit = o.optString("unit", "");
        it.category = o.optString("category", "");
        it.state = o.optInt("state", it.state);
        it.priority = o.optInt("priority", it.priority);
        it.votes = o.optInt("votes", it.votes);
        return synced(it.id, it.modified);
    }

    private Object share(User u, JSONObject o) {
        if (o == null) return false;
        CList l = lists.get(idOf(o, "clist_id"));
        User t = users.get(idOf(o, "user_id"));
        if (!canSee(u, l) || t == null) return "Not Saved";
        if (t.id == l.creator) return "Owner";
        for (Share s : shares.values()) if (s.clist == l.id && s.user == t.id) return s.id;
        Share s = new Share();
        s.id = newId(); s.clist = l.id; s.user = t.id;
        shares.put(s.id, s);
        return s.id;
    }

    private Object vote(User u, JSONObject o) throws JSONException {
        Item it = o == null ? null : visibleItem(u, idOf(o, "item_id"));
        if (it == null) return false;
        Vote v = null;
        for (Vote x : votes.values()) if (x.item == it.id && x.user == u.id) v = x;
        if (v == null) {
            v = new Vote();
            v.id = newId(); v.item = it.id; v.user = u.id;
            votes.put(v.id, v);
        }
        v.dir = Integer.signum(o.optInt("vote_dir"));
        touch(it);
        return new JSONObject().put("id", v.id);
    }

    private void totalSync(User u, JSONObject in, JSONObject r) throws JSONException {
        JSONArray cl = new JSONArray(), gr = new JSONArray(), it = new JSONArray(), fr = new JSONArray();
        JSONArray ids = arr(in, "clist");
        for (int i = 0; i < ids.length(); i++) {
            CList l = lists.get(ids.optLong(i));
            if (!canSee(u, l)) continue;
            cl.put(synced(l.id, l.modified).put("name", l.name).put("created", l.created)
                    .put("creator_id", l.creator).put("hidden", l.hidden.getOrDefault(u.id, 0)));
            for (Item x : items.values()) {
                if (x.clist != l.id) continue;
                int numVotes = 0, numNotes = 0;
                for (Vote v : votes.values()) if (v.item == x.id) numVotes += v.dir;
                for (Note n : notes.values()) if (n.item == x.id) numNotes++;
                it.put(new JSONObject().put("id", x.id).put("clist_id", x.clist).put("name", x.name)
                        .put("quantity", x.quantity).put("state", x.state).put("unit", x.unit)
                        .put("price", x.price).put("category", x.category).put("priority", x.priority)
                        .put("votes", x.votes).put("numnotes", numNotes).put("modifier_id", x.modifier)
                        .put("creator_id", x.creator).put("modified", x.modified).put("created", x.created)
                        .put("numvotes", numVotes));
            }
        }
        ids = arr(in, "group");
        for (int i = 0; i < ids.length(); i++) {
            Group g = groups.get(ids.optLong(i));
            if (g == null || g.owner != u.id || g.root) continue;
            gr.put(synced(g.id, g.modified).put("name", g.name));
            for (Join j : joins.values())   // members must be among the user's friends
                if (j.group == g.id && join(u.root, j.user) != null)
                    fr.put(new JSONObject().put("id", j.id).put("fgroup_id", g.id).put("user_id", j.user));
        }
        r.put("clist", cl).put("group", gr).put("item", it).put("friend", fr);
    }

    // ---- notes ----

    private JSONArray getNotes(User u, long itemId) throws JSONException {
        JSONArray out = new JSONArray();
        if (visibleItem(u, itemId) == null) return out;
        for (Note n : notes.values())
            if (n.item == itemId)
                out.put(new JSONObject().put("user", users.get(n.user).name).put("note", n.text));
        return out;
    }

    private Object addNote(User u, JSONObject in) {
        long itemId = idOf(in, "id");
        String text = in.optString("note", "");
        Item it = items.get(itemId);
        if (it == null || text.trim().isEmpty()) return "No Note";
        if (visibleItem(u, itemId) == null) return "Not Member";
        Note n = new Note();
        n.id = newId(); n.item = itemId; n.user = u.id; n.text = text; n.created = ts();
        notes.put(n.id, n);
        touch(it);
        return n.id;
    }
}
