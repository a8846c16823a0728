/*
 * Keeps a string-keyed map of serializable values in memory and writes the whole map to one file
 * on synchronize(); setValue alone changes only memory. The constructor reads the file once, and
 * the file's first byte decides whether encryption starts on. An encrypted file holds that marker
 * byte, a 16-byte random IV and the AES/CBC cipher text. setEncryption rewrites an existing file
 * at once; otherwise the next synchronize() uses the new form.
 */
package com.ea.nimble;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A component's stored values: a map of serializable values kept in one file, in the app's files
 * directory (DOCUMENT) or its cache directory (CACHE). synchronize() writes the file. With
 * encryption on, the file is AES-encrypted under a key derived from the app's package and the
 * component id.
 */
public class Persistence
{
    public enum Storage
    {
        DOCUMENT,
        CACHE
    }

    /**
     * Marker byte written first in every file. The constructor tests only for ENCRYPTED, so any
     * other first byte is read as plain.
     */
    private static final byte PLAIN = 'P';
    private static final byte ENCRYPTED = 'E';

    private final File m_file;
    /**
     * Always 16 bytes, so the cipher runs as AES-128.
     */
    private final byte[] m_key;
    private boolean m_encryption = false;
    private HashMap<String, Serializable> m_content = new HashMap<String, Serializable>();

    @SuppressWarnings("unchecked")
    Persistence(File file, String keySeed)
    {
        m_file = file;
        m_key = deriveKey(keySeed);
        if (file.exists())
        {
            try
            {
                byte[] bytes = Files.readAllBytes(file.toPath());
                // An empty file has no byte 0. The exception lands in the catch below, and the map
                // stays empty with encryption off.
                m_encryption = bytes[0] == ENCRYPTED;
                // Plain files skip the marker byte. Encrypted ones are passed whole, because crypt
                // reads the IV from bytes 1 to 16.
                byte[] data = m_encryption ? crypt(Cipher.DECRYPT_MODE, bytes) : Arrays.copyOfRange(bytes, 1, bytes.length);
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
                m_content = (HashMap<String, Serializable>) in.readObject();
                in.close();
            }
            catch (Exception e)
            {
                Log.Helper.LOGE("Persistence: cannot read %s: %s", file, e);
            }
        }
    }

    public Serializable getValue(String key)
    {
        return m_content.get(key);
    }

    public void setValue(String key, Serializable value)
    {
        m_content.put(key, value);
    }

    /**
     * Turns encryption on or off; a file already written is written again in the new form.
     */
    public void setEncryption(boolean encryption)
    {
        if (encryption != m_encryption)
        {
            m_encryption = encryption;
            if (m_file.exists())
            {
                synchronize();
            }
        }
    }

    public void synchronize()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The whole map is serialized again on every call, so all values set since the last
            // call are written together.
            out.writeObject(m_content);
            out.close();
            // Creates the files or cache directory if it is absent, because FileOutputStream needs
            // the parent directory to exist.
            m_file.getParentFile().mkdirs();
            // Opening the stream truncates the old file, so the new content replaces it entirely.
            FileOutputStream file = new FileOutputStream(m_file);
            if (m_encryption)
            {
                file.write(ENCRYPTED);
                file.write(crypt(Cipher.ENCRYPT_MODE, bytes.toByteArray()));
            }
            else
            {
                file.write(PLAIN);
                file.write(bytes.toByteArray());
            }
            file.close();
        }
        catch (Exception e)
        {
            Log.Helper.LOGE("Persistence: cannot write %s: %s", m_file, e);
        }
    }

    /**
     * Encrypts to a random IV followed by the cipher text, or decrypts what follows the file's
     * first byte.
     */
    private byte[] crypt(int mode, byte[] data) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec key = new SecretKeySpec(m_key, "AES");
        if (mode == Cipher.ENCRYPT_MODE)
        {
            // A fresh IV on each write gives different cipher text for the same map. The IV is
            // stored in front of the cipher text so decryption can find it.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            cipher.init(mode, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            // Example: a 100-byte serialized map pads to 112 bytes of cipher text. The result is
            // then 128 bytes, and the file, with its marker byte, is 129 bytes.
            byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return result;
        }
        // Decryption skips the marker at byte 0, takes the IV from bytes 1 to 16 and reads the
        // cipher text from byte 17 on.
        cipher.init(mode, key, new IvParameterSpec(data, 1, 16));
        return cipher.doFinal(data, 17, data.length - 17);
    }

    private static byte[] deriveKey(String seed)
    {
        try
        {
            // SHA-256 gives 32 bytes, and only the first 16 are kept as the AES key. The same seed
            // therefore always yields the same key.
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
