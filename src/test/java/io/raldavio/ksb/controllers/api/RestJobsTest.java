/*
 * Drives the admin REST endpoints end to end through a TestHost, which sends HTTP requests as the
 * admin or as another user and exposes the host's services and beans. MockCluster supplies a
 * reachable cluster URL where one is needed. Each test opens its host and mock in
 * try-with-resources, so both are closed even when an assertion fails. The tests cover cluster
 * scopes, the image lifecycle, the event log, project search and the 401 answer every endpoint
 * family gives a non-admin.
 */
package io.raldavio.ksb.controllers.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.raldavio.ksb.MockCluster;
import io.raldavio.ksb.TestHost;
import io.raldavio.ksb.models.database.DbImage;
import io.raldavio.ksb.repositories.ImageRepository;

import java.net.http.HttpResponse;
import java.util.List;

import net.java.ao.DBParam;

import org.junit.jupiter.api.Test;

import standin.HostBamboo;

class RestJobsTest {

    @Test
    void buildClusterScopeHoldsOnlyKnownKeys() throws Exception {
        try (TestHost host = new TestHost(); MockCluster mock = new MockCluster()) {
            HostBamboo bamboo = host.bamboo();
            bamboo.addProject("PROJ", "Project");
            bamboo.addPlan("PROJ", "PROJ-PLAN", "Plan");
            // The two clusters differ only in the last argument of clusterJson, and only the
            // "builds" one accepts scope calls further down.
            String builds = TestHost.id(host.admin("POST", "/cluster", ClusterRestTest.clusterJson("b", mock.url(),
                    "builds")));
            String agents = TestHost.id(host.admin("POST", "/cluster", ClusterRestTest.clusterJson("a", mock.url(),
                    "agents")));

            // The %s takes the cluster id, and the key list mixes two known keys with the unknown
            // GONE.
            String scope = "{\"id\":\"%s\",\"isScopeGlobal\":false,\"keys\":[\"PROJ\",\"PROJ-PLAN\",\"GONE\"]}";
            HttpResponse<String> put = host.admin("PUT", "/cluster/" + builds + "/scope", String.format(scope, builds));
            assertEquals(200, put.statusCode(), put.body());
            JsonObject read = JsonParser.parseString(host.admin("GET", "/cluster/" + builds + "/scope", null).body())
                    .getAsJsonObject();
            assertEquals(false, read.get("isScopeGlobal").getAsBoolean());
            JsonArray scopes = read.getAsJsonArray("scopes");
            // Two entries, not three: the unknown key GONE is dropped from the stored scope,
            // leaving PROJ and PROJ-PLAN.
            assertEquals(2, scopes.size());
            // The plan's entry is named with its project's name in front, "Project" then "Plan"
            // joined by " / ".
            assertEquals("Project / Plan", scopes.get(1).getAsJsonObject().get("name").getAsString());

            // An update of the cluster itself keeps its scope.
            assertEquals(200, host.admin("PUT", "/cluster/" + builds, ClusterRestTest.clusterJson("b", mock.url(),
                    "builds").replace("{\"name\"", "{\"id\":\"" + builds + "\",\"name\"")).statusCode());
            // The scope is read again after the cluster PUT, to show that the update left
            // isScopeGlobal false and both keys in place.
            read = JsonParser.parseString(host.admin("GET", "/cluster/" + builds + "/scope", null).body()).getAsJsonObject();
            assertEquals(false, read.get("isScopeGlobal").getAsBoolean());
            assertEquals(2, read.getAsJsonArray("scopes").size());

            // The "agents" cluster answers 400 both to reading and to writing a scope.
            assertEquals(400, host.admin("GET", "/cluster/" + agents + "/scope", null).statusCode());
            assertEquals(400, host.admin("PUT", "/cluster/" + agents + "/scope", String.format(scope, agents)).statusCode());
        }
    }

