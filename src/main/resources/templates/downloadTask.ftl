<#ftl output_format="HTML">
<#-- Edit form of the download kubectl and download helm tasks: an optional version and a working subdirectory. -->
<div class="field-group">
    <label for="versionOption">Version</label>
    <input id="versionOption" name="versionOption" type="text" class="text" placeholder="v1.2.3, or empty for the latest"
           value="${versionOption!}">
</div>
<div class="field-group">
    <label for="workingSubdirectoryOption">Working subdirectory</label>
    <input id="workingSubdirectoryOption" name="workingSubdirectoryOption" type="text" class="text"
           value="${workingSubdirectoryOption!}">
</div>
