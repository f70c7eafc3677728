/*
 * Stand-in for the servers the app talks to (the file API, the config server and the custom
 * search service), which can't be had here. It serves the mp3 files of one folder on 127.0.0.1 and
 * does the real work from that folder: listing, searching, file and folder info read from the
 * files and their ID3 tags, redirects, downloads, signature and OAuth 1.0 checks.
 * Settings (see DEFAULTS) may be overridden by "settings.properties" in the served folder; the
 * promote list is "promote.json" there.
 * Run: java standin.StandInServer FOLDER [PORT]
 */
package standin;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

  private static final String[][] DEFAULTS = {
      {"app_key", ""}, {"consumer_key", "standin-consumer"}, {"consumer_secret", "standin-secret"},
      {"xclient", "standin-client"}, {"email", "listener@example.org"}, {"pwd", "listen"},
      {"cse_cx", "standin-cx"}, {"cse_key", "standin-key"}, {"cse_sig", "standin-sig"},
      {"cse_xclient", "standin-cse-client"}, {"keyword", "music,offline"}, {"isGhost", "false"},
      {"ping", "PONG"}};
  private static final long MAX_SKEW_SECONDS = 300;

  private final File folder;
  private final Properties settings = new Properties();
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final Map<String, Boolean> cseTokens = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();
  private final HttpServer server;

  public StandInServer(File folder, int port) throws IOException {
    this.folder = folder;
    for (String[] d : DEFAULTS) settings.setProperty(d[0], d[1]);
    File file = new File(folder, "settings.properties");
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        settings.load(in);
      }
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    StandInServer s = new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
    System.out.println("Stand-in server on " + s.url() + " serving " + args[0]);
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void set(String key, String value) {
    settings.setProperty(key, value);
  }

  public void stop() {
    server.stop(0);
  }

  /** A reply: status, content type and body, or a redirect when location is set. */
  private static class Reply {
    int status = 200;
    String type = "application/json; charset=utf-8", location;
    byte[] body = new byte[0];
    File file;

    static Reply text(int status, String type, String text) {
      Reply r = new Reply();
      r.status = status;
      r.type = type;
      r.body = text.getBytes(StandardCharsets.UTF_8);
      return r;
    }

    static Reply json(Object json) {
      return text(200, "application/json; charset=utf-8", json.toString());
    }

    static Reply error(int status, String message) {
      try {
        return text(status, "application/json; charset=utf-8",
            new JSONObject().put("message", message).put("code", String.valueOf(status)).toString());
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }

    static Reply redirect(String location) {
      Reply r = new Reply();
      r.status = 302;
      r.location = location;
      return r;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      reply = route(exchange);
    } catch (Exception e) {
      e.printStackTrace();
      reply = Reply.error(500, String.valueOf(e));
    }
    if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
    exchange.getResponseHeaders().set("Content-Type", reply.type);
    try (OutputStream out = exchange.getResponseBody()) {
      if (reply.file != null) {
        exchange.sendResponseHeaders(reply.status, reply.file.length());
        Files.copy(reply.file.toPath(), out);
      } else {
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        out.write(reply.body);
      }
    } catch (IOException e) {
      // the client went away in the middle of a download
    }
  }

  private Reply route(HttpExchange exchange) throws Exception {
    URI uri = exchange.getRequestURI();
    String path = uri.getPath();
    Map<String, String> query = parseQuery(uri.getRawQuery());
    List<String> parts = new ArrayList<>(Arrays.asList(path.substring(1).split("/")));
    switch (path) {
      case "/dev/ping.jsp":
        return Reply.text(200, "text/plain", settings.getProperty("ping"));
      case "/4shared/4shared_1.4.php":
        return config(query);
      case "/oauth/token":
        return token(exchange, query);
      case "/web/rest/v1_2/files":
        return listFiles(query);
      case "/promote.php":
        File promote = new File(folder, "promote.json");
        return Reply.text(200, "application/json", promote.isFile()
            ? new String(Files.readAllBytes(promote.toPath()), StandardCharsets.UTF_8) : "[]");
      case "/cse.js":
        return cseScript(query);
      case "/customsearch/v1element":
        return customSearch(query);
      default:
        break;
    }
    if (parts.size() == 3 && parts.get(0).equals("download")) {
      Entry e = find(parts.get(1), false);
      if (e == null) return Reply.error(404, "File not found");
      Reply r = new Reply();
      r.type = mimeType(e.file);
      r.file = e.file;
      return r;
    }
    if (parts.size() == 2 && parts.get(0).equals("cover")) {
      Entry e = find(parts.get(1), false);
      ID3v2 tag = e == null ? null : tag(e.file);
      if (tag == null || tag.getAlbumImage() == null) return Reply.error(404, "No cover");
      Reply r = new Reply();
      r.type = tag.getAlbumImageMimeType();
      r.body = tag.getAlbumImage();
      return r;
    }
    if (parts.size() >= 3 && parts.get(0).startsWith("v1_")) {
      String error = checkOAuth(exchange, query);
      if (error != null) return Reply.error(401, error);
      boolean folders = parts.get(1).equals("folders");
      Entry e = find(parts.get(2), folders);
      if (e == null) return Reply.error(404, folders ? "Folder not found" : "File not found");
      String rest = String.join("/", parts.subList(3, parts.size()));
      if (folders && rest.isEmpty()) {
        return Reply.json(new JSONObject().put("id", e.id).put("name", e.file.getName())
            .put("numFiles", entries(e.file, false).size()));
      }
      if (folders && rest.equals("files")) {
        JSONArray files = new JSONArray();
        List<Entry> list = entries(e.file, false);
        for (Entry f : page(list, intParam(query, "offset", 0), intParam(query, "limit", 20))) files.put(info(f));
        return Reply.json(new JSONObject().put("files", files).put("totalCount", list.size()));
      }
      if (!folders && rest.isEmpty()) return Reply.json(info(e));
      if (!folders && rest.equals("preview")) return Reply.redirect(downloadUrl(e));
      if (!folders && rest.equals("thumbnails/sm")) {
        ID3v2 tag = tag(e.file);
        return tag != null && tag.getAlbumImage() != null ? Reply.redirect(url() + "/cover/" + e.id)
            : Reply.error(404, "No thumbnail");
      }
    }
    return Reply.error(404, "Not found: " + path);
  }

  // ---- config and OAuth ----

  private Reply config(Map<String, String> query) throws Exception {
    String time = query.getOrDefault("time", ""), signature = query.getOrDefault("signature", "");
    boolean fresh;
    try {
      fresh = Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(time)) <= MAX_SKEW_SECONDS;
    } catch (NumberFormatException e) {
      fresh = false;
    }
    if (!fresh || !hex(hmac("HmacSHA256", settings.getProperty("app_key"), time)).equals(signature)) {
      return Reply.text(403, "text/plain", "");
    }
    JSONObject admob = new JSONObject().put("app_id", "").put("banner_id", "")
        .put("interstitial_id", "").put("native_id", "").put("video_id", "");
    JSONObject facebook = new JSONObject().put("banner_id", "").put("interstitial_id", "")
        .put("native_id", "");
    JSONObject cse = new JSONObject().put("cx", settings.getProperty("cse_cx"))
        .put("key", settings.getProperty("cse_key")).put("sig", settings.getProperty("cse_sig"))
        .put("xclient", settings.getProperty("cse_xclient"));
    return Reply.json(new JSONObject().put("admob", admob).put("facebook", facebook)
        .put("ad_active", 0).put("random_start", 1).put("random_finish", 3).put("random_selected", 2)
        .put("oauth_consumer_key", settings.getProperty("consumer_key"))
        .put("oauth_consumer_screet", settings.getProperty("consumer_secret"))
        .put("xclient", settings.getProperty("xclient"))
        .put("email", settings.getProperty("email")).put("pwd", settings.getProperty("pwd"))
        .put("cse", cse).put("keyword", settings.getProperty("keyword"))
        .put("isGhost", Boolean.parseBoolean(settings.getProperty("isGhost"))));
  }

  private Reply token(HttpExchange exchange, Map<String, String> query) throws Exception {
    String error = checkOAuth(exchange, query);
    if (error != null) return Reply.error(401, error);
    if (!settings.getProperty("email").equals(query.get("sauth_login"))
        || !settings.getProperty("pwd").equals(query.get("sauth_password"))) {
      return Reply.error(401, "Wrong login or password");
    }
    String token = randomHex(), secret = randomHex();
    tokens.put(token, secret);
    return Reply.text(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret);
  }

  /** Null when the Authorization header is a valid OAuth 1.0 HMAC-SHA1 signature of the request. */
  private String checkOAuth(HttpExchange exchange, Map<String, String> query) throws Exception {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    if (header == null || !header.startsWith("OAuth ")) return "Missing OAuth header";
    Map<String, String> oauth = new TreeMap<>();
    for (String item : header.substring(6).split(",")) {
      String[] kv = item.trim().split("=", 2);
      if (kv.length == 2) oauth.put(kv[0], decode(kv[1].replaceAll("^\"|\"$", "")));
    }
    String signature = oauth.remove("oauth_signature");
    if (signature == null || !settings.getProperty("consumer_key").equals(oauth.get("oauth_consumer_key"))) {
      return "Unknown consumer";
    }
    String token = oauth.get("oauth_token");
    String tokenSecret = token == null ? "" : tokens.get(token);
    if (tokenSecret == null) return "Unknown token";
    long timestamp = Long.parseLong(oauth.getOrDefault("oauth_timestamp", "0"));
    if (Math.abs(System.currentTimeMillis() / 1000 - timestamp) > MAX_SKEW_SECONDS) return "Expired";

    List<String> params = new ArrayList<>();
    for (Map.Entry<String, String> e : query.entrySet()) params.add(enc(e.getKey()) + "=" + enc(e.getValue()));
    for (Map.Entry<String, String> e : oauth.entrySet()) params.add(enc(e.getKey()) + "=" + enc(e.getValue()));
    params.sort(Comparator.comparing((String p) -> p.substring(0, p.indexOf('=')))
        .thenComparing(p -> p.substring(p.indexOf('=') + 1)));
    String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
    String base = "GET&" + enc("http://" + host + exchange.getRequestURI().getPath()) + "&"
        + enc(String.join("&", params));
    String expected = Base64.getEncoder().encodeToString(
        hmac("HmacSHA1", enc(settings.getProperty("consumer_secret")) + "&" + enc(tokenSecret), base));
    return expected.equals(signature) ? null : "Invalid signature";
  }

  // ---- files ----

  /** A file or sub-folder of the served folder, named by an id made from its relative path. */
  private static class Entry {
    final String id;
    final File file;

    Entry(String id, File file) {
      this.id = id;
      this.file = file;
    }
  }

  private static final Comparator<Entry> NEWEST_FIRST = Comparator.comparingLong((Entry e) -> -e.file.lastModified()).thenComparing(e -> e.file.getName());

  private String id(File file) {
    CRC32 crc = new CRC32();
    crc.update(folder.toPath().relativize(file.toPath()).toString().getBytes(StandardCharsets.UTF_8));
    return Long.toString(crc.getValue(), 36);
  }

  /** The files (mp3 and others, not settings) or the folders below dir, newest first. */
  private List<Entry> entries(File dir, boolean folders) {
    List<Entry> list = new ArrayList<>();
    File[] children = dir.listFiles();
    if (children == null) return list;
    for (File child : children) {
      if (child.isDirectory()) {
        if (folders) list.add(new Entry(id(child), child));
      } else if (!folders && !child.getName().endsWith(".properties") && !child.getName().endsWith(".json")) {
        list.add(new Entry(id(child), child));
      }
    }
    list.sort(NEWEST_FIRST);
    return list;
  }

  /** Every entry of the tree, newest first. */
  private List<Entry> all(boolean folders) {
    List<Entry> list = new ArrayList<>();
    collect(folder, folders, list);
    list.sort(NEWEST_FIRST);
    return list;
  }

  private void collect(File dir, boolean folders, List<Entry> into) {
    into.addAll(entries(dir, folders));
    for (Entry sub : entries(dir, true)) collect(sub.file, folders, into);
  }

  private Entry find(String id, boolean folders) {
    for (Entry e : all(folders)) if (e.id.equals(id)) return e;
    return null;
  }

  private static boolean isMp3(File file) {
    return file.getName().toLowerCase(Locale.ROOT).endsWith(".mp3");
  }

  private static String mimeType(File file) {
    return isMp3(file) ? "audio/mpeg" : "application/octet-stream";
  }

  private static ID3v2 tag(File file) {
    return tag(mp3(file));
  }

  private static ID3v2 tag(Mp3File mp3) {
    return mp3 != null && mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null;
  }

  private static Mp3File mp3(File file) {
    try {
      return isMp3(file) ? new Mp3File(file) : null;
    } catch (Exception e) {
      return null;
    }
  }

  private String downloadUrl(Entry e) throws IOException {
    return url() + "/download/" + e.id + "/" + URLEncoder.encode(e.file.getName(), "UTF-8").replace("+", "%20");
  }

  private static boolean matches(String name, String[] words) {
    String lower = name.toLowerCase(Locale.ROOT);
    for (String w : words) if (!w.isEmpty() && !lower.contains(w.toLowerCase(Locale.ROOT))) return false;
    return true;
  }

  private Reply listFiles(Map<String, String> query) throws Exception {
    String[] words = query.getOrDefault("query", "").trim().split("\\s+");
    List<Entry> list = new ArrayList<>();
    for (Entry e : all(false)) {
      if (isMp3(e.file) && matches(e.file.getName(), words)) list.add(e);
    }
    int offset = intParam(query, "offset", 0), limit = intParam(query, "limit", 20);
    JSONArray items = new JSONArray();
    for (Entry e : page(list, offset, limit)) {
      Mp3File mp3 = mp3(e.file);
      JSONObject item = new JSONObject().put("fileId", e.id).put("fileName", e.file.getName())
          .put("fileSize", e.file.length());
      if (mp3 != null) {
        long seconds = mp3.getLengthInSeconds();
        JSONObject meta = new JSONObject().put("bitRate", mp3.getBitrate())
            .put("duration", String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
        ID3v2 tag = tag(mp3);
        if (tag != null && tag.getYear() != null) meta.put("year", tag.getYear());
        if (tag != null && tag.getAlbumImage() != null) item.put("thumbnailUrl", url() + "/cover/" + e.id);
        item.put("metaInfo", meta);
      }
      items.put(item);
    }
    return Reply.json(new JSONObject().put("items", items).put("totalCount", list.size())
        .put("offset", offset).put("limit", limit));
  }

  private JSONObject info(Entry e) throws Exception {
    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT);
    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
    JSONObject info = new JSONObject().put("id", e.id).put("name", e.file.getName())
        .put("mimeType", mimeType(e.file)).put("size", e.file.length())
        .put("modified", iso.format(new Date(e.file.lastModified())));
    Mp3File mp3 = mp3(e.file);
    if (mp3 != null) {
      ID3v2 tag = tag(mp3);
      JSONObject id3 = new JSONObject();
      if (tag != null) {
        id3.put("title", nonNull(tag.getTitle())).put("artist", nonNull(tag.getArtist()))
            .put("album", nonNull(tag.getAlbum())).put("year", nonNull(tag.getYear()))
            .put("genre", nonNull(tag.getGenreDescription()));
        if (tag.getAlbumImage() != null) info.put("thumbnailUrl", url() + "/cover/" + e.id);
      }
      id3.put("bitrate", String.valueOf(mp3.getBitrate()))
          .put("samplerate", String.valueOf(mp3.getSampleRate()))
          .put("length", String.valueOf(mp3.getLengthInMilliseconds()));
      info.put("id3", id3);
    }
    return info;
  }

  private static String nonNull(String s) {
    return s == null ? "" : s;
  }

  // ---- custom search ----

  private Reply cseScript(Map<String, String> query) {
    if (!settings.getProperty("cse_cx").equals(query.get("cx"))) return Reply.text(403, "text/plain", "");
    String token = randomHex();
    cseTokens.put(token, Boolean.TRUE);
    return Reply.text(200, "application/javascript",
        "/* custom search element */(function(opts){window.cseOptions=opts;})({\"cse_token\": \"" + token + "\"});");
  }

  private Reply customSearch(Map<String, String> query) throws Exception {
    if (!settings.getProperty("cse_key").equals(query.get("key"))
        || !settings.getProperty("cse_cx").equals(query.get("cx"))
        || !cseTokens.containsKey(query.getOrDefault("cse_tok", ""))) {
      return Reply.error(403, "Invalid key, cx or token");
    }
    List<Entry> names = all(false);
    names.addAll(all(true));
    String q = query.getOrDefault("q", "").trim();
    String corrected = correct(q, names);
    String[] words = (corrected != null ? corrected : q).split("\\s+");
    List<Entry> hits = new ArrayList<>();
    for (Entry e : names) if (matches(e.file.getName(), words)) hits.add(e);
    JSONArray results = new JSONArray();
    for (Entry e : page(hits, intParam(query, "start", 0), intParam(query, "num", 20))) {
      String base = e.file.getName().replaceAll("\\.[^.]*$", "");
      String slug = URLEncoder.encode(base.replaceAll("\\s+", "_"), "UTF-8");
      String kind = e.file.isDirectory() ? "folder" : isMp3(e.file) ? "mp3" : "file";
      results.put(new JSONObject().put("titleNoFormatting", e.file.getName())
          .put("unescapedUrl", "https://www.4shared.com/" + kind + "/" + e.id + "/" + slug + ".html"));
    }
    JSONObject reply = new JSONObject().put("results", results);
    if (corrected != null) {
      reply.put("spelling", new JSONObject().put("type", "SPELL_CORRECTED_RESULTS")
          .put("correctedQuery", corrected));
    }
    return Reply.json(reply);
  }

  /** The query with each word that is in no name replaced by the closest name word, or null. */
  private static String correct(String q, List<Entry> names) {
    List<String> known = new ArrayList<>();
    for (Entry e : names) {
      for (String w : e.file.getName().toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) known.add(w);
    }
    StringBuilder out = new StringBuilder();
    boolean changed = false;
    for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) {
      String best = word;
      if (!word.isEmpty() && known.stream().noneMatch(k -> k.contains(word))) {
        int bestDistance = 3;
        for (String k : known) {
          int d = distance(word, k);
          if (d < bestDistance) {
            bestDistance = d;
            best = k;
          }
        }
      }
      changed |= !best.equals(word);
      out.append(out.length() > 0 ? " " : "").append(best);
    }
    return changed ? out.toString() : null;
  }

  private static int distance(String a, String b) {
    int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); j++) prev[j] = j;
    for (int i = 1; i <= a.length(); i++) {
      cur[0] = i;
      for (int j = 1; j <= b.length(); j++) {
        cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
      }
      int[] t = prev;
      prev = cur;
      cur = t;
    }
    return prev[b.length()];
  }

  // ---- helpers ----

  private static Map<String, String> parseQuery(String raw) {
    Map<String, String> map = new TreeMap<>();
    if (raw == null) return map;
    for (String pair : raw.split("&")) {
      if (pair.isEmpty()) continue;
      String[] kv = pair.split("=", 2);
      map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
    }
    return map;
  }

  /** The entries from offset, at most limit of them. */
  private static List<Entry> page(List<Entry> list, int offset, int limit) {
    return list.subList(Math.min(offset, list.size()), Math.min(offset + limit, list.size()));
  }

  private static int intParam(Map<String, String> query, String name, int fallback) {
    try {
      return Integer.parseInt(query.get(name));
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** RFC 3986 percent-encoding. */
  static String enc(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** HMAC of data; an empty key signs like one zero byte, as HMAC pads short keys with zeros. */
  static byte[] hmac(String algorithm, String key, String data) throws Exception {
    byte[] k = key.getBytes(StandardCharsets.UTF_8);
    Mac mac = Mac.getInstance(algorithm);
    mac.init(new SecretKeySpec(k.length == 0 ? new byte[1] : k, algorithm));
    return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
  }

  static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  private String randomHex() {
    byte[] b = new byte[16];
    random.nextBytes(b);
    return hex(b);
  }
}
