/*
 * Searches Bamboo build projects and deployment projects by name and returns one flat list. Each
 * kind is filtered, capped, turned into a parent item with optional children (plans or
 * environments), and sorted. The build list is followed by the deployment list and then flattened,
 * so each parent comes right before its children. The filter array holds keys to exclude at both
 * the project level and the child level.
 */
package io.raldavio.ksb.services.impl;

import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutableTopLevelPlan;
import com.atlassian.bamboo.project.Project;
import com.atlassian.bamboo.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.google.common.base.Strings;

import io.raldavio.ksb.models.common.KeyedItem;
import io.raldavio.ksb.models.common.KeyedItemParent;
import io.raldavio.ksb.services.ProjectSearchService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("projectSearchService")
public class ProjectSearchServiceImpl implements ProjectSearchService {

  private final ProjectManager projectManager;

  private final CachedPlanManager cachedPlanManager;

  private final DeploymentProjectService deploymentProjectService;

  @Autowired
  public ProjectSearchServiceImpl(
          @BambooImport ProjectManager projectManager,
          @BambooImport CachedPlanManager cachedPlanManager,
          @BambooImport DeploymentProjectService deploymentProjectService) {
    this.projectManager = projectManager;
    this.cachedPlanManager = cachedPlanManager;
    this.deploymentProjectService = deploymentProjectService;
  }

  @Override
  public List<KeyedItem> searchProjects(String query, String[] filter, int maxBuildProjects, int maxDeploymentProjects, boolean withChildren) {
    // A null filter is treated as an empty list, so the contains checks below never need a null
    // check.
    List<String> safeFilter = Arrays.asList(filter == null ? new String[0] : filter);
    Set<Project> projects = projectManager.getAllProjects();

    // Name matching is a case-insensitive substring test, and a null or empty query matches every
    // project. The limit comes before the sort, so the cap keeps the first matches in the set's
    // iteration order, and only those are sorted. For example, with maxBuildProjects 2 and five
    // matches, two are kept and then ordered.
    List<KeyedItemParent> filteredProjects = projects.stream()
        .filter(p -> !p.isMarkedForDeletion())
        .filter(p -> !safeFilter.contains(p.getKey()))
        .filter(p -> Strings.isNullOrEmpty(query) ||
          p.getName().toLowerCase().contains(query.toLowerCase()))
        .limit(maxBuildProjects)
        .map(p -> toKeyedItem(p, withChildren, safeFilter))
        .sorted()
        .collect(Collectors.toList());

    List<DeploymentProject> deploymentProjects = deploymentProjectService.getAllDeploymentProjects();

    List<KeyedItemParent> filteredDeployments = deploymentProjects.stream()
        .filter(p -> !safeFilter.contains(p.getKey().getKey()))
        .filter(p -> Strings.isNullOrEmpty(query) ||
          p.getName().toLowerCase().contains(query.toLowerCase()))
        .limit(maxDeploymentProjects)
        .map(p -> toKeyedItem(p, withChildren, safeFilter))
        .sorted()
        .collect(Collectors.toList());

    // Build projects always come before deployment projects. Each group is sorted on its own, and
    // the two are not merged into one order.
    filteredProjects.addAll(filteredDeployments);

    return flattenProjects(filteredProjects);
  }

  /**
   * Without children only the project item is returned. With children, plans that are marked for
   * deletion or whose key is in the filter are left out.
   */
  private KeyedItemParent toKeyedItem(Project project, boolean withChildren, List<String> filter)
  {
    KeyedItemParent keyedItemParent = KeyedItemParent.from(KeyedItem.from(project));
    
    if (!withChildren)
    {
      return keyedItemParent;
    }
    
    List<ImmutableTopLevelPlan> plans = cachedPlanManager.getPlansByProject(project);

    for (ImmutableTopLevelPlan plan : plans) {
      KeyedItem buildPlan = KeyedItem.from(plan);

      if (!plan.isMarkedForDeletion() && !filter.contains(buildPlan.getKey())) {
        keyedItemParent.addItem(buildPlan);
      }
    }

    // The children are sorted after filtering, so the child order is independent of the order
    // getPlansByProject returns.
    Collections.sort(keyedItemParent.getItems());

    return keyedItemParent;
  }

  /**
   * Environments are dropped only when their key is in the filter, and the rest are kept and
   * sorted.
   */
  private KeyedItemParent toKeyedItem(DeploymentProject deploymentProject, boolean withChildren, List<String> filter)
  {
    KeyedItemParent keyedItemParent = KeyedItemParent.from(KeyedItem.from(deploymentProject));
    
    if (!withChildren)
    {
      return keyedItemParent;
    }
    
    List<? extends Environment> environments = deploymentProject.getEnvironments();
    
    for (Environment environment : environments)
    {
      KeyedItem environmentItem = KeyedItem.from(environment);
      
      if (filter.contains(environmentItem.getKey()))
      {
        continue;
      }
      
      keyedItemParent.addItem(environmentItem);
    }

    Collections.sort(keyedItemParent.getItems());

    return keyedItemParent;
  }

  /**
   * Each parent becomes an item of its own, followed by its children. Each child is rebuilt from
   * the parent name and its own name. For example, a project "Core" with plans A and B gives Core,
   * A, B.
   */
  private List<KeyedItem> flattenProjects(List<KeyedItemParent> projects)
  {
    List<KeyedItem> flatProjects = new ArrayList<>();

    for (KeyedItemParent project : projects) {
      KeyedItem buildProjectItem = KeyedItem.from(project);

      flatProjects.add(buildProjectItem);

      for (KeyedItem buildPlan : project.getItems()) {
        KeyedItem buildPlanItem = KeyedItem.from(buildPlan, project.getName(), buildPlan.getName());

        flatProjects.add(buildPlanItem);
      }
    }

    return flatProjects;
  }

}
