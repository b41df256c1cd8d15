<#ftl output_format="HTML">
<#-- Edit form of the cluster context task: a cluster of purpose builds and where to write its kubeconfig. -->
<#if noClusters>
<p class="description">There is no cluster of purpose builds yet. Clusters are added at
    <a href="${baseUrl}/admin/ksb/clusters">${baseUrl}</a>.</p>
<#else>
<div class="field-group">
    <label for="clusterOption">Cluster</label>
    <select id="clusterOption" name="clusterOption" class="select">
    <#list clusters as id, name>
        <option value="${id}"<#if id == (clusterOption!"")> selected</#if>>${name}</option>
    </#list>
    </select>
</div>
</#if>
<div class="checkbox">
    <input id="writeToWorkingDirectoryOption" name="writeToWorkingDirectoryOption" type="checkbox" value="true"
           <#if (writeToWorkingDirectoryOption!"false")?string == "true">checked</#if>>
    <label for="writeToWorkingDirectoryOption">Write the kubeconfig into the working directory</label>
</div>
<div class="field-group">
    <label for="subdirectoryOption">Subdirectory</label>
    <input id="subdirectoryOption" name="subdirectoryOption" type="text" class="text" value="${subdirectoryOption!}">
</div>
