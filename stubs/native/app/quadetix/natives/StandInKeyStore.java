/*
 * Stand-in for the device's Android Keystore (Robolectric has none): a JCA provider named
 * "AndroidKeyStore" with a KeyStore of secret keys and an AES KeyGenerator that takes a
 * KeyGenParameterSpec and keeps the key under its alias. Keys never leave it, as on a phone;
 * install() starts an empty one, as a fresh install of the app finds.
 */
package app.quadetix.natives;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class StandInKeyStore extends Provider
{
  private static final String NAME = "AndroidKeyStore";

  final Map<String, SecretKey> mKeys = new ConcurrentHashMap<>();

  private StandInKeyStore()
  {
    super(NAME, "1.0", "Stand-in for the Android Keystore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Puts an empty keystore in place of any earlier one. */
  public static void install()
  {
    Security.removeProvider(NAME);
    Security.addProvider(new StandInKeyStore());
  }

  static Map<String, SecretKey> secretKeys()
  {
    return ((StandInKeyStore) Security.getProvider(NAME)).mKeys;
  }

  public static final class Store extends KeyStoreSpi
  {
    @Override
    public Key engineGetKey(String alias, char[] password)
    {
      return secretKeys().get(alias);
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
    {
      final SecretKey key = secretKeys().get(alias);
      return key == null ? null : new KeyStore.SecretKeyEntry(key);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) { return null; }

    @Override
    public Certificate engineGetCertificate(String alias) { return null; }

    /**
     * This stub always gives null here, unlike the Android Keystore, which gives the creation date
     * of an entry that exists.
     */
    @Override
    public Date engineGetCreationDate(String alias) { return null; }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
    {
      secretKeys().put(alias, (SecretKey) key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias)
    {
      secretKeys().remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases()
    {
      return Collections.enumeration(secretKeys().keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias)
    {
      return secretKeys().containsKey(alias);
    }

    @Override
    public int engineSize()
    {
      return secretKeys().size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias)
    {
      return secretKeys().containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override
    public String engineGetCertificateAlias(Certificate cert) { return null; }

    @Override
    public void engineStore(OutputStream stream, char[] password) {}

    @Override
    public void engineLoad(InputStream stream, char[] password) {}
  }

  public static final class Generator extends KeyGeneratorSpi
  {
    private String mAlias;
    private int mBits = 256;

    @Override
    protected void engineInit(SecureRandom random)
    {
      throw new IllegalStateException("a KeyGenParameterSpec names the key");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
    {
      // Read by name: the spec's class belongs to the Android classes of the running test.
      try
      {
        mAlias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
        final int bits = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
        if (bits > 0)
          mBits = bits;
      }
      catch (ReflectiveOperationException e)
      {
        throw new IllegalArgumentException("not a KeyGenParameterSpec", e);
      }
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random)
    {
      throw new IllegalStateException("a KeyGenParameterSpec names the key");
    }

    @Override
    protected SecretKey engineGenerateKey()
    {
      final byte[] bytes = new byte[mBits / 8];
      new SecureRandom().nextBytes(bytes);
      // Unlike the real Android Keystore, whose generated keys keep their material inside and give
      // null from getEncoded, this stub keeps the raw bytes in a SecretKeySpec that hands them
      // out.
      final SecretKey key = new SecretKeySpec(bytes, "AES");
      secretKeys().put(mAlias, key);
      return key;
    }
  }
}
