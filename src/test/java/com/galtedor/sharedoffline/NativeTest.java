/*
 * Three tests cover the NganjukSakti helper: a device check with two strings that must come back
 * unchanged, a sign method checked against a hand-built HMAC-SHA256, and an OAuth 1.0 header whose
 * HMAC-SHA1 signature is worked out again here from its own parameters. The helpers hex,
 * hmacSha256, enc and header build the expected values with the JDK's MessageDigest, Mac and URL
 * coders, so no expected value comes from the code under test.
 */
package com.galtedor.sharedoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.galtedor.sharedoffline.nnativeLibs.NganjukSakti;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class NativeTest extends AppTest {

  /**
   * Lower-case hex with two digits per byte, so a 32-byte SHA-256 digest gives 64 characters.
   */
  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  /** HMAC-SHA256 by its definition, for a key of at most one block. */
  private static byte[] hmacSha256(byte[] key, byte[] text) throws Exception {
    // The key is padded with zero bytes to the 64-byte SHA-256 block, then XORed with 0x36 for the
    // inner pad and 0x5c for the outer pad.
    byte[] inner = new byte[64], outer = new byte[64];
    for (int i = 0; i < 64; i++) {
      byte k = i < key.length ? key[i] : 0;
      inner[i] = (byte) (k ^ 0x36);
      outer[i] = (byte) (k ^ 0x5c);
    }
    // Computes H(outer pad, H(inner pad, text)); digest(text) ends and resets the inner hash, so
    // the same MessageDigest can then take the outer pad.
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    sha.update(inner);
    byte[] h = sha.digest(text);
    sha.update(outer);
    return sha.digest(h);
  }

  private static String enc(String s) throws Exception {
    // URLEncoder does form encoding, so the replacements turn it into the percent-encoding OAuth
    // signs with: space as %20, * as %2A, and ~ left bare.
    return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }

  /** The header's parameters, decoded. */
  private static Map<String, String> header(String oauth) throws Exception {
    // Drops the six-character "OAuth " prefix, splits on comma and space, strips the quotes and
    // URL-decodes each value, storing them in a TreeMap sorted by key.
    assertTrue(oauth.startsWith("OAuth "));
    Map<String, String> params = new TreeMap<>();
    for (String item : oauth.substring(6).split(", ")) {
      // A limit of 2 keeps any = inside a value as part of that value.
      String[] kv = item.split("=", 2);
      params.put(kv[0], java.net.URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
    }
    return params;
  }

  @Test
  public void deviceCheckRefusesAndHiddenStringsPassThrough() {
    NganjukSakti sakti = new NganjukSakti(app);
    // devSakti must return false here, while ads and decrypt must hand their input back unchanged.
    assertFalse(sakti.devSakti());
    assertEquals("ca-app-pub-1/2", sakti.ads("ca-app-pub-1/2"));
    assertEquals("listener@example.org", sakti.decrypt("listener@example.org"));
  }

  @Test
  public void signIsTheHexHmacSha256OfTheTextUnderTheEmptyKey() throws Exception {
    // The expected value is hmacSha256 over the same UTF-8 text with a zero-length key, written as
    // hex.
    String signature = new NganjukSakti(app).sign("1700000000");
    assertEquals(hex(hmacSha256(new byte[0], "1700000000".getBytes(StandardCharsets.UTF_8))), signature);
  }

  @Test
  public void oauthHeaderCarriesAVerifiableHmacSha1Signature() throws Exception {
    NganjukSakti sakti = new NganjukSakti(app);
    String base = "http://127.0.0.1/v1_1/files/abc";
    String query = "addFields=exif,id3&locale=en-US";
    // Runs once with an empty token, which must leave oauth_token out of the header, and once with
    // a token.
    for (String token : new String[] {"", "tok"}) {
      Map<String, String> p = header(sakti.oauth(base, query, "ck", "cs+1", token, "ts", "GET"));
      assertEquals("ck", p.get("oauth_consumer_key"));
      assertEquals("HMAC-SHA1", p.get("oauth_signature_method"));
      assertEquals("1.0", p.get("oauth_version"));
      assertEquals(token.isEmpty() ? null : token, p.get("oauth_token"));
      // The timestamp is in seconds and must lie within a minute of now.
      assertTrue(Math.abs(Long.parseLong(p.get("oauth_timestamp")) - System.currentTimeMillis() / 1000) < 60);

      // Rebuilds the signature base string: the query pairs and every header parameter except the
      // signature, each encoded, sorted as strings and joined by &, then prefixed with the method
      // and the encoded base URL, again joined by &.
      List<String> pairs = new ArrayList<>(List.of("addFields=" + enc("exif,id3"), "locale=en-US"));
      for (Map.Entry<String, String> e : p.entrySet()) {
        if (!e.getKey().equals("oauth_signature")) pairs.add(enc(e.getKey()) + "=" + enc(e.getValue()));
      }
      Collections.sort(pairs);
      String baseString = "GET&" + enc(base) + "&" + enc(String.join("&", pairs));
      Mac mac = Mac.getInstance("HmacSHA1");
      // The signing key is the encoded consumer secret and the encoded token secret joined by &;
      // the + in cs+1 becomes %2B, so skipping the encoding would give a different key.
      mac.init(new SecretKeySpec((enc("cs+1") + "&" + enc("ts")).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      // NO_WRAP keeps the Base64 text on one line, as the decoded header value is.
      String expected = Base64.encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
      assertEquals(expected, p.get("oauth_signature"));
    }
  }
}
