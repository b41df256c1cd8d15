/*
 * Resolves stored Bamboo keys back to items for display. getByKeyFlat turns a list of project,
 * plan, deployment project and environment keys into a flat list, one item per key found.
 * getBuildByKey climbs from a job, chain or branch key to its top-level chain and returns that
 * chain under its project. BambooKeyType decides each key's kind and parent key, and keys whose
 * kind cannot be read or whose target is gone are skipped.
 */
package io.raldavio.ksb.services.impl;

import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanType;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.plan.cache.ImmutableJob;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.project.Project;
import com.atlassian.bamboo.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.ksb.models.common.KeyedItem;
import io.raldavio.ksb.models.common.KeyedItemParent;
import io.raldavio.ksb.models.domain.bamboo.BambooKeyType;
import io.raldavio.ksb.services.ProjectService;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("projectService")
public class ProjectServiceImpl implements ProjectService {

  private final ProjectManager projectManager;

  private final CachedPlanManager cachedPlanManager;

  private final DeploymentProjectService deploymentProjectService;

  @Autowired
  public ProjectServiceImpl(
          @BambooImport ProjectManager projectManager,
          @BambooImport CachedPlanManager cachedPlanManager,
          @BambooImport DeploymentProjectService deploymentProjectService) {
    this.projectManager = projectManager;
    this.cachedPlanManager = cachedPlanManager;
    this.deploymentProjectService = deploymentProjectService;
  }

  @Override
  public List<KeyedItem> getByKeyFlat(List<String> keys) {
    List<KeyedItem> foundProjects = new ArrayList<>();
    // A null or empty list returns an empty list. Otherwise the output follows the input order,
    // with missing targets left out.
    if (keys == null || keys.isEmpty()) {
      return foundProjects;
    }

    for (String key : keys) {
      BambooKeyType bambooKeyType = BambooKeyType.from(key);

      // A null means the key's kind could not be determined, and that key is skipped.
      if (bambooKeyType == null) {
        continue;
      }

      switch (bambooKeyType.getType()) {
        case PROJECT:
          Project project = projectManager.getProjectByKey(bambooKeyType.getParentKey());

          if (project != null) {
            foundProjects.add(KeyedItem.from(project));
          }
          break;
        case PLAN:
          // A plan is only added when its parent project exists, because the parent project's name
          // is part of the plan item.
          Project parentProject = projectManager.getProjectByKey(bambooKeyType.getParentKey());

          if (parentProject == null) {
            break;
          }

          // The full key, not the parent key, is parsed to look up the plan.
          PlanKey planKey = PlanKeys.getPlanKey(key);
          ImmutablePlan plan = cachedPlanManager.getPlanByKey(planKey);

          if (plan != null) {
            KeyedItem planItem = KeyedItem.from(plan);
            foundProjects.add(KeyedItem.from(planItem, parentProject.getName(), planItem.getName()));
          }

          break;
        case DEPLOYMENT:
          // For deployment kinds the parent key holds the numeric deployment project id, so it
          // must parse as a long.
          long deploymentId = Long.parseLong(bambooKeyType.getParentKey());
          DeploymentProject deploymentProject = deploymentProjectService.getDeploymentProject(deploymentId);

          if (deploymentProject != null) {
            foundProjects.add(KeyedItem.from(deploymentProject));
          }

          break;
        case ENVIRONMENT:
          long parentDeploymentId = Long.parseLong(bambooKeyType.getParentKey());
          DeploymentProject parentDeploymentProject = deploymentProjectService.getDeploymentProject(parentDeploymentId);

          if (parentDeploymentProject == null) {
            break;
          }

          List<? extends Environment> environments = parentDeploymentProject.getEnvironments();

          // Environments are found by comparing each environment item's key with the full key. The
          // first match is added with the deployment project's name, and the rest are not checked.
          for (Environment environment : environments) {
            KeyedItem environmentItem = KeyedItem.from(environment);

            if (environmentItem.getKey().equals(key)) {
              foundProjects.add(KeyedItem.from(environmentItem, parentDeploymentProject.getName(), environmentItem.getName()));
              break;
            }
          }

          break;
        default:
          // A key kind with no branch above ends the whole call with an exception instead of being
          // skipped.
          throw new NotImplementedException();
      }
    }

    return foundProjects;
  }

  /**
   * Maps a job, chain or chain branch key to its top-level chain and returns that chain under its
   * project. Returns null when the plan is not found or NoSuchElementException is thrown while
   * resolving.
   */
  @Override
  public KeyedItemParent getBuildByKey(String key) {
    ImmutablePlan topLevelPlan;

    try
    {
      PlanKey topLevelPlanKey = null;

      PlanKey planKey = PlanKeys.getPlanKey(key);
      ImmutablePlan plan = cachedPlanManager.getPlanByKey(planKey);
      if (plan == null) {
        return null;
      }
      PlanType planType = plan.getPlanType();

      // If a job belongs to a branch, it is swapped for its master job first, so the chain reached
      // is the master chain rather than the branch.
      if (planType == PlanType.JOB) {
        ImmutablePlan master = plan.getMaster();

        if (master != null) {
          plan = master;
        }

        ImmutableJob job = (ImmutableJob) plan;
        ImmutableChain chain = job.getParent();

        topLevelPlanKey = chain.getPlanKey();
      }

      if (planType == PlanType.CHAIN) {
        topLevelPlanKey = plan.getPlanKey();
      }

      // A branch resolves to its master chain, so all of a chain's branches map to the same
      // top-level plan.
      if (planType == PlanType.CHAIN_BRANCH) {
        ImmutablePlan master = plan.getMaster();

        topLevelPlanKey = master.getPlanKey();
      }

      topLevelPlan = cachedPlanManager.getPlanByKey(topLevelPlanKey);
    }
    catch (NoSuchElementException ex)
    {
      return null;
    }

    // The project becomes the parent, and the top-level plan is its single child.
    Project project = topLevelPlan.getProject();

    KeyedItemParent parentItem = KeyedItemParent.from(KeyedItem.from(project));

    KeyedItem childPlan = KeyedItem.from(topLevelPlan);
    parentItem.addItem(childPlan);

    return parentItem;
  }

}
