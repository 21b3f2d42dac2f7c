/*
 * Encrypts byte arrays into one file and decrypts them back with AES, using a key derived only
 * from the file name, so the same path string always gives the same key. The constructor prepares
 * one encrypting and one decrypting cipher. Each read or write opens a fresh stream on the file,
 * uses it once and closes it, so every call starts at the file's beginning and every write
 * replaces the whole file.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class EncryptFile
{
  private final String ALGORITHM = "AES";
  Cipher mInCipher;
  CipherInputStream mIn;
  File mFile;
  String mFilename;
  SecretKeySpec mKey;
  Cipher mOutCipher;
  CipherOutputStream mOut;

  public EncryptFile(String filename)
  {
    this.mFilename = filename;
    try
    {
      // The key comes from the file name's bytes in the default charset, so a different path
      // string for the same file gives a different key.
      this.mKey = new SecretKeySpec(getRawKey(filename.getBytes()), "AES");
      this.mOutCipher = Cipher.getInstance("AES");
      // Mode 1 is Cipher.ENCRYPT_MODE; the 2 below is DECRYPT_MODE.
      this.mOutCipher.init(1, this.mKey);
      this.mInCipher = Cipher.getInstance("AES");
      this.mInCipher.init(2, this.mKey);
    }
    catch (Exception e)
    {
      // A failure is only printed, so later reads and writes are left without a usable cipher.
      e.printStackTrace();
    }
  }

  // Derives a 128-bit AES key from the digest of the given bytes. A seeded SHA1PRNG does not give
  // the same key twice where its provider ignores the seed, so a file could not be read back.
  private byte[] getRawKey(byte[] seed)
    throws Exception
  {
    // The SHA-256 digest is 32 bytes; copyOf keeps the first 16, a 128-bit AES key.
    return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
  }

  public void Open()
  {
    this.mFile = new File(this.mFilename);
  }

  /**
   * Nothing to release, since each read and write closes its own stream.
   */
  public void close()
  {
  }

  public int read(byte[] buffer)
    throws FileNotFoundException, IOException
  {
    if (this.mFile == null)
      Open();
    this.mIn = new CipherInputStream(new FileInputStream(this.mFile), this.mInCipher);
    // One read is returned as is; it may fill less than the buffer, and the next call starts again
    // from the file's beginning.
    int bytesRead = this.mIn.read(buffer);
    this.mIn.close();
    return bytesRead;
  }

  public int read(byte[] buffer, int offset, int length)
    throws FileNotFoundException, IOException
  {
    if (this.mFile == null)
      Open();
    this.mIn = new CipherInputStream(new FileInputStream(this.mFile), this.mInCipher);
    int bytesRead = this.mIn.read(buffer, offset, length);
    this.mIn.close();
    return bytesRead;
  }

  public void write(byte[] buffer)
    throws FileNotFoundException, IOException
  {
    if (this.mFile == null)
      Open();
    this.mOut = new CipherOutputStream(new FileOutputStream(this.mFile), this.mOutCipher);
    this.mOut.write(buffer);
    this.mOut.flush();
    // Closing finishes the cipher and writes its final block, which the file needs to be
    // decrypted.
    this.mOut.close();
  }

  public void write(byte[] buffer, int offset, int length)
    throws FileNotFoundException, IOException
  {
    if (this.mFile == null)
      Open();
    this.mOut = new CipherOutputStream(new FileOutputStream(this.mFile), this.mOutCipher);
    this.mOut.write(buffer, offset, length);
    this.mOut.flush();
    this.mOut.close();
  }
}
