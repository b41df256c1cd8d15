/*
 * Holds one key, display name and type string for a Bamboo project, plan, deployment project or
 * environment, built through the static from factories, each tagging the item with the matching
 * BambooType key. The factories for Bamboo entities return null when given null, so callers must
 * check their result. Items order by display name alone, which lets mixed lists be sorted
 * alphabetically whatever their type.
 */
package io.raldavio.ksb.models.common;

import com.atlassian.bamboo.deployments.DeploymentKey;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.plan.PlanIdentifier;
import com.atlassian.bamboo.project.Project;

import io.raldavio.ksb.models.domain.bamboo.BambooType;

import org.jetbrains.annotations.NotNull;

public class KeyedItem implements Comparable<KeyedItem> {
    private String key;
    private String name;
    private String type;

    public static KeyedItem from(Project project) {
        if (project == null) {
            return null;
        }
        return new KeyedItem(project.getKey(), project.getName(), BambooType.PROJECT.getKey());
    }

    public static KeyedItem from(PlanIdentifier plan) {
        if (plan == null) {
            return null;
        }
        // Plans are keyed by the string form of their PlanKey and named by their build name.
        return new KeyedItem(plan.getPlanKey().getKey(), plan.getBuildName(), BambooType.PLAN.getKey());
    }

    public static KeyedItem from(DeploymentProject deployment) {
        if (deployment == null) {
            return null;
        }
        DeploymentKey deploymentProjectKey = deployment.getKey();
        String projectKey = deploymentProjectKey.getKey();
        String projectName = deployment.getName();
        return new KeyedItem(projectKey, projectName, BambooType.DEPLOYMENT.getKey());
    }

    public static KeyedItem from(Environment environment) {
        if (environment == null) {
            return null;
        }
        String envKey = environment.getKey().getKey();
        String envName = environment.getName();
        return new KeyedItem(envKey, envName, BambooType.ENVIRONMENT.getKey());
    }

    /**
     * Unlike the entity factories, this one has no null check; it copies a parent's key, name and
     * type into a plain KeyedItem without its child list.
     */
    public static KeyedItem from(KeyedItemParent parent) {
        return new KeyedItem(parent.getKey(), parent.getName(), parent.getType());
    }

    /**
     * Keeps the key and type of the given item but replaces its name, e.g. parentName "Web" and
     * childName "Deploy" give "Web / Deploy".
     */
    public static KeyedItem from(KeyedItem item, String parentName, String childName) {
        String fullName = String.format("%s / %s", parentName, childName);
        return new KeyedItem(item.getKey(), fullName, item.getType());
    }

    /**
     * Protected, so instances come from the factories or from a subclass such as KeyedItemParent.
     */
    protected KeyedItem(String key, String name, String type) {
        this.key = key;
        this.name = name;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Only names are compared, so two items with different keys or types but the same name compare
     * as equal.
     */
    @Override
    public int compareTo(@NotNull KeyedItem other) {
        return name.compareTo(other.name);
    }
}