    @Test
    void imagesAreAddedUpdatedAndDeleted() throws Exception {
        try (TestHost host = new TestHost()) {
            // The three %s slots are the operating system, the password and a trailing fragment,
            // which is empty for a POST and adds the id field for the PUT.
            String image = "{\"name\":\"base\",\"agentImage\":\"registry.example.com/agent:1\",\"operatingSystem\":\"%s\","
                    + "\"useDinD\":true,\"dockerImage\":\"docker:dind\",\"username\":\"user\",\"password\":\"%s\"%s}";
            HttpResponse<String> added = host.admin("POST", "/image", String.format(image, "linux", "secret", ""));
            assertEquals(200, added.statusCode(), added.body());
            String id = TestHost.id(added);
            // The create response shows the password as an empty string, not the submitted
            // "secret".
            assertTrue(added.body().contains("\"password\":\"\""));
            assertTrue(host.admin("GET", "/image/" + id, null).body().contains("\"isPrivate\":true"));
            ActiveObjects ao = host.host.getService("activeObjects", ActiveObjects.class);
            // A raw row with DATA "[]" is inserted straight through ActiveObjects, bypassing the
            // REST layer, so the listing below can be checked against a row that is not a stored
            // image.
            ao.executeInTransaction(() -> ao.create(DbImage.class, new DBParam("ID", "unreadable"),
                    new DBParam("DATA", "[]")));
            // The list still holds one entry, so the raw row is left out of the listing.
            assertEquals(1, JsonParser.parseString(host.admin("GET", "/image", null).body()).getAsJsonArray().size());

            // The update switches the operating system to windows and sends the password
            // "changed".
            HttpResponse<String> updated = host.admin("PUT", "/image/" + id,
                    String.format(image, "windows", "changed", ",\"id\":\"" + id + "\""));
            assertEquals(200, updated.statusCode(), updated.body());
            // The body still sends useDinD true, yet the updated windows image comes back with it
            // false.
            assertTrue(updated.body().contains("\"useDinD\":false"));
            // The repository still holds "secret", so the update's password did not replace the
            // stored one.
            assertEquals("secret", host.bean(ImageRepository.class).get(id).password);

            // The /delete sub-path reports whether deletion is allowed, and it is checked before
            // the real DELETE.
            assertTrue(host.admin("GET", "/image/" + id + "/delete", null).body().contains("\"canDelete\":true"));
            assertEquals(200, host.admin("DELETE", "/image/" + id, null).statusCode());
            assertEquals(404, host.admin("GET", "/image/" + id, null).statusCode());

            // Only the agent image is made invalid, with a capital letter, so the 400 names
            // agentImage as the failing field.
            HttpResponse<String> invalid = host.admin("POST", "/image", String.format(image, "linux", "s", "")
                    .replace("registry.example.com/agent:1", "Not/Valid"));
            assertEquals(400, invalid.statusCode());
            assertTrue(invalid.body().contains("\"field\":\"agentImage\""));
        }
    }

    @Test
    void eventsAreAddedListedAndDeleted() throws Exception {
        try (TestHost host = new TestHost()) {
            // The %s is the cluster name placed in the event's parameters.
            String event = "{\"type\":\"cluster_online\",\"parameters\":{\"event-param-cluster-name\":\"%s\"}}";
            String first = TestHost.id(host.admin("POST", "/event", String.format(event, "one")));
            // The short pause keeps the two events apart in time, and the since query below
            // expects to return only the second.
            Thread.sleep(5);
            HttpResponse<String> second = host.admin("POST", "/event", String.format(event, "two"));
            // The stored event's text is built from its type and reads "came online" for
            // cluster_online.
            assertTrue(second.body().contains("came online"), second.body());

            assertEquals(2, JsonParser.parseString(host.admin("GET", "/event", null).body()).getAsJsonArray().size());
            // since takes the first event's id and returns only the events after it, not that
            // event itself.
            JsonArray since = JsonParser.parseString(host.admin("GET", "/event?since=" + first, null).body())
                    .getAsJsonArray();
            assertEquals(1, since.size());
            assertEquals(TestHost.id(second), since.get(0).getAsJsonObject().get("id").getAsString());
            assertEquals(200, host.admin("GET", "/event/" + first, null).statusCode());

            assertEquals(200, host.admin("DELETE", "/event/" + first, null).statusCode());
            assertEquals(404, host.admin("GET", "/event/" + first, null).statusCode());
            // DELETE on the whole collection clears every event, so the list then reads "[]".
            assertEquals(200, host.admin("DELETE", "/event", null).statusCode());
            assertEquals("[]", host.admin("GET", "/event", null).body());
        }
    }

    @Test
    void projectSearchFindsProjectsAndDeploymentsWithChildren() throws Exception {
        try (TestHost host = new TestHost()) {
            HostBamboo bamboo = host.bamboo();
            bamboo.addProject("WEB", "Web");
            bamboo.addPlan("WEB", "WEB-BUILD", "Build");
            bamboo.addProject("OPS", "Operations");
            // Deployment project 7 gets environment 8, and the environment's key becomes "7-8".
            bamboo.addDeploymentProject(7, "Web release").addEnvironment(8, "Production");

            JsonArray all = JsonParser.parseString(host.admin("GET", "/project?query=web&withChildren=true", null)
                    .body()).getAsJsonArray();
            // "web" matches project WEB and deployment "Web release" but not OPS, and withChildren
            // adds the plan WEB-BUILD after its project and environment 7-8 after its deployment.
            assertEquals(List.of("WEB", "WEB-BUILD", "7", "7-8"), keys(all));

            // The keys named in filter are left out, so WEB-BUILD and 7 go, and without
            // withChildren no children are added, leaving WEB alone.
            JsonArray filtered = JsonParser.parseString(host.admin("GET", "/project?query=web&filter=WEB-BUILD,7",
                    null).body()).getAsJsonArray();
            assertEquals(List.of("WEB"), keys(filtered));
        }
    }

    @Test
    void everyEndpointFamilyRefusesAUserWhoIsNotAdmin() throws Exception {
        try (TestHost host = new TestHost()) {
            // Each endpoint family is called as "someone", who is not an admin, and each must
            // answer 401; the path is the assertion message so a failure names the family.
            for (String path : List.of("/cluster", "/image", "/instance", "/event", "/project", "/setting/instance")) {
                assertEquals(401, host.call("someone", "GET", path, null).statusCode(), path);
            }
        }
    }

    /**
     * Collects the "key" field of each item in array order, so the assertions check both
     * membership and ordering.
     */
    private static List<String> keys(JsonArray items) {
        List<String> keys = new java.util.ArrayList<>();
        items.forEach(item -> keys.add(item.getAsJsonObject().get("key").getAsString()));
        return keys;
    }
}
