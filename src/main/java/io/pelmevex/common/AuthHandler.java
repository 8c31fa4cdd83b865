/*
 * Authenticates each request by trying four credential schemes in a fixed order, recording the
 * first that succeeds on the request and otherwise marking it anonymous. An X-Auth-Token is
 * checked against the local server. An auth cookie carries an ECDSA signature checked against a
 * per-user key file. X-Auth-Internal and X-Auth-Signature carry NONEwithRSAandMGF1 signatures over
 * the request path and parameters, checked against configured key files. A credential that is
 * present but fails throws UnAuthorisedException, which process turns into a 401 instead of trying
 * the next scheme; key files are read from disk on every check.
 */
package io.pelmevex.common;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.ECPointUtil;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.util.io.pem.PemReader;
import org.json.JSONArray;
import org.json.JSONObject;

public class AuthHandler extends HttpPreProcessor {
    
    private String AUTH_COOKIE_NAME = "auth";
    // An auth cookie's ts is its signing time in epoch ms; it is refused once older than this
    private long AUTH_COOKIE_MAX_AGE = 24 * 60 * 60 * 1000;
    
    @Override
    public Object process(HttpRequest req) {
        System.out.println("AuthHandler executed");
        try {
            // Each handler returns false only when its credential is absent. So a valid
            // X-Auth-Token means the cookie is never examined, and an invalid one ends in 401 even
            // if a later credential would pass.
            if (handleTokenAuth(req))
                return null;
            else if (handleCookieAuth(req))
                return null;
            else if (handleInternalAuth(req))
                return null;
            else if (handleExternalAuth(req))
                return null;
            else if (handleAnonymous(req))
                return null;
        } catch (UnAuthorisedException e) {
            e.printStackTrace();
            return new HttpResponse(req, HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED);            
        }
        // handleAnonymous always returns true, so the chain above always returns first and this
        // line is not reached.
        return null;
    }
    
    /**
     * Builds the identity of an app acting for itself: provider "p1" and app "app1" give
     * "p1_app1@" followed by Config.hostName.
     */
    public static String getAppEmail(String provider_code, String app_code){
        return provider_code + "_" + app_code + "@" + Config.hostName;
    }
    
    private boolean handleTokenAuth(HttpRequest req) throws UnAuthorisedException {
        String token = req.headers().get("X-Auth-Token");
        if (token == null)
            return false;
        // Look up the token details and reject the request if the token has expired
        final String url = "/pelmevex/base/tokenauth/app/**/token/" + URLEncoder.encode(token, CharsetUtil.UTF_8);
        HttpResponse response = Utils.requestLocalServer("GET", url, null); 
        if (response.statusCode() != 200)
            throw new UnAuthorisedException();
        String content = response.content().toString(CharsetUtil.UTF_8);

        JSONObject jsonObj = new JSONObject(content);
        // expiry must be a string of epoch milliseconds, and an expiry equal to the current
        // millisecond counts as expired because after() is strict.
        String expiry = (String) jsonObj.opt("expiry");
        if (expiry == null)
            throw new UnAuthorisedException();
        Date expiry_time = new Date(Long.parseLong(expiry));
        Date current_time = new Date();
        if (!expiry_time.after(current_time))
            throw new UnAuthorisedException();
        req.setTokenAuth(jsonObj.getJSONObject("app").getString("id"));
        return true;
    }
    
    /**
     * Reads a PEM key whose DER body is an ASN.1 sequence with the encoded curve point as its
     * second element, and always decodes that point on prime192v1; the first element is not
     * consulted.
     */
    private static PublicKey getECDSAPublicKey(String keyPath) throws Exception {
        byte[] pem;
        try (PemReader pemReader = new PemReader(new InputStreamReader(new FileInputStream(keyPath)))) {
            pem = pemReader.readPemObject().getContent();
        }
        ASN1InputStream input = new ASN1InputStream(pem);
        ASN1Primitive p = input.readObject();
        ASN1Sequence asn1 = ASN1Sequence.getInstance( p );
        byte[] content = asn1.getObjectAt(1).toASN1Primitive().getEncoded();
        // Drops the BIT STRING tag, length and unused-bits bytes. A prime192v1 uncompressed point
        // is 1 + 2*24 = 49 bytes, so the 52-byte encoding leaves exactly 49.
        content = Arrays.copyOfRange(content, 3, content.length);
        
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("prime192v1");
        KeyFactory kf = KeyFactory.getInstance("ECDSA", "BC");
        ECNamedCurveSpec params = new ECNamedCurveSpec("prime192v1", spec.getCurve(), spec.getG(), spec.getN());
        ECPoint point = ECPointUtil.decodePoint(params.getCurve(), content);
        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(point, params);
        return kf.generatePublic(pubKeySpec);
    }
    
