/*
 * Static helpers for the license protocol. They cover unpadded URL-safe Base64, SHA-256 digests in
 * that encoding, key normalization, the text a device proof is built from, and lease verification.
 * verify first checks an RSA signature over the first part of a two-part lease. It then checks the
 * JSON claims in that part against this app, device and request nonce. It returns the claims only
 * when every check passes and throws otherwise.
 */
package com.rallatix.license;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

public final class LicenseProof {
    public static byte[] decode(String value) {
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String sha(byte[] value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return encode(digest.digest(value));
    }

    public static String normalize(String value) {
        // Example: "ab12-cd 34" becomes "AB12CD34". Locale.ROOT keeps the case mapping the same
        // whatever the device language is.
        return value.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
    }

    public static String proof(String key, String deviceHash, String nonce) {
        // Joins the fields with newlines after a fixed first line, so the same three values always
        // give the same text.
        return "GASP-LICENSE-1\n" + key + "\n" + deviceHash + "\n" + nonce;
    }

    public static JSONObject verify(String lease, String publicKeyBase64, String appId,
            String deviceHash, String nonce) throws Exception {
        // A size cap of 8192 characters applies before any parsing or cryptography.
        if (lease == null || lease.length() > 8192) {
            throw new SecurityException("Invalid lease");
        }
        // Limit -1 keeps trailing empty parts. So "a." yields two parts, while "a.b.c" yields
        // three and is rejected.
        String[] parts = lease.split("\\.", -1);
        if (parts.length != 2) {
            throw new SecurityException("Invalid lease");
        }
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(decode(publicKeyBase64)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        // The signature covers the encoded payload text, not the decoded JSON.
        signature.update(parts[0].getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(decode(parts[1]))) {
            throw new SecurityException("Invalid signature");
        }

        // Claims are parsed only after the signature verifies. A missing field makes getLong or
        // getString throw.
        JSONObject claims = new JSONObject(new String(decode(parts[0]), StandardCharsets.UTF_8));
        long iat = claims.getLong("iat");
        long exp = claims.getLong("exp");
        long licenseExp = claims.getLong("licenseExp");
        // Version must be 1, and audience, device and nonce must match exactly. exp must exceed
        // iat by at most 300, licenseExp must not come before exp, and sub must be 24 characters.
        // For example, iat 1000 with exp 1300 passes, while exp 1301 fails.
        if (claims.getInt("v") != 1 || !appId.equals(claims.getString("aud"))
                || !deviceHash.equals(claims.getString("device"))
                || !nonce.equals(claims.getString("nonce"))
                || iat <= 0 || exp <= iat || exp - iat > 300 || licenseExp < exp
                || claims.getString("sub").length() != 24) {
            throw new SecurityException("Invalid claims");
        }
        // offlineExp defaults to exp and must lie between exp and licenseExp, within 7200 of iat.
        // With iat 1000, exp 1300 and licenseExp 9000, an offlineExp of 8200 passes and 8201
        // fails.
        long offlineExp = claims.optLong("offlineExp", exp);
        if (offlineExp < exp || offlineExp > licenseExp || offlineExp - iat > 7200) {
            throw new SecurityException("Invalid offline grant");
        }
        return claims;
    }
}
