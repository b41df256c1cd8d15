/*
 * Exposes one administrator-only GET under /project that turns query parameters into a call to
 * projectSearchService.searchProjects and returns the matching keyed items. The comma-separated
 * filter becomes an array, and a zero or negative maxResults falls back to
 * Constants.DEFAULT_SEARCH_LIMIT.
 */
package io.raldavio.ksb.controllers.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Strings;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.models.common.KeyedItem;
import io.raldavio.ksb.services.ProjectSearchService;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.services.Translator;

import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/project")
public class ProjectApiController extends BaseApiController {

    private final ProjectSearchService projectSearchService;

    @Inject
    public ProjectApiController(@BambooImport final UserManager userManager,
                                final Translator translator,
                                final Serializer serializer,
                                final ProjectSearchService projectSearchService) {
        super(userManager, translator, serializer);
        this.projectSearchService = projectSearchService;
    }

    @GET
    public Response search(@Context final HttpServletRequest request,
                           @QueryParam("query") final String query,
                           @QueryParam("filter") final String filter,
                           @QueryParam("maxResults") int maxResults,
                           @QueryParam("withChildren") final boolean withChildren) {
        if (!this.isSystemAdmin(request)) return this.unauthorizedResponse();
        // With no filter the array stays empty; "A,B" becomes ["A", "B"].
        String[] toFilter = new String[0];
        if (!Strings.isNullOrEmpty(filter)) {
            toFilter = filter.split(",");
        }
        // A missing maxResults binds to 0 for this int parameter, so it gets the default too.
        if (maxResults <= 0) {
            maxResults = Constants.DEFAULT_SEARCH_LIMIT;
        }
        // maxResults is passed for both of the two numeric arguments.
        final List<KeyedItem> searchResults = this.projectSearchService.searchProjects(query,
                toFilter, maxResults, maxResults, withChildren);
        return this.okResponse(searchResults);
    }
}