    private static PublicKey getPublicKey(String keyPath) throws Exception {
        return getPublicKey(keyPath, "RSA"); // Default is RSA
    }
    
    /**
     * The PEM body goes to X509EncodedKeySpec, so the file must hold a SubjectPublicKeyInfo
     * structure, and "BC" must be a registered provider or getInstance throws
     * NoSuchProviderException.
     */
    private static PublicKey getPublicKey(String keyPath, String algorithm) throws Exception {
        byte[] content;
        try (PemReader pemReader = new PemReader(new InputStreamReader(new FileInputStream(keyPath)))) {
            content = pemReader.readPemObject().getContent();
        }
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(content);
        KeyFactory kf = KeyFactory.getInstance(algorithm, "BC");
        return kf.generatePublic(publicKeySpec);        
    }

    private boolean handleCookieAuth(HttpRequest req) throws UnAuthorisedException {
        
        String cookiesString = req.headers().get("COOKIE");
        if (cookiesString == null)
            return false;
        
        // The Cookie header is removed as soon as it is seen, whether or not it holds an auth
        // cookie, so the request carries no Cookie header past this point.
        req.headers().remove("COOKIE");
        
        Set<Cookie> cookies = ServerCookieDecoder.LAX.decode(cookiesString);
        Cookie authCookie = null;
        
        for (Cookie c : cookies) {
            if (AUTH_COOKIE_NAME.equals(c.name())) {
                authCookie = c;
                break;
            }
        }
        
        if (authCookie == null)
            return false;
        // The value is email#ts#signature; fields beyond the third are ignored, and with fewer
        // than three the request is refused rather than passed to another scheme.
        String[] cookie_params = authCookie.value().split("#");
        if (cookie_params.length < 3)
            throw new UnAuthorisedException();
        String email_id = cookie_params[0];
        String ts = cookie_params[1];
        String signature = cookie_params[2]; 
        String userkeys_path = Config.userKeysPath + "/" + email_id + ".pub";

        File f = new File(userkeys_path);
        // The email becomes part of a file path, so the resolved file must lie strictly under the
        // key directory; an email of "../x" resolves outside it and is refused.
        if (!isWithin(new File(Config.userKeysPath + "/"), f))
            throw new UnAuthorisedException();
        // A missing key file is requested from the local central userkey endpoint; anything but
        // 200 refuses the cookie, and the key is then read from the same path.
        if (!f.exists())
        {
            Map<String, String> params = new HashMap<>();
            params.put("email_id", email_id);
            HttpResponse response = Utils.requestLocalServer("POST", "/pelmevex/base/central/userkey", params);
            if(response.statusCode() != 200)
            {
                throw new UnAuthorisedException();
            }
        }
        
        try {
            PublicKey pk = getECDSAPublicKey(userkeys_path);
            
            String message = email_id + "#" + ts;
            byte[] b = Base64.decodeBase64(signature);
            Signature sig = Signature.getInstance("SHA1withECDSA", "BC");
            sig.initVerify(pk);
            sig.update(message.getBytes());
            if (sig.verify(b) && System.currentTimeMillis() - Long.parseLong(ts) <= AUTH_COOKIE_MAX_AGE) {
                req.setCookieAuth(email_id);
                return true;
            } else
                throw new UnAuthorisedException();
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A signature that fails to verify, a cookie older than AUTH_COOKIE_MAX_AGE or a ts that is
        // no number, or a key that cannot be read
        throw new UnAuthorisedException();
    }
    
    /**
     * Compares normalized absolute paths by whole name elements. With base /keys, /keys/a.pub is
     * within, while /keys itself and /keys2/a.pub are not.
     */
    private static boolean isWithin(File base, File f) {
        Path b = base.toPath().toAbsolutePath().normalize();
        Path p = f.toPath().toAbsolutePath().normalize();
        return p.startsWith(b) && !p.equals(b);
    }
    
    private boolean handleInternalAuth(HttpRequest req) throws UnAuthorisedException {
        String internal = req.headers().get("X-Auth-Internal");
        if (internal == null)
            return false;
        
        // The header is provider/app[/email];signature, and the whole header goes to
        // verifySignature, so the email is covered by the signature too.
        String [] s = internal.split(";");
        if (s.length < 2)
            throw new UnAuthorisedException();
        String prefix = s[0];
        String signature = s[1];
        String [] p = prefix.split("/");
        if (p.length < 2)
            throw new UnAuthorisedException();
        
        //get parent dir of pubKey file, look for <provider_code>_<app_code>.pub in that dir
        File f = new File(Config.pubKey);
        File parent = f.getParentFile();
        // The app's key sits beside Config.pubKey: for prefix p1/app1 and Config.pubKey /k/app.pub
        // it is /k/p1_app1.pub.
        File pubkey = new File(parent, p[0] + "_" + p[1] + ".pub");
        boolean ret = verifySignature(pubkey.getAbsolutePath(), internal, req);
        if (!ret)
            throw new UnAuthorisedException();
        // A third segment names the user acted for; otherwise getAppEmail supplies the app's own
        // address. The full prefix, email included, is recorded.
        if (p.length > 2) {
            String email = p[2]; 
            req.setInternalAuth(prefix, email);
        }
        else
        {
            String email = getAppEmail(p[0], p[1]); //form the application email.
            req.setInternalAuth(prefix, email);
        }
        return true;
    }
    
    /**
     * Returns the first element of the users endpoint's JSON array for this email, which must be
     * an Integer id; a non-200 status refuses the request.
     */
    private Integer _getUserDetails(String email) throws UnAuthorisedException {
        final String url = "/pelmevex/base/users";
        Map<String, String> params = new HashMap<>();
        params.put("fields", "id");
        params.put("email", email);
        HttpResponse response = Utils.requestLocalServer("GET", url, params);
        if (response.getStatus().code() != HttpResponseStatus.OK.code()){
            System.out.println("Unable to get user detailed, base app returned " + response.statusCode());
            throw new UnAuthorisedException();
        }
        String content = response.content().toString(CharsetUtil.UTF_8);
        JSONArray jsonArray = new JSONArray(content);
        return (Integer)jsonArray.get(0);
    }
    
    //Only signatures with the prefix CENTRALPORTAL or APPSPORTAL[/email] are accepted
    private boolean handleExternalAuth(HttpRequest req) throws UnAuthorisedException {
        String signature = req.headers().get("X-Auth-Signature");
        if (signature == null)
            return false;
        if (signature.indexOf(";") < 0)
            throw new UnAuthorisedException();
        // The prefix is everything before the first ";". Any prefix other than exactly
        // CENTRALPORTAL or one starting with APPSPORTAL leaves ret false and is refused.
        String prefix = signature.substring(0, signature.indexOf(";"));
        boolean ret = false;
        if(prefix.equals("CENTRALPORTAL")) {
            ret = verifySignature(Config.centralPubKey, signature, req);
        }
        else if(prefix.startsWith("APPSPORTAL")) {
            ret = verifySignature(Config.appsServerPubKey, signature, req);
        }
        if (ret == false)
            throw new UnAuthorisedException();
        
        // For APPSPORTAL/u@x, the recorded prefix is APPSPORTAL and u@x is looked up for its user
        // id; segments after the second are ignored.
        if (prefix.contains("/")) {
            String[] s = prefix.split("/");
            prefix = s[0];
            String email = s[1];
            Integer userId = _getUserDetails(email);
            req.setExternalAuth(prefix, email, userId);
        }
        else {
            req.setExternalAuth(prefix);
        }
        return true;
    }
    
    private boolean handleAnonymous(HttpRequest req) {
        req.setAnonymousAuth();
        return true;
    }
    
    /**
     * True only when the header's signature verifies under the RSA key in keyFile against the
     * prefix, "#", and the path with its parameters. Key-loading and signature errors give false.
     */
    private boolean verifySignature(String keyFile, String header, HttpRequest req) {
        String[] s = header.split(";");
        if (s.length < 2)
            return false;
        String prefix = s[0];
        String signature = s[1];
        
        String params = getParamStr(req.params()); 
        final String url;
        if (params.isEmpty()) {
            url = req.path();  
        }
        else {
            url = req.path() + "?" + params;
        }
        // Prefix CENTRALPORTAL, path /a/b and parameter x=1 give "CENTRALPORTAL#/a/b?x=1"; with no
        // parameters the "?" is left out.
        String message = prefix + "#" + url;

        PublicKey pk;
        try {
            pk = getPublicKey(keyFile);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        try {
            // The SHA-1 digest is computed here and fed to the NONE variant, which does not hash
            // its input, so the signer must sign the raw SHA-1 of the same message.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(message.getBytes());
            byte[] messageHash = md.digest();
            
            byte[] b = Base64.decodeBase64(signature);
            Signature sig = Signature.getInstance("NONEwithRSAandMGF1", "BC");
            sig.initVerify(pk);
            sig.update(messageHash);
            return sig.verify(b);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return false;        
    }
    
    /**
     * Joins key=value pairs with "&", taking only each key's first value, in the map's iteration
     * order, which the signer must reproduce. An empty map gives an empty string.
     */
    private String getParamStr(Map<String, List<String>> params) {
        StringBuilder sb = new StringBuilder();
        String dlim = "";
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            sb.append(dlim);
            sb.append(e.getKey() + "=" + e.getValue().get(0));
            dlim = "&";
        }
        return sb.toString();
    }
    
    /**
     * Signals a present but invalid credential; process maps it to 401.
     */
    class UnAuthorisedException extends Exception{
    }

}
