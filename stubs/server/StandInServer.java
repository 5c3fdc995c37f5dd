package server;

import com.beltelor.model.Account;
import com.beltelor.model.AmbiguousRecipientException;
import com.beltelor.model.Contact;
import com.beltelor.model.ContactResolution;
import com.beltelor.model.Location;
import com.beltelor.model.LoginResult;
import com.beltelor.model.Message;
import com.beltelor.model.XmlSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's messaging server, which cannot be had: a small working replacement that
 * keeps accounts, profiles, trust, groups, invitations and messages with their audio in memory, and
 * answers the calls of ../shared/PROTOCOL.md. Signed-in calls are served over https on loopback
 * with a self-signed certificate made by keytool under target/; the push base's long poll is plain
 * http. Run alone with: main(httpsPort, httpPort).
 */
public class StandInServer {
    static final String BASE = "/MessagingServer/";
    static final String STORE_PASSWORD = "changeit";

    static class User {
        String id, password, name = "", token;
        Set<String> addresses = new HashSet<String>();
        int privacy = 3;
        long lastCheckin;
    }

    static class Group {
        String id, name;
        boolean isPublic;
        Set<String> members = new HashSet<String>();
    }

    static class StoredMessage {
        String id, senderID, recipientID, contentType;
        long timestamp;
        Location location;
        byte[] audio;
        Set<String> deletedBy = new HashSet<String>();
    }

    static class Invitation {
        String inviterID, groupID;
        boolean used;
    }

    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, Group> groups = new HashMap<String, Group>();
    private final Map<String, Map<String, Integer>> trust = new HashMap<String, Map<String, Integer>>();
    private final Map<String, StoredMessage> messages = new LinkedHashMap<String, StoredMessage>();
    private final Map<String, Invitation> invitations = new HashMap<String, Invitation>();
    private final XmlSerializer xml = new XmlSerializer();
    private long clock;
    private long pollWaitMsec = 25000;
    private HttpsServer https;
    private HttpServer http;

    /** Starts both listeners on loopback; a port of 0 takes a free one. */
    public static StandInServer start(int httpsPort, int httpPort) throws Exception {
        StandInServer server = new StandInServer();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.https.createContext(BASE, server::handle);
        server.https.setExecutor(Executors.newCachedThreadPool());
        server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        server.http.createContext(BASE + "NewMessages", server::handle);
        server.http.setExecutor(Executors.newCachedThreadPool());
        server.https.start();
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Stand-in messaging server: " + server.getServerURL() + " and " + server.getPushURL());
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    public String getServerURL() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + BASE;
    }

