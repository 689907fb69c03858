/*
 * Verifies a purchase's signed data against its Base64 signature with SHA1withRSA, using the
 * class's Base64 X.509 public key. verifyPurchase is the only entry point. It refuses blank input
 * before any crypto work and turns every later failure into false with an error log rather than an
 * exception, from key decoding to a signature that does not match.
 */
package com.gartanex.Billing;

import android.text.TextUtils;
import android.util.Base64;

import com.gartanex.Utils.JKLogger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's Play Console public key (RSA, SHA1withRSA).
 */
public class Security {
    /**
     * The app's Base64 public key from the Play Console. It is not set in this build, so every
     * purchase is refused.
     */
    private static final String BASE64_PUBLIC_KEY = "";

    public static boolean verifyPurchase(String signedData, String signature) {
        // TextUtils.isEmpty treats null and zero length alike, so a null argument is refused here
        // instead of throwing further down.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(BASE64_PUBLIC_KEY)) {
            JKLogger.LogError("Purchase verification failed: missing data or public key.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes() uses the platform default charset, which on Android is UTF-8, so the
            // bytes verified are the data's UTF-8 form.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            JKLogger.LogError("Purchase verification failed", e);
            return false;
        }
    }
}
