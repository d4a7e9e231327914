/*
 * Stand-in for the maker's backend (the API host, its picture upload and the leaderboard host),
 * which can't be had: a plain HTTP server on 127.0.0.1 that answers every endpoint the app calls,
 * with the fields the app sends and reads, and does the work on data it keeps in memory: accounts
 * (pk and secret key), sessions with their shots, deletions, groups, members and join requests,
 * messages, follows and follow requests, topics, push tokens, profiles and pictures, addresses,
 * reports, app customizations, custom algorithms, popular drills, analytics and the leaderboard
 * (and a third-party simulator's shot link, simulator/shot).
 * Start it with BackendServer.start() on a free port (or `main`) and point the app's "server_url"
 * setting at url() (README: "The backend stand-in"). Requests are JSON POSTs (update-profile-pic is
 * multipart); a refusal is {"error": text} with status 400.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    private static final String[] COMPLETIONS = {"basic_marksmanship_completed",
            "advanced_marksmanship_completed", "elite_marksmanship_completed",
            "basic_combat_completed", "advanced_combat_completed", "elite_combat_completed"};
    private static final long WEEK = 7 * 24 * 3600;

    private final HttpServer http;
    private final Map<Integer, UserRec> users = new LinkedHashMap<>();
    private final Map<Integer, SessionRec> sessions = new LinkedHashMap<>();
    private final Map<Integer, GroupRec> groups = new LinkedHashMap<>();
    private final Map<Integer, MessageRec> messages = new LinkedHashMap<>();
    /** follower pk -> the pks they follow; followee pk -> the pks asking to follow. */
    private final Map<Integer, Set<Integer>> following = new HashMap<>(), followRequests = new HashMap<>();
    private final Map<String, Integer> pushTokens = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final List<JSONObject> addresses = new ArrayList<>(), reports = new ArrayList<>(),
            analytics = new ArrayList<>(), leaderboard = new ArrayList<>();
    /** A third-party simulator's shots, by the simulator code the app sends. */
    private final Map<String, List<JSONObject>> simulatorShots = new HashMap<>();
    /** Every request's endpoint and body, in order of arrival. */
    private final List<Object[]> received = new ArrayList<>();
    private int nextUser = 1, nextSession = 1, nextGroup = 1, nextMessage = 1, syncSeq = 0, busy = 0;
    private long lastDone = System.currentTimeMillis();

    static class UserRec {
        int pk;
        String key = UUID.randomUUID().toString(), username, email, password, facebook, organization, picture;
        String privacy = "public", description = "";
        long created = now();
        JSONObject challenge = new JSONObject(), customizations = new JSONObject();
        JSONArray algorithms = new JSONArray(), topics = new JSONArray();
    }

    static class SessionRec {
        int pk, owner, seq;
        boolean deleted;
        JSONObject json;
    }

    static class GroupRec {
        int pk, goalShots, goalAverage;
        String name, privacy = "open", visibility = "visible", sortBy = "SHOTS", goalName;
        Map<Integer, Boolean> members = new LinkedHashMap<>();  // pk -> admin
        Set<Integer> pending = new LinkedHashSet<>();
    }

    static class MessageRec {
        int pk, group, user;
        String text;
        boolean announcement;
        long time = now(), updated = time;
        JSONObject session;
    }

    /** A request the server turns down; its text goes back as "error". */
    static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts on a free port of 127.0.0.1. */
    public static BackendServer start() throws IOException {
        return new BackendServer(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + server.url());
    }

    /** The base URL for the app's "server_url" setting, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    /** The bodies received for an endpoint (e.g. "magic-sync"), oldest first. */
    public synchronized List<JSONObject> received(String endpoint) {
        List<JSONObject> bodies = new ArrayList<>();
        for (Object[] call : received) {
            if (call[0].equals(endpoint)) {
                bodies.add((JSONObject) call[1]);
            }
        }
        return bodies;
    }

    /** True when no request is open and none has ended for the given time. */
    public synchronized boolean quietFor(long millis) {
        return busy == 0 && System.currentTimeMillis() - lastDone >= millis;
    }

    /** What the maker's staff set for an account: kept and handed out by get-app-customizations/. */
    public synchronized void setCustomizations(int userPk, JSONObject customizations) {
        users.get(userPk).customizations = customizations;
    }

    /** A custom detection algorithm for an account, handed out by get-custom-algorithms/. */
    public synchronized void addCustomAlgorithm(int userPk, JSONObject algorithm) {
        users.get(userPk).algorithms.put(algorithm);
    }

    private void handle(HttpExchange exchange) throws IOException {
        synchronized (this) {
            busy++;
        }
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String name = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            if (name.startsWith("media/")) {
                byte[] picture;
                synchronized (this) {
                    picture = pictures.get(name.substring(6));
                }
                send(exchange, picture == null ? 404 : 200, "image/jpeg", picture == null ? new byte[0] : picture);
                return;
            }
            int status = 200;
            JSONObject reply;
            try {
                reply = answer(name, exchange.getRequestHeaders().getFirst("Content-Type"), body);
                if (reply == null) {
                    status = 404;
                    reply = error("unknown endpoint " + name);
                }
            } catch (Refused e) {
                status = 400;
                reply = error(e.getMessage());
            } catch (JSONException | RuntimeException e) {
                status = 400;
                reply = error("bad request: " + e);
            }
            send(exchange, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            synchronized (this) {
                busy--;
                lastDone = System.currentTimeMillis();
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String name, String contentType, byte[] body) throws JSONException {
        JSONObject b;
        byte[] picture = null;
        if (contentType != null && contentType.startsWith("multipart/")) {
            Map<String, byte[]> parts = multipart(contentType, body);
            b = new JSONObject();
            picture = parts.remove("profile_pic");
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                b.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
            }
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            b = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        }
        received.add(new Object[]{name, b});
        switch (name) {
            case "create-user": return createUser(b);
            case "verify": return verify(b);
            case "login-with-facebook": return loginWithFacebook(b);
            case "create-military-user": return createMilitaryUser(b);
            case "magic-sync": return magicSync(b);
            case "delete-sessions": return deleteSessions(b);
            case "get-session": return getSession(b);
            case "get-account": return getAccount(b);
            case "update-account": return updateAccount(b);
            case "update-profile-pic": return updateProfilePic(b, picture);
            case "remove-subuser": return removeSubuser(b);
            case "update-address": return updateAddress(b);
            case "get-groups": return getGroups(b);
            case "search-groups": return searchGroups(b);
            case "create-group": return createGroup(b);
            case "edit-group": return editGroup(b);
            case "delete-group": return deleteGroup(b);
            case "leave-group": return leaveGroup(b);
            case "join-group": return joinGroup(b);
            case "add-to-group": return addToGroup(b);
            case "delete-from-group": return deleteFromGroup(b);
            case "get-messages": return getMessages(b);
            case "ping-messages": return pingMessages(b);
            case "send-message": return sendMessage(b);
            case "update-message": return updateMessage(b);
            case "remove-message": return removeMessage(b);
            case "get-follow-requests": return getFollowRequests(b);
            case "get-followers": return getFollowers(b);
            case "get-following": return getFollowing(b);
            case "search-people": return searchPeople(b);
            case "follow": return follow(b);
            case "unfollow": return unfollow(b);
            case "remove-follower": return removeFollower(b);
            case "accept-follower": return acceptFollower(b);
            case "get-other-user-profile": return getOtherUserProfile(b);
            case "register-topic": return registerTopic(b, true);
            case "unregister-topic": return registerTopic(b, false);
            case "get-topics": return ok().put("topics", auth(b).topics);
            case "register-GCM": case "register-ADM": return registerToken(b);
            case "unregister-GCM": case "unregister-ADM": return ok().put("removed", pushTokens.remove(b.optString("token")) != null);
            case "analytics/log": case "analytics/kpi": return logAnalytics(name, b);
            case "get-app-customizations": return ok().put("customizations", auth(b).customizations);
            case "get-custom-algorithms": return ok().put("algorithms", auth(b).algorithms);
            case "get-popular-drills": return popularDrills();
            case "report-data": return reportData(b);
            case "lead/api.jsp": return leaderboard(b);
            case "simulator/shot": return simulatorShot(b);
            default: return null;
        }
    }

    // Accounts

    private JSONObject createUser(JSONObject b) throws JSONException {
        String username = b.optString("username").trim(), email = b.optString("email").trim().toLowerCase(Locale.US);
        String password = b.optString("password");
        if (username.length() < 3) throw new Refused("username must be at least 3 characters");
        if (password.length() < 6) throw new Refused("password must be at least 6 characters");
        if (!email.contains("@")) throw new Refused("invalid email");
        if (findUser(username) != null || findUser(email) != null) throw new Refused("username or email already taken");
        UserRec u = newUser(username);
        u.email = email;
        u.password = password;
        return accountJson(u);
    }

    private JSONObject verify(JSONObject b) throws JSONException {
        UserRec u = findUser(b.optString("username").trim());
        if (u == null || u.password == null || !u.password.equals(b.optString("password"))) {
            throw new Refused("invalid email/username and password");
        }
        return accountJson(u);
    }

    /** The access token stands for the Facebook identity: its first login makes the account. */
    private JSONObject loginWithFacebook(JSONObject b) throws JSONException {
        String token = b.optString("user_access_token");
        if (token.isEmpty()) throw new Refused("missing Facebook access token");
        for (UserRec u : users.values()) {
            if (token.equals(u.facebook)) return accountJson(u);
        }
        UserRec u = newUser("facebook" + nextUser);
        u.facebook = token;
        return accountJson(u);
    }

    private JSONObject createMilitaryUser(JSONObject b) throws JSONException {
        String id = b.optString("organization_id").trim();
        if (id.isEmpty()) throw new Refused("missing organization_id");
        UserRec u = findUser(id);
        if (u == null) {
            u = newUser(id);
            u.organization = b.optString("organization", null);
        } else if (u.organization == null) {
            throw new Refused("that name belongs to a user account");
        }
        return ok().put("user_pk", u.pk).put("user_secret_key", u.key);
    }

    private JSONObject getAccount(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        return ok().put("username", u.username).put("privacy", u.privacy).put("description", u.description)
                .put("profile_picture", u.picture == null ? "" : u.picture);
    }

    private JSONObject updateAccount(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        String username = b.optString("username", u.username).trim();
        if (!username.equalsIgnoreCase(u.username)) {
            if (username.length() < 3) throw new Refused("username must be at least 3 characters");
            UserRec other = findUser(username);
            if (other != null && other != u) throw new Refused("username already taken");
        }
        u.username = username;
        String privacy = b.optString("privacy", u.privacy);
        if (privacy.equals("public") || privacy.equals("private")) u.privacy = privacy;
        u.description = b.optString("description", u.description);
        if (b.optBoolean("remove_picture")) u.picture = null;
        return ok();
    }

    private JSONObject updateProfilePic(JSONObject b, byte[] picture) throws JSONException {
        UserRec u = auth(b);
        if (picture == null || picture.length == 0) throw new Refused("no profile_pic in the upload");
        String file = "profile-" + u.pk + "-" + (pictures.size() + 1) + ".jpg";
        pictures.put(file, picture);
        u.picture = url() + "media/" + file;
        return ok().put("url", u.picture);
    }

    private JSONObject updateAddress(JSONObject b) throws JSONException {
        JSONObject entry = new JSONObject(b.toString());
        if (b.optInt("user_pk") == -1) {
            if (!b.optString("email").contains("@")) throw new Refused("an email is needed without an account");
        } else {
            entry.put("username", auth(b).username).remove("user_secret_key");
        }
        for (String field : new String[]{"address", "city", "zip_code"}) {
            if (b.optString(field).trim().isEmpty()) throw new Refused("missing " + field);
        }
        addresses.add(entry);
        return ok();
    }

    private JSONObject registerToken(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        if (b.optString("token").isEmpty()) throw new Refused("missing token");
        pushTokens.put(b.optString("token"), u.pk);
        return ok();
    }

    // Sessions

    /**
     * Stores the uploaded sessions (a stamp already stored for the account updates that session),
     * answers their pks in order, sends down the account's sessions stored since the phone's
     * last_synced_token, and merges the challenge state.
     */
    private JSONObject magicSync(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        int token;
        try {
            token = Integer.parseInt(b.optString("last_synced_token", "0"));
        } catch (NumberFormatException e) {
            token = 0;
        }
        JSONArray uploads = b.optJSONArray("sessions");
        JSONArray pks = new JSONArray();
        Set<Integer> uploaded = new LinkedHashSet<>();
        for (int i = 0; uploads != null && i < uploads.length(); i++) {
            SessionRec s = storeSession(u, uploads.getJSONObject(i));
            pks.put(s.pk);
            uploaded.add(s.pk);
        }
        JSONArray down = new JSONArray();
        for (SessionRec s : sessions.values()) {
            if (s.owner == u.pk && !s.deleted && s.seq > token && !uploaded.contains(s.pk)) {
                down.put(summary(s));
            }
        }
        mergeChallenge(u, b);
        JSONObject reply = ok().put("session_pks", pks).put("sessions", down)
                .put("last_synced_token", String.valueOf(syncSeq));
        for (Iterator<String> keys = u.challenge.keys(); keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, u.challenge.get(key));
        }
        UserRec org = b.has("organization_id") ? findUser(b.optString("organization_id")) : null;
        if (org != null && org.organization != null) {
            reply.put("update_users", new JSONArray().put(new JSONObject().put("organization_id", org.username)
                    .put("user_pk", org.pk).put("user_secret_key", org.key)));
        }
        return reply;
    }

    private SessionRec storeSession(UserRec u, JSONObject upload) throws JSONException {
        String stamp = upload.optString("stamp");
        SessionRec s = null;
        for (SessionRec each : sessions.values()) {
            if (each.owner == u.pk && each.json.optString("stamp").equals(stamp)) s = each;
        }
        boolean added = s == null;
        if (added) {
            s = new SessionRec();
            s.pk = nextSession++;
            s.owner = u.pk;
            sessions.put(s.pk, s);
        }
        s.json = new JSONObject(upload.toString()).put("pk", s.pk).put("user_pk", u.pk);
        s.deleted = false;
        s.seq = ++syncSeq;
        if (added) {
            // A new session is shown in each of the owner's groups, as a message carrying it.
            for (GroupRec g : groups.values()) {
                if (g.members.containsKey(u.pk)) {
                    MessageRec m = newMessage(g, u, "", false);
                    m.session = summary(s);
                }
            }
        }
        return s;
    }

    /** The session without its full shots: shot_summaries of score, angle and extras, and the owner. */
    private JSONObject summary(SessionRec s) throws JSONException {
        JSONObject json = new JSONObject(s.json.toString());
        JSONArray shots = (JSONArray) json.remove("shots"), summaries = new JSONArray();
        json.remove("deleted_shots");
        for (int i = 0; shots != null && i < shots.length(); i++) {
            JSONObject shot = shots.getJSONObject(i);
            summaries.put(new JSONObject().put("score", shot.opt("score")).put("angle", shot.opt("angle"))
                    .put("extras", shot.opt("extras")));
        }
        UserRec owner = users.get(s.owner);
        return json.put("shot_summaries", summaries).put("username", owner.username)
                .put("profile_pic_url", owner.picture);
    }

    /** The newer challenge (by challenge_sync_token) wins; a completion is kept from its first report. */
    private void mergeChallenge(UserRec u, JSONObject b) throws JSONException {
        JSONObject c = u.challenge;
        if (b.has("challenge_sync_token") && b.optInt("challenge_sync_token") >= c.optInt("challenge_sync_token", -1)) {
            for (String key : new String[]{"challenge_number", "course_number", "challenge_date", "challenge_sync_token"}) {
                if (b.has(key)) c.put(key, b.get(key));
            }
        }
        for (String key : COMPLETIONS) {
            Object value = b.opt(key);
            if (value != null && !c.has(key) && !"false".equals(String.valueOf(value))) {
                c.put(key, value instanceof Number ? ((Number) value).longValue() : now());
            }
        }
    }

    private JSONObject deleteSessions(JSONObject b) throws JSONException {
        int deleted = 0;
        // Without an account (a guest's pk 0) nothing of the phone's is stored here.
        if (b.optInt("user_pk") > 0) {
            UserRec u = auth(b);
            JSONArray pks = b.optJSONArray("session_pks"), stamps = b.optJSONArray("session_stamps");
            for (SessionRec s : sessions.values()) {
                if (s.owner == u.pk && !s.deleted && (contains(pks, s.pk) || contains(stamps, s.json.optString("stamp")))) {
                    s.deleted = true;
                    deleted++;
                }
            }
        }
        return ok().put("deleted", deleted);
    }

    private JSONObject getSession(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        SessionRec s = sessions.get(b.optInt("session_pk"));
        if (s == null || s.deleted || !canSee(u, users.get(s.owner))) throw new Refused("session not found");
        return ok().put("session", s.json);
    }

    /** Deletes the account's sessions recorded for that subuser. */
    private JSONObject removeSubuser(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        String name = b.optString("name");
        if (name.isEmpty()) throw new Refused("missing name");
        int deleted = 0;
        for (SessionRec s : sessions.values()) {
            if (s.owner == u.pk && !s.deleted && name.equals(s.json.optString("subuser"))) {
                s.deleted = true;
                deleted++;
            }
        }
        return ok().put("deleted", deleted);
    }

    private JSONObject popularDrills() throws JSONException {
        Map<Integer, Integer> counts = new HashMap<>();
        for (SessionRec s : sessions.values()) {
            int drill = s.json.optInt("drill_id");
            if (!s.deleted && drill > 0) counts.merge(drill, 1, Integer::sum);
        }
        List<Map.Entry<Integer, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((x, y) -> y.getValue() - x.getValue());
        JSONArray drills = new JSONArray();
        for (Map.Entry<Integer, Integer> e : sorted) {
            drills.put(new JSONObject().put("drill_id", e.getKey()).put("popularity", e.getValue()));
        }
        return ok().put("drills", drills);
    }

    // Groups and messages

    private JSONObject getGroups(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        JSONArray list = new JSONArray();
        for (GroupRec g : groups.values()) {
            if (g.members.containsKey(u.pk)) list.put(groupJson(g, u));
        }
        return ok().put("groups", list);
    }

    private JSONObject searchGroups(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        String term = b.optString("search_term").trim().toLowerCase(Locale.US);
        JSONArray matches = new JSONArray();
        for (GroupRec g : groups.values()) {
            boolean visible = g.visibility.equals("visible") || g.members.containsKey(u.pk);
            if (visible && g.name.toLowerCase(Locale.US).contains(term)) matches.put(groupJson(g, u));
        }
        return ok().put("matches", matches);
    }

    private JSONObject createGroup(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        GroupRec g = new GroupRec();
        g.name = groupName(b.optString("name"));
        g.privacy = b.optString("privacy", "open").equals("closed") ? "closed" : "open";
        g.pk = nextGroup++;
        g.members.put(u.pk, true);
        groups.put(g.pk, g);
        return ok().put("group", groupJson(g, u));
    }

    private JSONObject editGroup(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        GroupRec g = adminGroup(b, u);
        if (b.has("name")) g.name = groupName(b.optString("name"));
        g.privacy = b.optString("privacy", g.privacy);
        g.visibility = b.optString("visibility", g.visibility);
        g.sortBy = b.optString("sort_by", g.sortBy);
        if (b.has("goal_name")) {
            g.goalName = b.optString("goal_name");
            g.goalAverage = b.optInt("goal_average");
            g.goalShots = b.optInt("goal_shots");
        }
        return ok();
    }

    private JSONObject deleteGroup(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        GroupRec g = adminGroup(b, u);
        groups.remove(g.pk);
        messages.values().removeIf(m -> m.group == g.pk);
        return ok();
    }

    private JSONObject leaveGroup(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        GroupRec g = group(b);
        if (!g.members.containsKey(u.pk)) throw new Refused("not a member of this group");
        removeMember(g, u.pk);
        return ok();
    }

    private JSONObject joinGroup(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        GroupRec g = group(b);
        if (!g.members.containsKey(u.pk)) {
            if (g.privacy.equals("closed")) {
                g.pending.add(u.pk);
                return new JSONObject().put("success", "pending");
            }
            g.members.put(u.pk, false);
            for (String reason : new String[]{"MESSAGE", "ANNOUNCEMENT"}) {
                addTopic(u, new JSONObject().put("object_type", "GROUP").put("object_id", g.pk).put("reason", reason));
            }
        }
        return new JSONObject().put("success", "true").put("group", groupJson(g, u)
                .put("enabled_messages", true).put("enabled_announcements", true));
    }

    /** Adds a user or answers a join request; for a member it sets the admin flag sent. */
    private JSONObject addToGroup(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        GroupRec g = adminGroup(b, u);
        UserRec added = users.get(b.optInt("user_to_add_pk"));
        if (added == null) throw new Refused("no such user");
        boolean already = g.members.containsKey(added.pk);
        g.members.put(added.pk, b.optBoolean("admin"));
        g.pending.remove(added.pk);
        if (already) return new JSONObject().put("success", "already a member");
        return new JSONObject().put("success", "true").put("user", userJson(added).put("admin", b.optBoolean("admin")));
    }

    private JSONObject deleteFromGroup(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        GroupRec g = group(b);
        int removed = b.optInt("user_to_delete_pk");
        if (removed != u.pk && !Boolean.TRUE.equals(g.members.get(u.pk))) throw new Refused("only an admin can remove members");
        if (!g.members.containsKey(removed) && !g.pending.remove(removed)) throw new Refused("not a member of this group");
        removeMember(g, removed);
        return ok();
    }

    private void removeMember(GroupRec g, int pk) {
        if (Boolean.TRUE.equals(g.members.get(pk)) && g.members.size() > 1 && adminCount(g) == 1) {
            throw new Refused("make another member an admin first");
        }
        g.members.remove(pk);
        if (g.members.isEmpty()) groups.remove(g.pk);
    }

    private JSONObject getMessages(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        GroupRec g = memberGroup(b, u);
        int before = b.optInt("message_id", Integer.MAX_VALUE);
        JSONArray page = new JSONArray();
        for (MessageRec m : newestFirst()) {
            if (m.group == g.pk && m.pk < before && page.length() < 30) page.put(messageJson(m));
        }
        return ok().put("messages", page);
    }

    /** Messages in all the account's groups from last_id on, newest first. */
    private JSONObject pingMessages(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        int from = b.optInt("last_id", 0);
        JSONArray list = new JSONArray();
        for (MessageRec m : newestFirst()) {
            GroupRec g = groups.get(m.group);
            if (m.pk >= from && g != null && g.members.containsKey(u.pk) && list.length() < 30) list.put(messageJson(m));
        }
        return ok().put("messages", list);
    }

    private JSONObject sendMessage(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        GroupRec g = memberGroup(b, u);
        String text = b.optString("text").trim();
        if (text.isEmpty()) throw new Refused("the message is empty");
        boolean announcement = b.optBoolean("announcement");
        if (announcement && !g.members.get(u.pk)) throw new Refused("only an admin can make an announcement");
        return ok().put("message", messageJson(newMessage(g, u, text, announcement)));
    }

    private JSONObject updateMessage(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        MessageRec m = messages.get(b.optInt("pk"));
        if (m == null || m.user != u.pk) throw new Refused("only the writer can edit this message");
        String text = b.optString("text").trim();
        if (text.isEmpty()) throw new Refused("the message is empty");
        m.text = text;
        m.updated = now();
        return ok().put("message", messageJson(m));
    }

    private JSONObject removeMessage(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        MessageRec m = messages.get(b.optInt("pk"));
        GroupRec g = groups.get(b.optInt("group_pk"));
        if (m == null || g == null || m.group != g.pk) throw new Refused("message not found");
        if (m.user != u.pk && !Boolean.TRUE.equals(g.members.get(u.pk))) throw new Refused("only the writer or an admin can remove this message");
        messages.remove(m.pk);
        return ok();
    }

    private MessageRec newMessage(GroupRec g, UserRec u, String text, boolean announcement) {
        MessageRec m = new MessageRec();
        m.pk = nextMessage++;
        m.group = g.pk;
        m.user = u.pk;
        m.text = text;
        m.announcement = announcement;
        messages.put(m.pk, m);
        return m;
    }

    private List<MessageRec> newestFirst() {
        List<MessageRec> list = new ArrayList<>(messages.values());
        list.sort((x, y) -> y.pk - x.pk);
        return list;
    }

    // Follows and profiles

    private JSONObject getFollowRequests(JSONObject b) throws JSONException {
        return ok().put("incoming_requests", idList(set(followRequests, auth(b).pk)));
    }

    private JSONObject getFollowers(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        Set<Integer> followers = new LinkedHashSet<>();
        for (Map.Entry<Integer, Set<Integer>> e : following.entrySet()) {
            if (e.getValue().contains(u.pk)) followers.add(e.getKey());
        }
        return ok().put("followers", idList(followers));
    }

    private JSONObject getFollowing(JSONObject b) throws JSONException {
        JSONArray members = new JSONArray();
        for (int pk : set(following, auth(b).pk)) members.put(userJson(users.get(pk)));
        return ok().put("following", new JSONObject().put("members", members));
    }

    private JSONObject searchPeople(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        String term = b.optString("search_term").trim().toLowerCase(Locale.US);
        JSONArray matches = new JSONArray();
        for (UserRec other : users.values()) {
            if (other != u && other.organization == null && other.username.toLowerCase(Locale.US).contains(term)) {
                matches.put(userJson(other));
            }
        }
        return ok().put("matches", matches);
    }

    /** A private account gets a follow request; a public one is followed at once. */
    private JSONObject follow(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        UserRec followee = users.get(b.optInt("followee_pk"));
        if (followee == null || followee == u) throw new Refused("no such user to follow");
        if (!set(following, u.pk).contains(followee.pk) && followee.privacy.equals("private")) {
            set(followRequests, followee.pk).add(u.pk);
            return new JSONObject().put("success", "Your follow request is pending");
        }
        set(following, u.pk).add(followee.pk);
        return new JSONObject().put("success", "Success!").put("user", userJson(followee));
    }

    private JSONObject unfollow(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        int followee = b.optInt("followee_pk");
        boolean removed = set(following, u.pk).remove(followee) | set(followRequests, followee).remove(u.pk);
        if (!removed) throw new Refused("not following this user");
        return ok();
    }

    private JSONObject removeFollower(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        int follower = b.optInt("follower_pk");
        boolean removed = set(following, follower).remove(u.pk) | set(followRequests, u.pk).remove(follower);
        if (!removed) throw new Refused("not a follower");
        return ok();
    }

    private JSONObject acceptFollower(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        UserRec follower = users.get(b.optInt("follower_pk"));
        if (follower == null || !set(followRequests, u.pk).remove(follower.pk)) throw new Refused("no such follow request");
        set(following, follower.pk).add(u.pk);
        return ok().put("user", userJson(follower));
    }

    /** The user's profile, with their sessions when the asker may see them. */
    private JSONObject getOtherUserProfile(JSONObject b) throws JSONException {
        UserRec u = auth(b);
        UserRec other = users.get(b.optInt("requested_user_pk"));
        if (other == null) throw new Refused("no such user");
        JSONObject user = userJson(other);
        if (canSee(u, other)) {
            JSONObject list = new JSONObject();
            for (SessionRec s : sessions.values()) {
                if (s.owner == other.pk && !s.deleted) list.put(String.valueOf(s.pk), summary(s));
            }
            user.put("sessions", list);
        }
        return ok().put("user", user);
    }

    private JSONObject registerTopic(JSONObject b, boolean register) throws JSONException {
        UserRec u = auth(b);
        JSONObject topic = new JSONObject().put("object_type", b.optString("object_type"))
                .put("object_id", b.optInt("object_id")).put("reason", b.optString("reason"));
        if (!register) {
            if (!removeTopic(u, topic)) throw new Refused("not registered for this topic");
            return ok();
        }
        GroupRec g = groups.get(topic.optInt("object_id"));
        if (!topic.optString("object_type").equals("GROUP") || g == null || !g.members.containsKey(u.pk)) {
            throw new Refused("no such group of yours");
        }
        addTopic(u, topic);
        return ok();
    }

    private void addTopic(UserRec u, JSONObject topic) {
        removeTopic(u, topic);
        u.topics.put(topic);
    }

    private boolean removeTopic(UserRec u, JSONObject topic) {
        for (int i = 0; i < u.topics.length(); i++) {
            if (u.topics.optJSONObject(i).toString().equals(topic.toString())) {
                u.topics.remove(i);
                return true;
            }
        }
        return false;
    }

    // Reports, analytics and leaderboard

    private JSONObject reportData(JSONObject b) throws JSONException {
        if (b.optString("message").trim().isEmpty() && b.optString("data").trim().isEmpty()) {
            throw new Refused("the report is empty");
        }
        reports.add(b);
        return ok();
    }

    private JSONObject logAnalytics(String name, JSONObject b) throws JSONException {
        if (b.optString("name").isEmpty()) throw new Refused("missing event name");
        analytics.add(new JSONObject(b.toString()).put("kind", name.substring(10)).put("received", now()));
        return ok();
    }

    /**
     * Stands for a third-party simulator, which the app posts each shot to at the URL typed in its
     * simulator settings: the shot is kept under its simulator code and answered with its number
     * and the code's average score.
     */
    private JSONObject simulatorShot(JSONObject b) throws JSONException {
        String code = b.optString("simulator_code").trim();
        JSONObject shot = b.optJSONObject("shot");
        if (code.isEmpty() || b.optString("app_uuid").isEmpty()) throw new Refused("a simulator code and app_uuid are needed");
        if (shot == null) throw new Refused("missing shot");
        List<JSONObject> shots = simulatorShots.computeIfAbsent(code, k -> new ArrayList<>());
        shots.add(shot);
        double total = 0;
        for (JSONObject each : shots) total += each.optDouble("score", 0);
        return ok().put("simulator_code", code).put("shot_number", shots.size()).put("average", total / shots.size());
    }

    /** a "add" stores a score and answers its rank among the drill's scores. */
    private JSONObject leaderboard(JSONObject b) throws JSONException {
        if (!b.optString("a").equals("add")) return new JSONObject().put("code", "400").put("message", "unknown action");
        if (b.optString("b").isEmpty() || b.optString("n").isEmpty()) {
            return new JSONObject().put("code", "400").put("message", "a name and an account are needed");
        }
        double score = b.optDouble("s", 0);
        int rank = 1;
        for (JSONObject entry : leaderboard) {
            if (entry.optInt("drill_id") == b.optInt("drill_id") && entry.optDouble("s", 0) > score) rank++;
        }
        leaderboard.add(b);
        return new JSONObject().put("code", "200").put("message", "Ranked " + rank).put("rank", rank);
    }

    // Helpers

    private UserRec auth(JSONObject b) {
        UserRec u = users.get(b.optInt("user_pk"));
        if (u == null || !u.key.equals(b.optString("user_secret_key"))) throw new Refused("invalid user_pk or user_secret_key");
        return u;
    }

    private UserRec newUser(String username) {
        UserRec u = new UserRec();
        u.pk = nextUser++;
        u.username = username;
        users.put(u.pk, u);
        return u;
    }

    /** By username or email, in any case. */
    private UserRec findUser(String name) {
        for (UserRec u : users.values()) {
            if (u.username.equalsIgnoreCase(name) || (u.email != null && u.email.equalsIgnoreCase(name))) return u;
        }
        return null;
    }

    private JSONObject accountJson(UserRec u) throws JSONException {
        JSONObject json = ok().put("user_pk", u.pk).put("user_secret_key", u.key).put("username", u.username)
                .put("privacy", u.privacy).put("description", u.description).put("profile_pic_url", u.picture)
                .put("organization", u.organization);
        for (Iterator<String> keys = u.challenge.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, u.challenge.get(key));
        }
        return json;
    }

    /** The public profile with totals and this week's figures from the user's sessions. */
    private JSONObject userJson(UserRec u) throws JSONException {
        int sessionCount = 0, shots = 0, weekSessions = 0, weekShots = 0, scored = 0, weekScored = 0;
        double total = 0, weekTotal = 0;
        long last = 0, weekStart = now() - WEEK;
        for (SessionRec s : sessions.values()) {
            if (s.owner != u.pk || s.deleted) continue;
            double score = s.json.optDouble("average_score");
            long time = s.json.optLong("time_stamp");
            boolean thisWeek = time >= weekStart;
            sessionCount++;
            shots += s.json.optInt("shot_count");
            last = Math.max(last, time);
            if (!Double.isNaN(score)) {
                total += score;
                scored++;
            }
            if (thisWeek) {
                weekSessions++;
                weekShots += s.json.optInt("shot_count");
                if (!Double.isNaN(score)) {
                    weekTotal += score;
                    weekScored++;
                }
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return new JSONObject().put("pk", u.pk).put("username", u.username).put("private", u.privacy.equals("private"))
                .put("profile_pic_url", u.picture).put("description", u.description)
                .put("average_score", scored == 0 ? 0 : total / scored).put("session_count", sessionCount)
                .put("shot_count", shots).put("weekly_session_count", weekSessions).put("weekly_shot_count", weekShots)
                .put("weekly_average_score", weekScored == 0 ? 0 : weekTotal / weekScored).put("weekly_benchmark_score", 0)
                .put("admin", false).put("date_account_created", format.format(new Date(u.created * 1000)))
                .put("date_last_trained", last == 0 ? null : format.format(new Date(last * 1000)));
    }

    private JSONObject groupJson(GroupRec g, UserRec viewer) throws JSONException {
        JSONArray members = new JSONArray(), pending = new JSONArray();
        for (Map.Entry<Integer, Boolean> m : g.members.entrySet()) {
            members.put(userJson(users.get(m.getKey())).put("admin", m.getValue()));
        }
        for (int pk : g.pending) {
            pending.put(new JSONObject().put("pk", pk).put("username", users.get(pk).username));
        }
        JSONObject json = new JSONObject().put("pk", g.pk).put("name", g.name).put("sort_by", g.sortBy)
                .put("admin", Boolean.TRUE.equals(g.members.get(viewer.pk))).put("messaging_enabled", true)
                .put("members", members).put("pending_member_requests", pending)
                .put("settings", new JSONObject().put("privacy", g.privacy).put("visibility", g.visibility));
        if (g.goalName != null) {
            json.put("goal_name", g.goalName).put("goal_shots", g.goalShots).put("goal_average", g.goalAverage);
        }
        return json;
    }

    private JSONObject messageJson(MessageRec m) throws JSONException {
        UserRec u = users.get(m.user);
        return new JSONObject().put("pk", m.pk).put("user_pk", u.pk).put("username", u.username)
                .put("profile_pic", u.picture == null ? "" : u.picture).put("text", m.text).put("group_pk", m.group)
                .put("time_stamp", m.time).put("time_updated", m.updated).put("announcement", m.announcement)
                .put("session", m.session);
    }

    private JSONArray idList(Set<Integer> pks) throws JSONException {
        JSONArray list = new JSONArray();
        for (int pk : pks) list.put(new JSONObject().put("id", pk).put("username", users.get(pk).username));
        return list;
    }

    private GroupRec group(JSONObject b) {
        GroupRec g = groups.get(b.optInt("group_pk"));
        if (g == null) throw new Refused("no such group");
        return g;
    }

    private GroupRec memberGroup(JSONObject b, UserRec u) {
        GroupRec g = group(b);
        if (!g.members.containsKey(u.pk)) throw new Refused("not a member of this group");
        return g;
    }

    private GroupRec adminGroup(JSONObject b, UserRec u) {
        GroupRec g = group(b);
        if (!Boolean.TRUE.equals(g.members.get(u.pk))) throw new Refused("only a group admin can do this");
        return g;
    }

    private static String groupName(String name) {
        name = name.trim();
        if (name.length() < 5 || name.length() > 50) throw new Refused("a group name has 5 to 50 characters");
        return name;
    }

    private static int adminCount(GroupRec g) {
        int admins = 0;
        for (boolean admin : g.members.values()) if (admin) admins++;
        return admins;
    }

    /** Whether a viewer may see an owner's sessions: their own, a public account's, one they follow or share a group with. */
    private boolean canSee(UserRec viewer, UserRec owner) {
        if (viewer == owner || owner.privacy.equals("public") || set(following, viewer.pk).contains(owner.pk)) return true;
        for (GroupRec g : groups.values()) {
            if (g.members.containsKey(viewer.pk) && g.members.containsKey(owner.pk)) return true;
        }
        return false;
    }

    private static Set<Integer> set(Map<Integer, Set<Integer>> map, int pk) {
        return map.computeIfAbsent(pk, k -> new LinkedHashSet<>());
    }

    private static boolean contains(JSONArray array, Object value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (String.valueOf(array.opt(i)).equals(String.valueOf(value))) return true;
        }
        return false;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The form fields of a multipart body by name, as far as update-profile-pic needs. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        Map<String, byte[]> parts = new HashMap<>();
        if (!boundary.find()) return parts;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) continue;
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
