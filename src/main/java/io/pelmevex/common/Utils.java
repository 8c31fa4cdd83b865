/*
 * Signs outgoing HTTP calls and sends them through HttpClient. signAndSend builds a string from a
 * prefix, the path and the query parameters, signs it with the key file in Config.privKey, and
 * sends "prefix;signature" in the chosen header. requestLocalServer builds the prefix from
 * Config's app codes and an optional user, and always targets localhost. Errors in signing and
 * sending are printed, not thrown.
 */
package io.pelmevex.common;

import io.netty.handler.codec.http.QueryStringEncoder;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.util.io.pem.PemReader;

public class Utils {
    /**
     * Reads only the first PEM object in the file and treats its payload as a PKCS#8 RSA key. The
     * "BC" provider name needs BouncyCastle to be registered as a security provider, or
     * getInstance throws.
     */
    private static PrivateKey getPrivateKey(String keyPath) throws Exception {
        byte[] content;
        try (PemReader pemReader = new PemReader(new InputStreamReader(new FileInputStream(keyPath)))) {
            content = pemReader.readPemObject().getContent();
        }
        PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(content);
        KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
        return kf.generatePrivate(privKeySpec);
    }

    /**
     * Returns the Base64 RSA signature of the message's SHA-1 hash. The key file is read again on
     * every call.
     */
    private static String getSignature(String message, String keyFile) {
        byte[] sig = null;

        try {
            PrivateKey pk = getPrivateKey(keyFile);
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The signed bytes use the platform default charset, so non-ASCII text signs
            // differently across platforms.
            md.update(message.getBytes());
            byte[] messageHash = md.digest();

            // The message is hashed up front, so the signature itself applies no digest
            Signature s = Signature.getInstance("NonewithRSAandMGF1");
            s.initSign(pk);
            s.update(messageHash);
            sig = s.sign();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return Base64.encodeBase64String(sig);
    }

    /**
     * The signed string is prefix, "#" and path, then, when params is non-null, "?" and key=value
     * pairs joined by "&" in the map's iteration order. For prefix "p/a", path "/x" and params
     * {a=1, b=2}, that gives "p/a#/x?a=1&b=2". Values are signed raw, but QueryStringEncoder
     * percent-encodes them in the URI.
     */
    public static HttpResponse signAndSend(String prefix, String signatureKey, String method, String host, String path,
                                           Map<String, String> params, String contentType, byte[] data, String scheme) {
        QueryStringEncoder enc = new QueryStringEncoder(path);
        String message = prefix + "#" + path;

        // A non-null but empty map still appends "?", so the signed string ends in "?" while the
        // URI has no query.
        if (params != null) {
            message += "?";
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                enc.addParam(entry.getKey(), entry.getValue());

                message += entry.getKey() + "=" + entry.getValue();
                if(it.hasNext()) {
                    message += "&";
                }
            }
        }

        String signature = getSignature(message, Config.privKey);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put(signatureKey, prefix + ";" + signature);
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }

        String uri = scheme + "://" + host + enc.toString();

        try {
            return HttpClient.request(method, uri, headers, params, data);
        } catch (Exception e) {
            // Send failures become a null response, which callers must check for.
            e.printStackTrace();
            return null;
        }
    }

    public static HttpResponse requestLocalServer(String method, String url, Map<String, String> params,
                                                  String contentType, byte[] data, String scheme, String user) {
        // Gives "providerCode/appCode", or "providerCode/appCode/user" when a user is given. This
        // value is both signed and sent in X-Auth-Internal.
        String prefix = Config.appProviderCode + "/" + Config.appCode;
        if(user != null) {
            prefix += "/" + user;
        }
        return signAndSend(prefix, "X-Auth-Internal", method, "localhost", url, params, contentType, data, scheme);
    }

    public static HttpResponse requestLocalServer(String method, String url,
                                                  Map<String, String> params, String contentType, byte[] data) {
        return requestLocalServer(method, url, params, contentType, data, "http", null);
    }

    /**
     * Uses plain http with no user, body or Content-Type.
     */
    public static HttpResponse requestLocalServer(String method, String url, Map<String, String> params) {
        return requestLocalServer(method, url, params, null, null, "http", null);
    }
}
