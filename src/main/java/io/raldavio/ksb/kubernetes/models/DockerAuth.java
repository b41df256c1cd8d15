package io.raldavio.ksb.kubernetes.models;

/**
 * One registry entry of a ".dockerconfigjson": the credentials and their Base64 "auth" form.
 */
public class DockerAuth {
    public String username;
    public String password;
    public String auth;

    public DockerAuth(String username, String password, String auth) {
        this.username = username;
        this.password = password;
        this.auth = auth;
    }
}
