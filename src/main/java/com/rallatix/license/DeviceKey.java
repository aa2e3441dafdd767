/*
 * Keeps one RSA signing key pair in the Android keystore under a fixed alias and creates it on
 * first construction. It exposes the public key, a hash of that key and SHA256withRSA signatures,
 * each encoded through LicenseProof.
 */
package com.rallatix.license;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

public final class DeviceKey {
  private static final String ALIAS = "gasp_license_device_v1";
  private final KeyStore store;

  public DeviceKey() throws Exception {
    store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // Locking on the class stops two threads that construct at the same time from both seeing the
    // alias as missing and each generating a key in turn.
    synchronized (DeviceKey.class) {
      if (!store.containsAlias(ALIAS)) {
        KeyPairGenerator generator =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        generator.initialize(
            new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .build());
        generator.generateKeyPair();
      }
    }
  }

  /**
   * LicenseClient sends this value with every request, and passes fingerprint below to
   * LicenseProof.verify when checking a lease. Both read the same certificate.
   */
  public String publicKey() throws Exception {
    return LicenseProof.encode(
        store.getCertificate(ALIAS).getPublicKey().getEncoded());
  }

  public String fingerprint() throws Exception {
    return LicenseProof.sha(
        store.getCertificate(ALIAS).getPublicKey().getEncoded());
  }

  public String sign(String value) throws Exception {
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign((PrivateKey) store.getKey(ALIAS, null));
    signature.update(value.getBytes(StandardCharsets.UTF_8));
    return LicenseProof.encode(signature.sign());
  }
}
