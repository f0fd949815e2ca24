/*
 * Stand-in for the two servers the app logs in against, which can't be had here: the XSI REST
 * server (services, access devices, profile, call settings, directory, call logs and enhanced call
 * logs, voice messages, calls, meet-me, a group's call center unavailable codes) and the
 * device-management (config) server that hands out mobile-config.xml. Plain HTTP on 127.0.0.1
 * through the JDK's HttpServer; per-user state in memory, seeded from stubs/xsi-users.xml; the
 * config is stubs/mobile-config-template.xml filled with the device owner's values.
 * Start: java -cp <classes> org.belrito.stubs.XsiStubServer [port 8080] [xmppPort 5222] [dataFile]
 */
package org.belrito.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XsiStubServer {

    public static final String XSI_ROOT = "/com.belrito.xsi-actions/v2.0/user/";
    public static final String GROUP_ROOT = "/com.belrito.xsi-actions/v2.0/group/";
    public static final String DEVICE_TYPE_PATH = "/dms/mobile/";
    public static final String CONFIG_FILE = "mobile-config.xml";

    /** Licence-tier service names: the stand-in never lists one, whatever the seed data says. */
    private static final String[] LICENCE_TIERS = { "Client License 17", "BroadTouch Business Communicator" };

    /** Location list of the Anywhere service, as the parser and writer name it. */
    private static final String ANYWHERE = "services/BroadWorksAnywhere";
    private static final String LOCATIONS = "locations";
    private static final String LOCATION = "location";
    private static final String LOCATION_ROOT = "BroadWorksAnywhereLocation";
    private static final String PHONE_NUMBER = "phoneNumber";

    private final HttpServer server;
    private final Map<String, String> settings = new HashMap<String, String>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
    /** Group documents by "{group id}/{path}". */
    private final Map<String, Element> groupDocs = new HashMap<String, Element>();
    private final String configTemplate;
    private final int pageSize;
    private int counter;

    private static class User {
        final Map<String, String> attrs;
        final List<String> services = new ArrayList<String>();
        final Map<String, Element> docs = new LinkedHashMap<String, Element>();
        final List<Map<String, String>> callLogs = new ArrayList<Map<String, String>>();
        final List<Map<String, String>> bridges = new ArrayList<Map<String, String>>();
        final List<Map<String, String>> conferences = new ArrayList<Map<String, String>>();
        final List<Map<String, String>> voiceMessages = new ArrayList<Map<String, String>>();

        User(Map<String, String> attrs) {
            this.attrs = attrs;
        }
    }

    /**
     * Loads the seed data and binds to 127.0.0.1:port (0 = any free port). The config template is
     * mobile-config-template.xml beside the data file.
     */
    public XsiStubServer(int port, int xmppPort, File dataFile) throws Exception {
        Element root = parse(Files.readAllBytes(dataFile.toPath())).getDocumentElement();
        settings.putAll(attributes(root));
        pageSize = Integer.parseInt(value(settings, "directoryPageSize", "50"));
        for (Element e : children(root)) {
            if ("user".equals(e.getTagName())) {
                User user = new User(attributes(e));
                for (Element c : children(e)) {
                    String tag = c.getTagName();
                    if ("service".equals(tag)) {
                        user.services.add(c.getTextContent().trim());
                    } else if ("doc".equals(tag)) {
                        user.docs.put(c.getAttribute("path"), children(c).get(0));
                    } else if ("callLog".equals(tag)) {
                        user.callLogs.add(attributes(c));
                    } else if ("bridge".equals(tag)) {
                        user.bridges.add(attributes(c));
                    } else if ("conference".equals(tag)) {
                        user.conferences.add(attributes(c));
                    } else if ("voiceMessage".equals(tag)) {
                        user.voiceMessages.add(attributes(c));
                    }
                }
                users.put(user.attrs.get("id"), user);
            } else if ("contact".equals(e.getTagName())) {
                contacts.add(attributes(e));
            } else if ("group".equals(e.getTagName())) {
                for (Element d : children(e)) {
                    groupDocs.put(e.getAttribute("id") + "/" + d.getAttribute("path"), children(d).get(0));
                }
            }
        }
        configTemplate = new String(Files.readAllBytes(
                new File(dataFile.getAbsoluteFile().getParentFile(), "mobile-config-template.xml").toPath()),
                StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // These three settings are set only after binding, so with port 0 they carry the port
        // actually chosen; the config template's ${xsiPort}, ${xmppPort} and ${xsiRoot}
        // placeholders then point the app back at this same process.
        settings.put("xsiPort", Integer.toString(server.getAddress().getPort()));
        settings.put("xmppPort", Integer.toString(xmppPort));
        settings.put("xsiRoot", "http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int xmppPort = args.length > 1 ? Integer.parseInt(args[1]) : 5222;
        File data = new File(args.length > 2 ? args[2] : "stubs/xsi-users.xml");
        XsiStubServer stub = new XsiStubServer(port, xmppPort, data);
        stub.start();
        System.out.println("XSI and config stand-in on http://127.0.0.1:" + stub.getPort());
    }

    // ---- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            // repeated slashes in a path count as one, as on any web server ("//x" is no authority)
            String path = ex.getRequestURI().toString().replaceFirst("\\?.*", "").replaceAll("/{2,}", "/");
            if (path.equals(DEVICE_TYPE_PATH + CONFIG_FILE)) {
                config(ex);
            } else if (path.startsWith(XSI_ROOT)) {
                xsi(ex, path.substring(XSI_ROOT.length()));
            } else if (path.startsWith(GROUP_ROOT)) {
                group(ex, path.substring(GROUP_ROOT.length()));
            } else {
                error(ex, 404, 4008, "Resource not found: " + path);
            }
        } catch (Exception e) {
            error(ex, 400, 4000, "Bad request: " + e);
        } finally {
            ex.close();
        }
    }

    private void config(HttpExchange ex) throws IOException {
        String[] cred = credentials(ex);
        User owner = null;
        for (User u : users.values()) {
            if (cred != null && cred[0].equals(u.attrs.get("deviceUser")) && cred[1].equals(u.attrs.get("devicePassword"))) {
                owner = u;
            }
        }
        if (owner == null) {
            unauthorized(ex);
            return;
        }
        Matcher m = Pattern.compile("\\$\\{(\\w+)\\}").matcher(configTemplate);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String v = owner.attrs.containsKey(m.group(1)) ? owner.attrs.get(m.group(1)) : value(settings, m.group(1), "");
            m.appendReplacement(out, Matcher.quoteReplacement(esc(v)));
        }
        m.appendTail(out);
        send(ex, 200, out.toString());
    }

    private void xsi(HttpExchange ex, String rest) throws Exception {
        int slash = rest.indexOf('/');
        User user = users.get(slash < 0 ? rest : rest.substring(0, slash));
        String[] cred = credentials(ex);
        if (user == null || cred == null || !cred[0].equals(user.attrs.get("id")) || !cred[1].equals(user.attrs.get("password"))) {
            unauthorized(ex);
            return;
        }
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        String method = ex.getRequestMethod();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        synchronized (user) {
            String reply = route(user, method, path, query, body);
            if (reply == null) {
                error(ex, 404, 4008, "Resource not found: " + method + " " + path);
            } else {
                send(ex, 200, reply);
            }
        }
    }

    /**
     * GET of a group document, for a member of the group who names the group's service provider
     * (serviceproviderId) or, in an enterprise, its enterprise (enterpriseId).
     */
    private void group(HttpExchange ex, String rest) throws Exception {
        String[] cred = credentials(ex);
        User member = cred == null ? null : users.get(cred[0]);
        if (member == null || !cred[1].equals(member.attrs.get("password"))) {
            unauthorized(ex);
            return;
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery(), true);
        String provider = q.get("true".equals(member.attrs.get("enterprise")) ? "enterpriseId" : "serviceproviderId");
        String key = decode(rest.replaceFirst("/.*", ""), true) + rest.replaceFirst("^[^/]*", "");
        Element doc = groupDocs.get(key);
        if (doc == null || !"GET".equals(ex.getRequestMethod()) || !key.startsWith(member.attrs.get("groupId") + "/")
                || !value(member.attrs, "serviceProvider", "").equals(provider)) {
            error(ex, 404, 4008, "Resource not found: " + ex.getRequestMethod() + " " + rest);
        } else {
            send(ex, 200, xml(doc));
        }
    }

    /** Answers one XSI request from the user's state; null = no such resource. */
    private String route(User u, String method, String path, String query, byte[] body) throws Exception {
        boolean get = "GET".equals(method), put = "PUT".equals(method);
        boolean post = "POST".equals(method), delete = "DELETE".equals(method);
        if (get && (path.equals("services") || path.equals("services/"))) {
            return servicesXml(u);
        }
        if (get && path.equals("profile/Device")) {
            return devicesXml(u);
        }
        if (get && (path.equals("profile") || path.equals("profile/"))) {
            return "<Profile><details><userId>" + esc(u.attrs.get("id")) + "</userId><groupId>"
                    + esc(u.attrs.get("groupId")) + "</groupId><serviceProvider isEnterprise=\""
                    + value(u.attrs, "enterprise", "false") + "\">" + esc(u.attrs.get("serviceProvider"))
                    + "</serviceProvider></details></Profile>";
        }
        if (get && path.equals("directories/ReportingServers")) {
            return "<ReportingServers/>";
        }
        if (get && path.equals("directories/Enterprise")) {
            return enterprise(query);
        }
        Matcher logs = Pattern.compile("directories/(CallLogs|EnhancedCallLogs)/(.*)").matcher(path);
        if (logs.matches()) {
            return callLogs(u, method, logs.group(2), logs.group(1));
        }
        if (path.equals("VoiceMessagingMessages") || path.startsWith("VoiceMessagingMessages/")) {
            return voiceMessages(u, method, path.substring("VoiceMessagingMessages".length()).replaceFirst("^/", ""));
        }
        if (post && path.equals("calls/new")) {
            Map<String, String> q = query(query, true);
            String id = "call" + (++counter);
            addLog(u, "placed", q.get("address"));
            return "<CallStartInfo><callId>" + id + "</callId><externalTrackingId>" + counter
                    + "</externalTrackingId></CallStartInfo>";
        }
        if (post && path.equals("calls/imrn")) {
            Map<String, String> q = query(query, true);
            addLog(u, "placed", q.get("calledPartyAddress"));
            // The number is the fixed prefix plus a value derived from the counter, not one taken
            // from a pool. Because % binds tighter than +, a counter that becomes 5 gives 100 + 5
            // = 105, so the answer is the prefix followed by "105".
            return "<IMRN><imrn>" + esc(value(settings, "imrnPrefix", "55599") + (100 + ++counter % 900))
                    + "</imrn></IMRN>";
        }
        if (path.startsWith("services/meetmeconference")) {
            return meetMe(u, method, path.substring("services/meetmeconference".length()), body);
        }
        if (path.startsWith(ANYWHERE + "/Location/")) {
            return anywhereLocation(u, method, path.substring(ANYWHERE.length() + "/Location/".length()), body);
        }
        Matcher loc = Pattern.compile("(services/(SimultaneousRingPersonal|SequentialRing))/Location/(.+)").matcher(path);
        if (delete && loc.matches() && u.docs.containsKey(loc.group(1))) {
            return removeEntry(u.docs.get(loc.group(1)), decode(loc.group(3), false)) ? "" : null;
        }
        Element doc = u.docs.get(path);
        if (doc == null) {
            return null;
        }
        if (get) {
            return xml(doc);
        }
        if (put) {
            Element change = parse(body).getDocumentElement();
            Element after = (Element) doc.cloneNode(true);
            merge(after, change);
            // forwarding and remote office are not turned on without a number to send calls to
            for (String number : new String[] { "forwardToPhoneNumber", "remoteOfficeNumber" }) {
                if ("true".equals(text(after, "active")) && "".equals(text(after, number))) {
                    throw new IllegalArgumentException(number + " is required");
                }
            }
            merge(doc, change);
            return "";
        }
        return null;
    }

    // ---- generated answers

    private String servicesXml(User u) {
        StringBuilder sb = new StringBuilder("<Services>");
        for (String name : u.services) {
            boolean tier = false;
            for (String t : LICENCE_TIERS) {
                tier |= name.startsWith(t);
            }
            if (!tier) {
                sb.append("<service><name>").append(esc(name)).append("</name><uri>")
                        .append(esc(XSI_ROOT + u.attrs.get("id") + "/services/" + name.replace(" ", "")))
                        .append("</uri></service>");
            }
        }
        return sb.append("</Services>").toString();
    }

    private String devicesXml(User u) {
        return "<AccessDevices><accessDevice><deviceType>" + esc(value(u.attrs, "deviceType", "Mobile Client"))
                + "</deviceType><deviceName>" + esc(u.attrs.get("id")) + "-mobile</deviceName>"
                + "<deviceTypeUrl>" + esc(settings.get("xsiRoot") + DEVICE_TYPE_PATH) + "</deviceTypeUrl>"
                + "<deviceUserNamePassword><userName>" + esc(u.attrs.get("deviceUser")) + "</userName><password>"
                + esc(u.attrs.get("devicePassword")) + "</password></deviceUserNamePassword></accessDevice></AccessDevices>";
    }

    private static final String[] DIR_FIELDS = { "firstName", "lastName", "displayName", "number", "extension",
            "mobile", "emailAddress", "impId", "userId" };

    /** Directory search: every filter given must match (* = any text, a trailing /i = any case). */
    private String enterprise(String rawQuery) {
        Map<String, String> q = query(rawQuery, false);
        List<Map<String, String>> all = new ArrayList<Map<String, String>>();
        for (User u : users.values()) {
            Map<String, String> c = new HashMap<String, String>(u.attrs);
            c.put("userId", u.attrs.get("id"));
            all.add(c);
        }
        all.addAll(contacts);
        List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
        for (Map<String, String> c : all) {
            boolean ok = true;
            for (String f : new String[] { "firstName", "lastName", "number", "extension", "mobile", "impId" }) {
                if (q.containsKey(f)) {
                    ok &= matches(q.get(f), c.get(f));
                }
            }
            if (ok) {
                hits.add(c);
            }
        }
        int start = Math.max(1, Integer.parseInt(value(q, "start", "1")));
        int end = Math.min(hits.size(), start - 1 + pageSize);
        StringBuilder sb = new StringBuilder("<Enterprise><startIndex>").append(start).append("</startIndex>")
                .append("<numberOfRecords>").append(Math.max(0, end - start + 1)).append("</numberOfRecords>")
                .append("<totalAvailableRecords>").append(hits.size()).append("</totalAvailableRecords><enterpriseDirectory>");
        for (int i = start - 1; i < end; i++) {
            Map<String, String> c = hits.get(i);
            sb.append("<directoryDetails>");
            for (String f : DIR_FIELDS) {
                String v = "displayName".equals(f) ? value(c, f, value(c, "firstName", "") + " " + value(c, "lastName", ""))
                        : c.get(f);
                if (v != null) {
                    sb.append('<').append(f).append('>').append(esc(v)).append("</").append(f).append('>');
                }
            }
            sb.append("</directoryDetails>");
        }
        return sb.append("</enterpriseDirectory></Enterprise>").toString();
    }

    private static boolean matches(String filter, String field) {
        boolean anyCase = filter.endsWith("/i");
        if (anyCase) {
            filter = filter.substring(0, filter.length() - 2);
        }
        StringBuilder re = new StringBuilder();
        String[] parts = filter.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                re.append(".*");
            }
            re.append(Pattern.quote(parts[i]));
        }
        Pattern p = Pattern.compile(re.toString(), anyCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        return field != null && p.matcher(field).matches();
    }

    /**
     * The user's call logs, under their root (CallLogs or EnhancedCallLogs): GET lists them,
     * DELETE "" clears them, DELETE "{type}" removes that type's, DELETE "{type}/{id}" one.
     */
    private String callLogs(User u, String method, String rest, String root) {
        if ("GET".equals(method) && rest.isEmpty()) {
            StringBuilder sb = new StringBuilder("<" + root + ">");
            for (String type : new String[] { "placed", "received", "missed" }) {
                sb.append('<').append(type).append('>');
                for (Map<String, String> log : u.callLogs) {
                    if (type.equals(log.get("type"))) {
                        sb.append("<callLogsEntry><countryCode>").append(esc(value(log, "countryCode", "1")))
                                .append("</countryCode><phoneNumber>").append(esc(log.get("number")))
                                .append("</phoneNumber><name>").append(esc(value(log, "name", "")))
                                .append("</name><time>").append(esc(log.get("time")))
                                .append("</time><callLogId>").append(esc(log.get("id"))).append("</callLogId></callLogsEntry>");
                    }
                }
                sb.append("</").append(type).append('>');
            }
            return sb.append("</" + root + ">").toString();
        }
        if ("DELETE".equals(method) && rest.isEmpty()) {
            u.callLogs.clear();
            return "";
        }
        String[] typeId = rest.split("/", 2);
        if ("DELETE".equals(method) && rest.matches("(placed|received|missed)(/.+)?")) {
            boolean found = typeId.length == 1;
            for (Iterator<Map<String, String>> it = u.callLogs.iterator(); it.hasNext();) {
                Map<String, String> log = it.next();
                if (typeId[0].equals(log.get("type")) && (typeId.length == 1 || typeId[1].equals(log.get("id")))) {
                    it.remove();
                    found = true;
                }
            }
            return found ? "" : null;
        }
        return null;
    }

    /**
     * GET "" lists the messages, GET "{id}" gives one with its content, DELETE "{id}" removes it,
     * PUT "{id}/MarkAsRead" or "MarkAllAsRead" (and Unread) marks one or all.
     */
    private String voiceMessages(User u, String method, String rest) {
        if ("GET".equals(method) && rest.isEmpty()) {
            StringBuilder sb = new StringBuilder("<VoiceMessagingMessages><messageInfoList>");
            for (Map<String, String> m : u.voiceMessages) {
                sb.append("<messageInfo><callingPartyInfo><name>").append(esc(m.get("name"))).append("</name><address>")
                        .append(esc(m.get("address"))).append("</address></callingPartyInfo><time>")
                        .append(esc(m.get("time"))).append("</time><messageId>").append(esc(m.get("id")))
                        .append("</messageId><read>").append(m.get("read")).append("</read></messageInfo>");
            }
            return sb.append("</messageInfoList></VoiceMessagingMessages>").toString();
        }
        Matcher all = Pattern.compile("MarkAllAs(Read|Unread)").matcher(rest);
        if ("PUT".equals(method) && all.matches()) {
            for (Map<String, String> m : u.voiceMessages) {
                m.put("read", Boolean.toString("Read".equals(all.group(1))));
            }
            return "";
        }
        String[] p = rest.split("/");
        for (Iterator<Map<String, String>> it = u.voiceMessages.iterator(); it.hasNext();) {
            Map<String, String> m = it.next();
            if (!p[0].equals(m.get("id"))) {
                continue;
            }
            if ("GET".equals(method) && p.length == 1) {
                // The media type is always WAV, and the content is the seed attribute's text
                // returned as it stands.
                return "<VoiceMessage><messageMediaContent><mediaType>WAV</mediaType><content>"
                        + esc(m.get("content")) + "</content></messageMediaContent></VoiceMessage>";
            }
            if ("DELETE".equals(method) && p.length == 1) {
                it.remove();
                return "";
            }
            if ("PUT".equals(method) && p.length == 2 && p[1].matches("MarkAs(Read|Unread)")) {
                m.put("read", Boolean.toString(p[1].equals("MarkAsRead")));
                return "";
            }
        }
        return null;
    }

    private void addLog(User u, String type, String number) {
        Map<String, String> log = new HashMap<String, String>();
        log.put("type", type);
        log.put("id", "log" + (++counter));
        log.put("number", number);
        log.put("time", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new java.util.Date()));
        u.callLogs.add(log);
    }

    /**
     * "" lists the bridges, "/{bridge}" its conferences, "/{bridge}/conference" (POST) creates
     * one, "/{bridge}/conference/{id}" gives (GET) or changes (PUT) its details.
     */
    private String meetMe(User u, String method, String rest, byte[] body) throws Exception {
        String base = XSI_ROOT + u.attrs.get("id") + "/services/meetmeconference/";
        String[] p = rest.isEmpty() ? new String[0] : rest.substring(1).split("/");
        if (p.length == 0 && "GET".equals(method)) {
            StringBuilder sb = new StringBuilder("<MeetMeConferencing><conferenceBridges>");
            for (Map<String, String> b : u.bridges) {
                sb.append("<conferenceBridge><bridgeId>").append(esc(b.get("id"))).append("</bridgeId><name>")
                        .append(esc(b.get("name"))).append("</name><phoneNumber>").append(esc(b.get("number")))
                        .append("</phoneNumber><extension>").append(esc(b.get("extension")))
                        .append("</extension><active>").append(b.get("active")).append("</active><uri>")
                        .append(esc(base + b.get("id"))).append("</uri></conferenceBridge>");
            }
            return sb.append("</conferenceBridges></MeetMeConferencing>").toString();
        }
        Map<String, String> bridge = null;
        for (Map<String, String> b : u.bridges) {
            if (p.length > 0 && p[0].equals(b.get("id"))) {
                bridge = b;
            }
        }
        if (bridge == null) {
            return null;
        }
        if (p.length == 1 && "GET".equals(method)) {
            StringBuilder sb = new StringBuilder("<MeetMeConferenceConferences><conferences>");
            for (Map<String, String> c : u.conferences) {
                if (p[0].equals(c.get("bridge"))) {
                    sb.append("<conference><conferenceId>").append(esc(c.get("id"))).append("</conferenceId><title>")
                            .append(esc(c.get("title"))).append("</title><active>").append(c.get("active"))
                            .append("</active><uri>").append(esc(base + p[0] + "/conference/" + c.get("id")))
                            .append("</uri></conference>");
                }
            }
            return sb.append("</conferences></MeetMeConferenceConferences>").toString();
        }
        if (p.length == 2 && "conference".equals(p[1]) && "POST".equals(method)) {
            Element req = parse(body).getDocumentElement();
            Map<String, String> c = new HashMap<String, String>();
            c.put("bridge", p[0]);
            c.put("id", Integer.toString(1000 + ++counter));
            c.put("title", text(req, "title"));
            c.put("start", text(req, "startTime"));
            // The PINs are computed from the counter, not chosen at random, so the same run gives
            // the same values. For a counter of 1 the moderator PIN is 100000 + 7919 = 107919 and
            // the security PIN is 200000 + 104729 = 304729.
            c.put("moderatorPin", Integer.toString(100000 + counter * 7919 % 900000));
            c.put("securityPin", Integer.toString(200000 + counter * 104729 % 700000));
            c.put("active", "true");
            u.conferences.add(c);
            return "<MeetMeConferenceConference><conferenceId>" + c.get("id") + "</conferenceId><moderatorPin>"
                    + c.get("moderatorPin") + "</moderatorPin><securityPin>" + c.get("securityPin") + "</securityPin><uri>"
                    + esc(base + p[0] + "/conference/" + c.get("id")) + "</uri></MeetMeConferenceConference>";
        }
        if (p.length == 3 && "conference".equals(p[1])) {
            for (Map<String, String> c : u.conferences) {
                if (p[0].equals(c.get("bridge")) && p[2].equals(c.get("id"))) {
                    if ("GET".equals(method)) {
                        return "<MeetMeConferenceConference><conferenceId>" + esc(c.get("id")) + "</conferenceId><title>"
                                + esc(c.get("title")) + "</title><moderatorPin>" + esc(c.get("moderatorPin"))
                                + "</moderatorPin><securityPin>" + esc(value(c, "securityPin", "")) + "</securityPin>"
                                + "<startTime>" + esc(value(c, "start", "")) + "</startTime><active>"
                                + c.get("active") + "</active></MeetMeConferenceConference>";
                    }
                    if ("PUT".equals(method)) {
                        // Only the start time is read from the body. Other fields the app sends in
                        // a PUT, such as the title, are ignored, and a body without startTime
                        // changes nothing yet still gets an empty 200 answer.
                        String start = text(parse(body).getDocumentElement(), "startTime");
                        if (start != null) {
                            c.put("start", start);
                            c.put("active", "true");
                        }
                        return "";
                    }
                }
            }
        }
        return null;
    }

    /** POST "" adds a location; GET, PUT, DELETE "{number}" read, change or remove it. */
    private String anywhereLocation(User u, String method, String number, byte[] body) throws Exception {
        Element anywhere = u.docs.get(ANYWHERE);
        if (anywhere == null) {
            return null;
        }
        Element list = child(anywhere, LOCATIONS);
        if (list == null) {
            list = (Element) anywhere.appendChild(anywhere.getOwnerDocument().createElement(LOCATIONS));
        }
        number = decode(number, false);
        if ("POST".equals(method) && number.isEmpty()) {
            Element loc = anywhere.getOwnerDocument().createElement(LOCATION);
            merge(loc, parse(body).getDocumentElement());
            for (Element e : children(list)) {
                if (text(loc, PHONE_NUMBER).equals(text(e, PHONE_NUMBER))) {
                    throw new IllegalArgumentException("duplicate location " + text(loc, PHONE_NUMBER));
                }
            }
            list.appendChild(loc);
            return "";
        }
        Element loc = null;
        for (Element e : children(list)) {
            if (number.equals(text(e, PHONE_NUMBER))) {
                loc = e;
            }
        }
        if (loc == null) {
            return null;
        }
        if ("GET".equals(method)) {
            Document d = parse("<" + LOCATION_ROOT + "/>");
            merge(d.getDocumentElement(), loc);
            return xml(d.getDocumentElement());
        }
        if ("PUT".equals(method)) {
            merge(loc, parse(body).getDocumentElement());
            return "";
        }
        if ("DELETE".equals(method)) {
            list.removeChild(loc);
            return "";
        }
        return null;
    }

    /** Removes the entry of a list service whose address is the given number. */
    private static boolean removeEntry(Element doc, String number) {
        for (Element list : children(doc)) {
            for (Element entry : children(list)) {
                if (number.equals(text(entry, "address"))) {
                    list.removeChild(entry);
                    return true;
                }
            }
        }
        return false;
    }

    // ---- HTTP and XML helpers

    private static String[] credentials(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        int i = s.indexOf(':');
        return i < 0 ? null : new String[] { s.substring(0, i), s.substring(i + 1) };
    }

    private static void unauthorized(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"xsi\"");
        send(ex, 401, "");
    }

    private static void error(HttpExchange ex, int status, int code, String summary) throws IOException {
        send(ex, status, "<ErrorInfo><summary>" + esc(summary) + "</summary><summaryEnglish>" + esc(summary)
                + "</summaryEnglish><errorCode>" + code + "</errorCode></ErrorInfo>");
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        // Empty answers go out with no body. Any other answer gets an XML declaration unless it
        // already has one, and every answer, including a 401, carries the XML content type.
        byte[] out = (text.isEmpty() || text.startsWith("<?xml") ? text
                : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
    }

    /** Query parameters; "+" is a space only where asked (names are form-encoded, numbers are raw). */
    private static Map<String, String> query(String raw, boolean plusIsSpace) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    String key = pair.substring(0, i);
                    boolean name = plusIsSpace || key.endsWith("Name");
                    q.put(key, decode(pair.substring(i + 1), name));
                }
            }
        }
        return q;
    }

    private static String decode(String s, boolean plusIsSpace) {
        return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static Document parse(String xml) throws Exception {
        return parse(xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(Element e) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(e), new StreamResult(w));
        return w.toString();
    }

    /** Puts each child of the update in place of the stored child of the same name (or adds it). */
    private static void merge(Element stored, Element update) {
        for (Element c : children(update)) {
            Node copy = stored.getOwnerDocument().importNode(c, true);
            Element old = child(stored, local(c));
            if (old != null) {
                stored.replaceChild(copy, old);
            } else {
                stored.appendChild(copy);
            }
        }
    }

    private static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<Element>();
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element) {
                list.add((Element) nl.item(i));
            }
        }
        return list;
    }

    private static Element child(Element e, String name) {
        for (Element c : children(e)) {
            if (local(c).equals(name)) {
                return c;
            }
        }
        return null;
    }

    private static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    private static Map<String, String> attributes(Element e) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++) {
            m.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
        }
        return m;
    }

    private static String value(Map<String, String> m, String key, String def) {
        String v = m.get(key);
        return v == null ? def : v;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
