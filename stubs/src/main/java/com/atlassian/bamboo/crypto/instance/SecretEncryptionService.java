// Stand-in for the host's SecretEncryptionService type, with only the members the plug-in uses.
package com.atlassian.bamboo.crypto.instance;

public interface SecretEncryptionService {
    String encrypt(String value);

    String decrypt(String value);

    boolean isEncrypted(String value);
}