    public String getPushURL() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE;
    }

    /** How long a long poll waits for a new message before answering 304. */
    public void setPollWaitMsec(long msec) {
        pollWaitMsec = Math.min(msec, 25000);
    }

    /**
     * The certificate of localhost and 127.0.0.1, made once by keytool into target/, with a trust
     * store of it beside it for the JVM that runs the app (javax.net.ssl.trustStore).
     */
    static synchronized SSLContext sslContext() throws Exception {
        File keys = new File("target/standin-server.p12");
        File trust = new File("target/standin-trust.p12");
        if (!trust.exists()) {
            keys.getParentFile().mkdirs();
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keys.getPath());
            File cert = new File("target/standin-server.cer");
            keytool("-exportcert", "-alias", "server", "-keystore", keys.getPath(), "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(), "-keystore", trust.getPath());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        for (String arg : args) {
            command.add(arg);
        }
        command.add("-storetype");
        command.add("PKCS12");
        command.add("-storepass");
        command.add(STORE_PASSWORD);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + command);
        }
    }

    static class Answer extends Exception {
        final int status;

        Answer(int status) {
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String op = ex.getRequestURI().getPath().substring(BASE.length());
            Map<String, List<String>> params = parse(ex.getRequestURI().getRawQuery());
            // Read before any lock is taken: a message's audio streams in while its sender records.
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!op.equals("ptt/SubmitMessage")) {
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            if (op.equals("NewMessages")) {
                newMessages(ex, params);
            } else if (op.startsWith("public/")) {
                publicCall(ex, op.substring(7), params);
            } else if (op.startsWith("ptt/")) {
                User user = authenticate(ex);
                signedInCall(ex, user, op.substring(4), params, body);
            } else {
                throw new Answer(404);
            }
        } catch (Answer a) {
            send(ex, a.status, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private User authenticate(HttpExchange ex) throws Answer {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            synchronized (this) {
                User user = users.get(pair[0]);
                if (user != null && pair.length == 2 && user.password.equals(pair[1])) {
                    user.lastCheckin = System.currentTimeMillis();
                    return user;
                }
            }
        }
        throw new Answer(401);
    }

    private void publicCall(HttpExchange ex, String op, Map<String, List<String>> params) throws Exception {
        if (op.equals("CreateAccount")) {
            User user = new User();
            user.id = UUID.randomUUID().toString();
            user.password = UUID.randomUUID().toString();
            synchronized (this) {
                users.put(user.id, user);
            }
            sendXml(ex, new Account(user.id, user.password));
        } else if (op.equals("ReportStats")) {
            send(ex, 200, null, null);
        } else {
            throw new Answer(404);
        }
    }

    private synchronized void signedInCall(HttpExchange ex, User user, String op, Map<String, List<String>> params,
            byte[] body) throws Exception {
        switch (op) {
            case "Login":
                sendXml(ex, new LoginResult(UUID.randomUUID().toString()));
                return;
            case "RegisterContact":
                user.name = first(params, "name");
                user.addresses = new HashSet<String>(all(params, "address"));
                user.privacy = Integer.parseInt(first(params, "privacy"));
                break;
            case "RegisterToken":
                user.token = first(params, "token");
                break;
            case "GetMessages":
                sendXml(ex, messagesFor(user.id, Long.parseLong(first(params, "since"))));
                return;
            case "GetAudio":
                StoredMessage audio = messages.get(first(params, "messageID"));
                if (audio == null || !canHear(user.id, audio)) {
                    throw new Answer(404);
                }
                send(ex, 200, audio.contentType, audio.audio);
                return;
            case "SubmitMessage":
                sendXml(ex, submit(ex, user, params, body));
                return;
            case "MarkMessage":
                for (String id : all(params, "messageID")) {
                    StoredMessage msg = messages.get(id);
                    if (msg != null && "deleted".equals(first(params, "mark"))) {
                        msg.deletedBy.add(user.id);
                    }
                }
                break;
            case "GetContacts":
                sendXml(ex, contactsOf(user.id));
                return;
            case "ResolveContact":
                resolve(ex, user, params);
                return;
            case "InviteRequest":
                String code = UUID.randomUUID().toString().replace("-", "");
                Invitation invitation = new Invitation();
                invitation.inviterID = user.id;
                invitation.groupID = first(params, "inviteToID");
                invitations.put(code, invitation);
                send(ex, 200, "text/plain", ("beltelor://invite/" + code + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            case "InvitationResponse":
                List<String> codes = new ArrayList<String>(all(params, "ic"));
                codes.addAll(all(params, "requestID"));
                for (String c : codes) {
                    Invitation inv = invitations.get(c);
                    if (inv == null || inv.used) {
                        throw new Answer(410);
                    }
                }
                for (String c : codes) {
                    accept(user, invitations.get(c));
                }
                break;
            case "ChangeFriendStatus":
                setTrust(user.id, first(params, "friendID"), Integer.parseInt(first(params, "trustLevel")));
                break;
            case "UpdateGroup":
                String gid = first(params, "gid");
                Group group = groups.get(gid);
                if (group == null) {
                    group = new Group();
                    group.id = gid;
                    groups.put(gid, group);
                }
                group.name = first(params, "name");
                group.isPublic = "1".equals(first(params, "options"));
                group.members = new HashSet<String>(all(params, "uid"));
                group.members.add(user.id);
                break;
            default:
                throw new Answer(404);
        }
        send(ex, 200, null, null);
    }

    private void accept(User invitee, Invitation inv) {
        inv.used = true;
        if (inv.groupID != null && groups.containsKey(inv.groupID)) {
            groups.get(inv.groupID).members.add(invitee.id);
        } else {
            setTrust(inv.inviterID, invitee.id, Contact.TRUST_HIGH);
            setTrust(invitee.id, inv.inviterID, Contact.TRUST_HIGH);
        }
    }

    private void setTrust(String owner, String other, int level) {
        Map<String, Integer> levels = trust.get(owner);
        if (levels == null) {
            trust.put(owner, levels = new HashMap<String, Integer>());
        }
        levels.put(other, level);
    }

    private int trustOf(String owner, String other) {
        Map<String, Integer> levels = trust.get(owner);
        Integer level = levels != null ? levels.get(other) : null;
        return level != null ? level : Contact.TRUST_DEFAULT;
    }

    private Contact contactOf(String id) {
        Group group = groups.get(id);
        Contact contact = new Contact(group != null ? group.name : users.get(id).name);
        contact.setResolvedID(id);
        if (group != null) {
            contact.setIsGroup(true);
        }
        return contact;
    }

    private Message submit(HttpExchange ex, User sender, Map<String, List<String>> params, byte[] audio)
            throws Exception {
        String recipientID = first(params, "recipientID");
        if (!users.containsKey(recipientID) && !groups.containsKey(recipientID)) {
            throw new Answer(403);
        }
        StoredMessage msg = new StoredMessage();
        msg.id = first(params, "messageID");
        msg.senderID = sender.id;
        msg.recipientID = recipientID;
        msg.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (first(params, "lat") != null) {
            msg.location = new Location();
            msg.location.lat = Double.valueOf(first(params, "lat"));
            msg.location.lon = Double.valueOf(first(params, "lon"));
            msg.location.accuracy = first(params, "accuracy") != null ? Double.valueOf(first(params, "accuracy")) : null;
        }
        msg.audio = audio;
        msg.timestamp = Math.max(System.currentTimeMillis(), clock + 1);
        clock = msg.timestamp;
        messages.put(msg.id, msg);
        notifyAll();
        return new Message(msg.id, msg.timestamp, trustOf(sender.id, recipientID), contactOf(sender.id),
                contactOf(recipientID), msg.location, false);
    }

    private boolean canHear(String userID, StoredMessage msg) {
        Group group = groups.get(msg.recipientID);
        return msg.senderID.equals(userID) || msg.recipientID.equals(userID)
                || group != null && group.members.contains(userID);
    }

    /** The messages listed to a user: to the user, or to a group the user is in, from others. */
    private List<Message> messagesFor(String userID, long since) {
        List<Message> list = new ArrayList<Message>();
        for (StoredMessage msg : messages.values()) {
            if (msg.timestamp <= since || msg.senderID.equals(userID) || msg.deletedBy.contains(userID)) {
                continue;
            }
            Group group = groups.get(msg.recipientID);
            if (group != null && group.members.contains(userID)) {
                list.add(new Message(msg.id, msg.timestamp, trustOf(userID, group.id), contactOf(group.id),
                        contactOf(msg.senderID), msg.location, false));
            } else if (msg.recipientID.equals(userID) && trustOf(userID, msg.senderID) != Contact.TRUST_BLOCKED) {
                list.add(new Message(msg.id, msg.timestamp, trustOf(userID, msg.senderID), contactOf(msg.senderID),
                        contactOf(userID), msg.location, false));
            }
        }
        return list;
    }

    private void newMessages(HttpExchange ex, Map<String, List<String>> params) throws Exception {
        String userID = first(params, "userID");
        long since = Long.parseLong(first(params, "since"));
        long end = System.currentTimeMillis() + pollWaitMsec;
        boolean found;
        synchronized (this) {
            while (!(found = !messagesFor(userID, since).isEmpty()) && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        send(ex, found ? 200 : 304, null, null);
    }

    private List<ContactResolution> contactsOf(String userID) {
        Set<String> ids = new HashSet<String>();
        if (trust.containsKey(userID)) {
            ids.addAll(trust.get(userID).keySet());
        }
        for (StoredMessage msg : messages.values()) {
            if (msg.senderID.equals(userID) && users.containsKey(msg.recipientID)) {
                ids.add(msg.recipientID);
            } else if (msg.recipientID.equals(userID)) {
                ids.add(msg.senderID);
            }
        }
        List<ContactResolution> list = new ArrayList<ContactResolution>();
        for (String id : ids) {
            User other = users.get(id);
            if (other != null) {
                list.add(new ContactResolution(other.name, id, trustOf(userID, id), new Date(other.lastCheckin)));
            }
        }
        for (Group group : groups.values()) {
            if (group.members.contains(userID)) {
                list.add(new ContactResolution(group.name, group.id, trustOf(userID, group.id), new Date(), true));
            }
        }
        return list;
    }

    private void resolve(HttpExchange ex, User user, Map<String, List<String>> params) throws Exception {
        List<String> matches = new ArrayList<String>();
        String userID = first(params, "userID");
        if (userID != null) {
            if (users.containsKey(userID) || groups.containsKey(userID)) {
                matches.add(userID);
            }
        } else {
            List<String> addresses = all(params, "address");
            for (User other : users.values()) {
                if (other.privacy != 4 && !other.id.equals(user.id) && !Collections.disjoint(other.addresses, addresses)) {
                    matches.add(other.id);
                }
            }
        }
        if (matches.isEmpty()) {
            throw new Answer(403);
        }
        if (matches.size() == 1) {
            ex.getResponseHeaders().set("X-Voxilate-TrustLevel", "" + trustOf(user.id, matches.get(0)));
            sendXml(ex, contactOf(matches.get(0)));
            return;
        }
        AmbiguousRecipientException ambiguous = new AmbiguousRecipientException();
        for (String id : matches) {
            User other = users.get(id);
            ambiguous.getContacts().add(new ContactResolution(other.name, id, trustOf(user.id, id), new Date(other.lastCheckin)));
        }
        sendXml(ex, ambiguous);
    }

    private void sendXml(HttpExchange ex, Object answer) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xml.writeObject(answer, out);
        send(ex, 200, "text/xml; charset=UTF-8", out.toByteArray());
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static Map<String, List<String>> parse(String encoded) throws IOException {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0);
    }

    private static List<String> all(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values != null ? values : new ArrayList<String>();
    }
}
