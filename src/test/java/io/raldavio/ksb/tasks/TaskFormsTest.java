/*
 * Checks the task configurators created by the test host. The first test has each configurator
 * fill a create context, renders its FreeMarker edit template from the classpath and looks for the
 * expected field names in the HTML. The second test feeds submitted parameters to the validators
 * and to config map generation.
 */
package io.raldavio.ksb.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import freemarker.template.Configuration;
import freemarker.template.Template;

import io.raldavio.ksb.TestHost;
import io.raldavio.ksb.models.domain.auth.TokenAuthData;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.repositories.ClusterRepository;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.HostTasks;

class TaskFormsTest {

    @Test
    void everyEditTemplateRendersTheFieldsOfItsConfigurator() throws Exception {
        // Templates are loaded from /templates on the test classpath.
        Configuration freemarker = new Configuration(Configuration.VERSION_2_3_32);
        freemarker.setClassForTemplateLoading(getClass(), "/templates");
        try (TestHost host = new TestHost()) {
            // One BUILDS cluster, c1, is stored before any configurator fills its context.
            host.bean(ClusterRepository.class).add(new Cluster("c1", "builds", "http://localhost", null, null,
                    new TokenAuthData("t"), ClusterPurpose.BUILDS, true, List.of(), null));
            // Each key is a configurator name, and its array holds the template file first, then
            // strings that must appear in the rendered HTML.
            Map<String, String[]> fields = Map.of(
                    "startInstanceTask", new String[]{"instanceTask.ftl", "timeoutOption", "task pool"},
                    "clusterContextTask", new String[]{"clusterContextTask.ftl", "clusterOption",
                            "writeToWorkingDirectoryOption", "subdirectoryOption"},
                    "downloadHelmTask", new String[]{"downloadTask.ftl", "versionOption", "workingSubdirectoryOption"});
            for (Map.Entry<String, String[]> entry : fields.entrySet()) {
                Map<String, Object> context = new HashMap<>();
                // The configurator fills the context the way it would for a new task, and the
                // template renders from that context alone.
                host.host.createConfigurator(entry.getKey()).populateContextForCreate(context);
                Template template = freemarker.getTemplate(entry.getValue()[0]);
                StringWriter html = new StringWriter();
                template.process(context, html);
                // Starts at 1 to skip the template name; a failure message carries the
                // configurator name and the full HTML.
                for (int i = 1; i < entry.getValue().length; i++) {
                    assertTrue(html.toString().contains(entry.getValue()[i]), entry.getKey() + ": " + html);
                }
            }
        }
    }

    @Test
    void configuratorsValidateAndSaveTheirFields() throws Exception {
        try (TestHost host = new TestHost()) {
            AbstractTaskConfigurator download = host.host.createConfigurator("downloadKubectlTask");
            ErrorCollection errors = new ErrorCollection();
            download.validate(new HostTasks.Parameters(Map.of("versionOption", "1.2.3",
                    "workingSubdirectoryOption", "../x")), errors);
            assertTrue(errors.getErrors().containsKey("versionOption"));
            assertTrue(errors.getErrors().containsKey("workingSubdirectoryOption"));

            AbstractTaskConfigurator stop = host.host.createConfigurator("stopInstanceTask");
            errors = new ErrorCollection();
            stop.validate(new HostTasks.Parameters(Map.of("instanceOption", "i1", "timeoutOption", "0")), errors);
            // A timeout of 0 falls outside the allowed 1 to 240 minutes, and it is the only error,
            // since instance i1 passes.
            assertEquals(Map.of("timeoutOption", "The timeout must be between 1 and 240 minutes"), errors.getErrors());

            Map<String, String> submitted = Map.of("clusterOption", "c1", "writeToWorkingDirectoryOption", "true",
                    "subdirectoryOption", "kube");
            // The generated map holds exactly the submitted fields, no more and no fewer.
            assertEquals(submitted, host.host.createConfigurator("clusterContextTask")
                    .generateTaskConfigMap(new HostTasks.Parameters(submitted), null));
        }
    }
}
