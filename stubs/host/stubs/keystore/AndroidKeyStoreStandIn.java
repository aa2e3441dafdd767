/*
 * Stand-in for the phone's keystore (tests only). A JCA provider named "AndroidKeyStore" with a
 * KeyStore and an RSA KeyPairGenerator that takes a KeyGenParameterSpec and keeps the generated
 * pair in memory under the spec's alias, so DeviceKey can create, find and use its key.
 * install() also gives the device a fixed Settings.Secure.ANDROID_ID for DeviceClaim.
 */
package stubs.keystore;

import android.content.Context;
import android.provider.Settings;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {
  public static final String ANDROID_ID = "3f2a9c41d07e5b68";
  /** Alias -> key pair, for the whole JVM (the first installed provider serves all loaders). */
  static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.RSA", Generator.class.getName());
  }

  public static synchronized void install(Context context) {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
  }

  /** Carries just the public key. */
  static final class PublicKeyCertificate extends Certificate {
    private final PublicKey key;
    PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
    @Override public PublicKey getPublicKey() { return key; }
    @Override public byte[] getEncoded() { return key.getEncoded(); }
    /**
     * Checks nothing and never throws, unlike the certificate the Android keystore returns, whose
     * verify checks its signature.
     */
    @Override public void verify(PublicKey key) {}
    @Override public void verify(PublicKey key, String provider) {}
    @Override public String toString() { return "PublicKeyCertificate[" + key.getAlgorithm() + "]"; }
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private String alias;
    private int size = 2048;

    @Override public void initialize(int keySize, SecureRandom random) { size = keySize; }

    @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
      // Read by reflection: the spec may come from another Robolectric class loader.
      try {
        alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
        // Only the alias and size are read; the spec's purposes, digests and authentication
        // settings are ignored, so any use of the key is allowed.
        int requested = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
        if (requested > 0) size = requested;
      } catch (ReflectiveOperationException notASpec) {
        throw new IllegalArgumentException("KeyGenParameterSpec required", notASpec);
      }
    }

    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        rsa.initialize(size);
        KeyPair pair = rsa.generateKeyPair();
        if (alias != null) KEYS.put(alias, pair);
        return pair;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = KEYS.get(alias);
      // The private key is a plain software key whose encoded bytes are readable, unlike the
      // Android keystore's, whose getEncoded returns null.
      return pair == null ? null : pair.getPrivate();
    }
    @Override public Certificate engineGetCertificate(String alias) {
      KeyPair pair = KEYS.get(alias);
      return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
    }
    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }
    /**
     * Gives the time of the call rather than the time the key was created.
     */
    @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }
}
