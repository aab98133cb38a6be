package com.calralia.mlist.support;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies the store's purchase signatures with the publisher's public key.
 */
public class Security {
    /**
     * The publisher's base64 X.509 RSA public key. It is not part of this code, so no key can be
     * built and no purchase verifies.
     */
    private static final String PUBLIC_KEY = "";

    /**
     * @return true only when signature is the base64 SHA1withRSA signature of data under the
     * publisher's key
     */
    public static boolean verifyPurchase(String data, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
