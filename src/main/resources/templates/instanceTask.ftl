<#ftl output_format="HTML">
<#-- Edit form of the start and stop instance tasks: an instance of the task pool and a timeout. -->
<#if noInstances>
<p class="description">There is no instance of the task pool yet. Instances are created at
    <a href="${baseUrl}/admin/ksb/instances">${baseUrl}</a>.</p>
<#else>
<div class="field-group">
    <label for="instanceOption">Instance</label>
    <select id="instanceOption" name="instanceOption" class="select">
    <#list instances as id, label>
        <option value="${id}"<#if id == (instanceOption!"")> selected</#if>>${label}</option>
    </#list>
    </select>
</div>
</#if>
<div class="field-group">
    <label for="timeoutOption">Timeout (minutes)</label>
    <input id="timeoutOption" name="timeoutOption" type="number" min="1" max="240" class="text"
           value="${timeoutOption!}">
</div>
