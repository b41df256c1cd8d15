package io.raldavio.ksb.services;

/**
 * Format checks on input strings. Each one returns true only when the value matches.
 */
public interface Validator {
    /**
     * Determines if input value is a GUID using regular expression match
     */
    boolean isGuid(String input);

    /**
     * Determines if input value only includes: space, numbers, letters and symbols ('-','_')
     */
    boolean isAlphaNumericWithDashUnderscore(String input);

    /**
     * Determines input value of a correct url/uri format
     */
    boolean isUrl(String input);

    /**
     * Determines if input value is an X.509 certificate in base64 PEM format
     */
    boolean isX509Certificate(String input);

    /**
     * Determines if input value is an RSA private key in PEM format
     */
    boolean isRSAPrivateKey(String input);

    /**
     * Determines if input value is an RSA private key in PEM format
     */
    boolean isRSAPrivateKey(String input, String password);

    /**
     * Determines if input value is a valid Dns label
     */
    boolean isDnsLabel(String value);

    /**
     * Determines if input value is a valid Dns subdomain
     */
    boolean isDnsSubdomain(String value);

    /**
     * Determines if input value is a valid Docker image name
     */
    boolean isDockerImageName(String value);
}
