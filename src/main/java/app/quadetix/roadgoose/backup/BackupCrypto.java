/*
 * Seals and opens backup data with AES-GCM under a 256-bit key stretched from a passcode by
 * PBKDF2. newKey draws a fresh salt and picks the hash, and encrypt then writes a self-describing
 * header followed by ciphertext and tag. decrypt reads the KDF, iteration count, salt and nonce
 * back out of that header, so it needs only the passcode, and it hands the rebuilt Key back for
 * later encrypt calls.
 */
package app.quadetix.roadgoose.backup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM, with a key derived from a passcode by PBKDF2 over SHA-256 where the
 * device has it and over SHA-1 where it does not.
 *
 * The header is bound as AAD, and the salt and nonce are generated here. The
 * passcode is cleared as soon as the key is derived from it.
 */
public abstract class BackupCrypto
{
  public static final byte[] MAGIC = "RGBK".getBytes(StandardCharsets.US_ASCII);
  public static final int FORMAT = 1;

  public static final int KDF_SHA256 = 1;
  public static final int KDF_SHA1 = 2;

  private static final int ITERATIONS = 210_000;

  private static final int SALT_LEN = 16;
  private static final int NONCE_LEN = 12;
  private static final int KEY_BITS = 256;
  private static final int TAG_BITS = 128;

  /**
   * The 2 counts the format and KDF bytes and the 4 the iteration count, so with the 4-byte magic
   * this is 4+2+4+16+12 = 38, exactly what header() writes.
   */
  private static final int HEADER_LEN = MAGIC.length + 2 + 4 + SALT_LEN + NONCE_LEN;

  public static final class WrongPasscodeException extends GeneralSecurityException
  {
    public WrongPasscodeException()
    {
      super("wrong passcode or damaged backup");
    }
  }

  /** A derived key together with the parameters it was derived with. */
  public static final class Key
  {
    public final byte[] key;
    public final byte[] salt;
    public final int kdf;
    public final int iterations;

    public Key(byte[] key, byte[] salt, int kdf, int iterations)
    {
      this.key = key;
      this.salt = salt;
      this.kdf = kdf;
      this.iterations = iterations;
    }
  }

  /**
   * Each call draws a new random salt, so the same passcode gives a different key every time.
   */
  public static Key newKey(char[] passcode) throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    byte[] salt = new byte[SALT_LEN];
    new SecureRandom().nextBytes(salt);
    int kdf = hasSha256() ? KDF_SHA256 : KDF_SHA1;
    int iterations = ITERATIONS;
    return new Key(derive(passcode, salt, kdf, iterations), salt, kdf, iterations);
  }

  public static byte[] encrypt(Key key, byte[] plain)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    // A fresh random nonce per call keeps nonces from repeating under one key across many backups.
    byte[] nonce = new byte[NONCE_LEN];
    new SecureRandom().nextBytes(nonce);
    byte[] header = header(key, nonce);

    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.key, "AES"),
                new GCMParameterSpec(TAG_BITS, nonce));
    // Binding the header as AAD means a changed KDF, iteration count, salt or nonce makes the tag
    // check fail rather than decrypting with other parameters.
    cipher.updateAAD(header);
    byte[] body = cipher.doFinal(plain);

    // Output is header then ciphertext with the 16-byte GCM tag appended by doFinal, so an empty
    // plain still yields 38 + 16 bytes.
    byte[] out = Arrays.copyOf(header, header.length + body.length);
    System.arraycopy(body, 0, out, header.length, body.length);
    return out;
  }

  /** On success, the key that opened the backup is put into keyOut[0]. */
  public static byte[] decrypt(char[] passcode, byte[] data, Key[] keyOut)
      throws WrongPasscodeException, IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
  {
    // Input shorter than the header ends in an EOFException from readFully, which reaches the
    // caller as an IOException.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    byte[] magic = new byte[MAGIC.length];
    in.readFully(magic);
    if (!Arrays.equals(magic, MAGIC) || in.readUnsignedByte() != FORMAT)
      throw new IOException("not a Roadgoose backup");

    int kdf = in.readUnsignedByte();
    int iterations = in.readInt();
    // The bounds limit how much work a header can demand of the KDF before the passcode is even
    // checked; 210,000 from newKey falls inside them.
    if ((kdf != KDF_SHA1 && kdf != KDF_SHA256) || iterations < 10000 || iterations > 1_000_000)
      throw new IOException("unsupported backup");

    byte[] salt = new byte[SALT_LEN];
    in.readFully(salt);
    byte[] nonce = new byte[NONCE_LEN];
    in.readFully(nonce);

    Key key = new Key(derive(passcode, salt, kdf, iterations), salt, kdf, iterations);

    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.key, "AES"),
                new GCMParameterSpec(TAG_BITS, nonce));
    // The AAD is taken from the raw input bytes, so it matches the header encrypt bound only if
    // those bytes are unchanged.
    cipher.updateAAD(data, 0, HEADER_LEN);
    try
    {
      byte[] plain = cipher.doFinal(data, HEADER_LEN, data.length - HEADER_LEN);
      // keyOut is filled only after the tag checks, so on any failure it keeps whatever the caller
      // put there.
      keyOut[0] = key;
      return plain;
    }
    catch (AEADBadTagException e)
    {
      // GCM cannot tell a wrong passcode from altered data, so both surface as this one exception.
      throw new WrongPasscodeException();
    }
  }

  public static byte[] header(Key key, byte[] nonce)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.write(MAGIC);
      out.writeByte(FORMAT);
      out.writeByte(key.kdf);
      out.writeInt(key.iterations);
      out.write(key.salt);
      out.write(nonce);
      return bytes.toByteArray();
    }
    catch (IOException e)
    {
      // Writing to a ByteArrayOutputStream does not fail, so this is reached only if that stops
      // holding.
      throw new IllegalStateException(e);
    }
  }

  public static byte[] derive(char[] passcode, byte[] salt, int kdf, int iterations)
      throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    // Any KDF value other than KDF_SHA256 selects SHA-1; decrypt has already rejected unknown
    // values.
    String algorithm = kdf == KDF_SHA256 ? "PBKDF2WithHmacSHA256" : "PBKDF2WithHmacSHA1";
    PBEKeySpec spec = new PBEKeySpec(passcode, salt, iterations, KEY_BITS);
    try
    {
      return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
    }
    finally
    {
      // In finally so the spec's copy of the passcode is cleared even when the algorithm is
      // missing or derivation throws.
      spec.clearPassword();
    }
  }

  /**
   * Probes the installed providers by asking for the factory; any security exception counts as
   * unavailable.
   */
  public static boolean hasSha256()
  {
    try
    {
      SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
      return true;
    }
    catch (GeneralSecurityException e)
    {
      return false;
    }
  }
}
