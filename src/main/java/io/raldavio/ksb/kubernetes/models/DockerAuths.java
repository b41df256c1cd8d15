/*
 * Builds registry credentials with a single entry for one server, whose auth value is the Base64
 * form of "username:password", alongside the plain username and password.
 */
package io.raldavio.ksb.kubernetes.models;

import io.raldavio.ksb.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class DockerAuths {
    public static DockerAuths create(String username, String password, String server) {
        String auth = Utils.toBase64(String.format("%s:%s", username, password));
        DockerAuths dockerAuths = new DockerAuths();
        dockerAuths.auths.put(server, new DockerAuth(username, password, auth));
        return dockerAuths;
    }

    /**
     * Keyed by server; create puts exactly one entry here.
     */
    public Map<String, DockerAuth> auths = new HashMap<>();
}
