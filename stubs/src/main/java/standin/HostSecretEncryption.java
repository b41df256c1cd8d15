// Stand-in for the host's SecretEncryptionService: AES-GCM with a key kept in the host's data folder.
package standin;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted values are the prefix followed by Base64 of the 12-byte nonce and the cipher text.
 */
public class HostSecretEncryption implements SecretEncryptionService {
    private static final String PREFIX = "AESGCM:";
    private static final int NONCE_LENGTH = 12;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    public HostSecretEncryption(File dataFolder) {
        File keyFile = new File(dataFolder, "secret.key");
        try {
            if (!keyFile.exists()) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                Files.write(keyFile.toPath(), generator.generateKey().getEncoded());
            }
            key = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String encrypt(String value) {
        byte[] nonce = new byte[NONCE_LENGTH];
        random.nextBytes(nonce);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, nonce, value.getBytes(StandardCharsets.UTF_8));
        return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + cipherText.length)
                .put(nonce).put(cipherText).array());
    }

    @Override
    public String decrypt(String value) {
        byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length()));
        byte[] nonce = new byte[NONCE_LENGTH];
        System.arraycopy(data, 0, nonce, 0, NONCE_LENGTH);
        byte[] cipherText = new byte[data.length - NONCE_LENGTH];
        System.arraycopy(data, NONCE_LENGTH, cipherText, 0, cipherText.length);
        return new String(cipher(Cipher.DECRYPT_MODE, nonce, cipherText), StandardCharsets.UTF_8);
    }

    @Override
    public boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    private byte[] cipher(int mode, byte[] nonce, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(128, nonce));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
