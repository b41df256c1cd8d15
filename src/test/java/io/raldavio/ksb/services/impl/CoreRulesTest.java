/*
 * Unit checks of core rules, each built directly without a host: serializer round trips of cluster
 * auth data, the Docker image name check, version comparison and the cluster scope check. Each
 * test makes its own instances and shares no state with the others.
 */
package io.raldavio.ksb.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.raldavio.ksb.models.domain.auth.ClientCertificateAuthData;
import io.raldavio.ksb.models.domain.auth.TokenAuthData;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.utils.Version;

import java.util.List;

import org.junit.jupiter.api.Test;

class CoreRulesTest {

    @Test
    void serializerKeepsTheAuthSubtypeOfEachStrategy() throws Exception {
        SerializerImpl serializer = new SerializerImpl();
        Cluster cluster = new Cluster();
        cluster.authData = new TokenAuthData("secret-token");

        // A serialize then deserialize round trip must give back a TokenAuthData, not just some
        // auth data, with its token intact.
        Cluster read = serializer.deserialize(serializer.serialize(cluster), Cluster.class);
        assertEquals("secret-token", assertInstanceOf(TokenAuthData.class, read.authData).token);

        cluster.authData = new ClientCertificateAuthData("CERT", "KEY");
        // The same round trip for the certificate strategy keeps both the certificate and the key.
        read = serializer.deserialize(serializer.serialize(cluster), Cluster.class);
        ClientCertificateAuthData authData = assertInstanceOf(ClientCertificateAuthData.class, read.authData);
        assertEquals("CERT", authData.clientCertificate);
        assertEquals("KEY", authData.clientKey);
    }

    @Test
    void dockerImageNamesFollowTheReferenceGrammar() {
        ValidatorImpl validator = new ValidatorImpl();
        assertTrue(validator.isDockerImageName("registry.example.com:5000/team/agent:1.2"));
        assertTrue(validator.isDockerImageName("atlassian/bamboo-agent-base"));
        // Uppercase letters are rejected, while a registry host with a port, nested paths and a
        // tag are accepted; the empty string is rejected too.
        assertFalse(validator.isDockerImageName("Team/Agent"));
        assertFalse(validator.isDockerImageName(""));
    }

    @Test
    void versionsCompareNumericallyPartByPart() {
        // The parts compare as numbers, so 10 beats 9 where a text comparison would not.
        assertTrue(Version.parseVersion("6.10.0").isGreaterThanOrEqualTo(Version.parseVersion("6.9.2")));
        // "6.8" counts as lower than or equal to "6.8.0-m1".
        assertTrue(Version.parseVersion("6.8").isLowerThanOrEqualTo(Version.parseVersion("6.8.0-m1")));
        assertFalse(Version.parseVersion("9.2.1").isLowerThanOrEqualTo(Version.parseVersion("6.9.2")));
        // Text with no version shape throws VersionFormatException instead of returning a value.
        assertThrows(Version.VersionFormatException.class, () -> Version.parseVersion("unknown"));
    }

    @Test
    void scopeAllowsOnlyTheListedPlans() {
        ClusterScopeManagerImpl scopeManager = new ClusterScopeManagerImpl();
        Cluster cluster = new Cluster();
        // The list holds one plan key and one bare project key.
        cluster.scopeKeys = List.of("PROJ-PLAN", "OTHER");

        assertTrue(scopeManager.isAuthorized(cluster, "PROJ", "PLAN"));
        // A plan given either as its short part or as its full key matches the listed PROJ-PLAN.
        assertTrue(scopeManager.isAuthorized(cluster, "PROJ", "PROJ-PLAN"));
        // A listed project key allows any plan under that project.
        assertTrue(scopeManager.isAuthorized(cluster, "OTHER", "ANY"));
        // ELSE is not listed and PROJ is not listed as a whole, so access is refused.
        assertFalse(scopeManager.isAuthorized(cluster, "PROJ", "ELSE"));

        cluster.isScopeGlobal = true;
        // A global scope allows the plan even though the key list does not.
        assertTrue(scopeManager.isAuthorized(cluster, "PROJ", "ELSE"));
    }
}
