/*
 * Offers boolean checks for user-entered strings: GUIDs, identifiers, HTTP(S) URLs, PEM
 * certificates, private keys, DNS names and Docker image names. The regex checks reject null or
 * empty input up front. The parsing checks turn a parser exception into false rather than passing
 * it on. The compiled patterns are shared statically, and one key converter instance is reused
 * across calls.
 */
package io.raldavio.ksb.services.impl;

import com.google.common.base.Strings;

import io.raldavio.ksb.services.Validator;
import io.raldavio.ksb.utils.docker.ImageName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.springframework.stereotype.Component;

@Component("validator")
public class ValidatorImpl
    implements Validator
{
    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----";
    /**
     * Matches five hex groups of 8-4-4-4-12 digits in either case, e.g.
     * "123e4567-e89b-12d3-a456-426614174000". Because it is used with matches(), the whole input
     * must fit.
     */
    private static Pattern guidPattern =
        Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /**
     * Allows only letters, digits, dash and underscore. The anchors make find() test the whole
     * string, so "build_01-a" passes and "a b" fails.
     */
    private static Pattern alphaNumWithDashUnderscorePattern = Pattern.compile("^[a-zA-Z0-9-_]*$");
    /**
     * Allows lowercase letters and digits, with dashes only in the middle. For example, "my-app"
     * passes, while "-app", "app-" and "My" fail.
     */
    private static Pattern dnsLabelPattern = Pattern.compile("^[a-z0-9]([-a-z0-9]*[a-z0-9])?$");
    /**
     * Matches one or more such labels joined by single dots. For example, "a.b-c" passes, while
     * "a..b" and "a." fail.
     */
    private static Pattern dnsSubdomainPattern =
        Pattern.compile("^[a-z0-9]([-a-z0-9]*[a-z0-9])?(\\.[a-z0-9]([-a-z0-9]*[a-z0-9])?)*$");
    private final JcaPEMKeyConverter converter = new JcaPEMKeyConverter();

    public boolean isGuid(final String input){
        if(Strings.isNullOrEmpty(input)){
            return false;
        }
        return guidPattern.matcher(input).matches();
    }

    public boolean isAlphaNumericWithDashUnderscore(final String input){
        if(Strings.isNullOrEmpty(input)){
            return false;
        }
        return alphaNumWithDashUnderscorePattern.matcher(input).find();
    }

    public boolean isUrl(final String input)
    {
        if(Strings.isNullOrEmpty(input)){
            return false;
        }

        final String normalizedInput = input.toLowerCase();
        if(!(normalizedInput.startsWith("http://") || normalizedInput.startsWith("https://"))){
            return false;
        }

        try {
            // Both the URL constructor and toURI must succeed, so a string containing a space
            // fails at toURI.
            final URL url = new URL(normalizedInput);
            url.toURI();
        } catch(MalformedURLException | URISyntaxException ex) {
            return false;
        }

        return true;
    }

    public boolean isX509Certificate(final String input)
    {
        if (Strings.isNullOrEmpty(input)){
            return false;
        }

        try {
            // Strips the PEM markers and all newlines, tabs and spaces, leaving a single Base64
            // body to decode.
            String cleaned = input.replace(BEGIN_CERT, "")
                .replace(END_CERT, "")
                .replaceAll("[\\n\\t ]", "");

            // Invalid Base64, or bytes that do not form an X.509 certificate, throw here, and the
            // catch turns that into false.
            byte[] decoded = Base64.getDecoder().decode(cleaned);
            CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(decoded));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isRSAPrivateKey(final String key)
    {
        // Delegates with a null password, which is passed on as a null passphrase.
        return isRSAPrivateKey(key, null);
    }

    public boolean isRSAPrivateKey(final String key, final String password)
    {
        // A null key throws on getBytes and, like every failure in the parsing below, is caught
        // and reported as false.
        try {
            final ByteArrayInputStream inputStream =
                new ByteArrayInputStream(key.getBytes(StandardCharsets.UTF_8));
            final char[] passphraseCharacters = password != null ? password.toCharArray() : null;

            try (PEMParser keyReader = new PEMParser(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8)))
            {
                PrivateKeyInfo keyInfo;
                // Reads only the first PEM object, and its class decides how the private key info
                // is obtained.
                final Object object = keyReader.readObject();

                if (object instanceof PEMEncryptedKeyPair) {
                    final JcePEMDecryptorProviderBuilder decryptorProviderBuilder = new JcePEMDecryptorProviderBuilder();

                    if (Security.getProvider("BC") == null) {
                        Security.addProvider(new BouncyCastleProvider());
                        decryptorProviderBuilder.setProvider(Security.getProvider("BC"));
                    }

                    final PEMDecryptorProvider decProv = decryptorProviderBuilder.build(passphraseCharacters);
                    try {
                        keyInfo = ((PEMEncryptedKeyPair) object).decryptKeyPair(decProv).getPrivateKeyInfo();
                    } catch (PEMException ex) {
                        throw new IllegalArgumentException(ex.getMessage(), ex);
                    }
                } else if (object instanceof PrivateKeyInfo) {
                    keyInfo = (PrivateKeyInfo) object;
                } else if (object instanceof PEMKeyPair) {
                    keyInfo = ((PEMKeyPair) object).getPrivateKeyInfo();
                } else if (object instanceof SubjectPublicKeyInfo) {
                    // A public key, any other PEM object, or no object at all ends in an exception
                    // that the outer catch turns into false.
                    throw new IllegalArgumentException("public key provided");
                } else if (object != null) {
                    throw new IllegalArgumentException("must be in PEM format, was: " + object.getClass());
                } else {
                    throw new IllegalArgumentException("must be in PEM format");
                }

                // The cast throws ClassCastException for a non-RSA key such as an EC key, so only
                // RSA keys reach the true result.
                final RSAPrivateKey privateKey = (RSAPrivateKey) converter.getPrivateKey(keyInfo);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isDnsLabel(String input){
        if(Strings.isNullOrEmpty(input)){
            return false;
        }
        // Applies the DNS label length limit of 63 characters, so a 64-character string fails
        // before the regex runs; dotted names get 253 below.
        if(input.length() > 63){
            return false;
        }
        return dnsLabelPattern.matcher(input).find();
    }

    public boolean isDnsSubdomain(String input){
        if(Strings.isNullOrEmpty(input)){
            return false;
        }
        if(input.length() > 253){
            return false;
        }
        return dnsSubdomainPattern.matcher(input).find();
    }

    public boolean isDockerImageName(String input){
        try {
            // The ImageName constructor does the parsing, and any exception it throws means the
            // name is invalid.
            new ImageName(input);
            return true;
        } catch(Exception ex) {
            return false;
        }
    }
}
