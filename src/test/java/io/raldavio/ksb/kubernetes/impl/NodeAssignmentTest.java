/*
 * Checks the specMerge YAML fragment along both of its paths: the model validator must flag
 * unparsable YAML on the specMerge field, and pod creation on a mock cluster must merge a valid
 * fragment into the generated pod spec. Both paths share one YamlProcessorImpl. A fragment that is
 * valid YAML but not a mapping must make creation fail without leaving a pod behind.
 */
package io.raldavio.ksb.kubernetes.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.fabric8.kubernetes.api.model.Pod;

import io.raldavio.ksb.MockCluster;
import io.raldavio.ksb.kubernetes.models.KubeIdentifier;
import io.raldavio.ksb.kubernetes.models.KubeOperationResult;
import io.raldavio.ksb.kubernetes.models.KubePodResources;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.models.domain.instance.InstanceSize;
import io.raldavio.ksb.models.dto.FieldErrorDto;
import io.raldavio.ksb.models.dto.instance.InstanceCreateDto;
import io.raldavio.ksb.services.impl.ModelValidatorImpl;
import io.raldavio.ksb.services.impl.TranslatorImpl;
import io.raldavio.ksb.services.impl.ValidatorImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NodeAssignmentTest {
    /**
     * Shared by the validator in the first test and by createPod in the second, so both paths
     * parse YAML the same way.
     */
    private final YamlProcessorImpl yamlProcessor = new YamlProcessorImpl();

    @Test
    void instanceValidationReportsAnInvalidSpecMerge() {
        // The translator returns each key unchanged, so no message bundle is needed.
        ModelValidatorImpl modelValidator = new ModelValidatorImpl(new TranslatorImpl(key -> key),
                new ValidatorImpl(), yamlProcessor);
        InstanceCreateDto dto = new InstanceCreateDto();
        dto.storage = 10;
        // The unclosed flow sequence makes the YAML unparsable.
        dto.specMerge = "nodeSelector: [unclosed";

        // validate may report errors on other fields, so only specMerge errors are counted, and
        // exactly one is expected.
        assertEquals(1, specMergeErrors(modelValidator.validate(dto, List.of(), List.of())));

        dto.specMerge = "nodeSelector:\n  pool: ci";
        assertEquals(0, specMergeErrors(modelValidator.validate(dto, List.of(), List.of())));
    }

    @Test
    void fragmentIsMergedIntoTheCreatedPod() {
        try (MockCluster mock = new MockCluster()) {
            KubeConnectionImpl connection = new KubeConnectionImpl(mock.cluster("c1", ClusterPurpose.AGENTS));
            // The fragment adds a node selector entry and a toleration.
            String fragment = "nodeSelector: {pool: ci}\n"
                    + "tolerations:\n- {key: dedicated, operator: Equal, value: ci, effect: NoSchedule}\n";

            KubeOperationResult<Pod> result = createPod(connection, "agent-1", fragment);
            assertTrue(result.isSuccess(), result.getErrorMessage());

            Pod pod = mock.client.pods().inNamespace("default").withName("agent-1").get();
            Map<String, String> nodeSelector = pod.getSpec().getNodeSelector();
            assertEquals("ci", nodeSelector.get("pool"));
            // The fragment's pool entry sits beside the linux OS selector that createLinuxPod sets
            // itself, so the merge adds to the generated selector instead of replacing it.
            assertEquals("linux", nodeSelector.get("kubernetes.io/os"));
            assertEquals("dedicated", pod.getSpec().getTolerations().get(0).getKey());
            // The generated agent container survives the merge.
            assertEquals("bamboo-agent", pod.getSpec().getContainers().get(0).getName());

            // A YAML list is not a mapping: creation fails and no agent-2 pod exists afterwards.
            assertTrue(createPod(connection, "agent-2", "- not\n- a mapping").isFailure());
            assertNull(mock.client.pods().inNamespace("default").withName("agent-2").get());
            // The connection was opened outside the try-with-resources, so it is closed by hand.
            connection.close();
        }
    }

    private KubeOperationResult<Pod> createPod(KubeConnectionImpl connection, String name, String specMerge) {
        // Every argument except the name and the fragment is fixed; the name is used for every
        // part of the identifier and also becomes the pod name looked up above.
        return connection.createLinuxPod(yamlProcessor, new KubeIdentifier(name, name, "server"),
                "atlassian/bamboo-agent-base", List.of("http://bamboo"), new HashMap<>(),
                new KubePodResources(InstanceSize.SMALL), specMerge, false);
    }

    /**
     * Counts only the errors whose field is specMerge.
     */
    private long specMergeErrors(List<FieldErrorDto> errors) {
        return errors.stream().filter(error -> error.field.equals("specMerge")).count();
    }
}
