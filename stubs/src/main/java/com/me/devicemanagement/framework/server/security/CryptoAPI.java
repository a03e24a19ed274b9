// Stand-in for the host: encrypts and decrypts text with AES-GCM (JDK); the key comes from setting crypto.key (Base64) or from a key file generated once under server.home, written from the module's calls.
package com.me.devicemanagement.framework.server.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoAPI {
    private static final int IV_LENGTH = 12;
    private static final CryptoAPI INSTANCE = new CryptoAPI();
    private final SecureRandom random = new SecureRandom();
    private SecretKey key;

    public static CryptoAPI getInstance() {
        return INSTANCE;
    }

    /** Base64 of IV and cipher text; the type is bound into the cipher text, so only the same type decrypts it. */
    public String encrypt(String plainText, int type) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, type);
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (Exception ex) {
            throw new IllegalStateException("Encryption failed", ex);
        }
    }

    public String decrypt(String encryptedText, int type) {
        try {
            byte[] data = Base64.getDecoder().decode(encryptedText);
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(data, 0, iv, 0, IV_LENGTH);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, iv, type);
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new IllegalStateException("Decryption failed", ex);
        }
    }

    private Cipher cipher(int mode, byte[] iv, int type) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(ByteBuffer.allocate(4).putInt(type).array());
        return cipher;
    }

    private synchronized SecretKey key() throws Exception {
        if (key == null) {
            String setting = System.getProperty("crypto.key");
            byte[] raw;
            if (setting != null && !setting.isEmpty()) {
                raw = Base64.getDecoder().decode(setting);
            } else {
                Path keyFile = Paths.get(System.getProperty("server.home", "."), "conf", "crypto.key");
                if (Files.exists(keyFile)) {
                    raw = Base64.getDecoder().decode(Files.readString(keyFile).trim());
                } else {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(256);
                    raw = generator.generateKey().getEncoded();
                    Files.createDirectories(keyFile.getParent());
                    Files.writeString(keyFile, Base64.getEncoder().encodeToString(raw));
                }
            }
            key = new SecretKeySpec(raw, "AES");
        }
        return key;
    }
}
