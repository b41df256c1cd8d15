/*
 * Exposes cluster management over REST under /cluster, and every endpoint first requires an admin
 * caller, answering 401 otherwise. Create and update share one path: deserialize the body,
 * Base64-decode the credential fields, and validate against known names. They then either only
 * probe the connection, or persist the cluster with an ONLINE or OFFLINE state taken from that
 * probe. On update, credentials the client did not change are copied from the stored cluster
 * before probing and saving, and purpose and scope always come from storage. After each add,
 * update or delete, the KubeConnectionManager is told the cluster id.
 */
package io.raldavio.ksb.controllers.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Strings;

import io.raldavio.ksb.kubernetes.KubeConnection;
import io.raldavio.ksb.kubernetes.KubeConnectionManager;
import io.raldavio.ksb.kubernetes.impl.KubeConnectionImpl;
import io.raldavio.ksb.kubernetes.models.KubeConnectionResult;
import io.raldavio.ksb.models.common.KeyedItem;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.models.domain.cluster.ClusterState;
import io.raldavio.ksb.models.dto.FieldErrorDto;
import io.raldavio.ksb.models.dto.auth.ClientCertificateAuthDataDto;
import io.raldavio.ksb.models.dto.auth.TokenAuthDataDto;
import io.raldavio.ksb.models.dto.cluster.ClusterDeleteDto;
import io.raldavio.ksb.models.dto.cluster.ClusterDto;
import io.raldavio.ksb.models.dto.cluster.ClusterStateDto;
import io.raldavio.ksb.models.dto.cluster.scope.ScopeDto;
import io.raldavio.ksb.models.dto.cluster.scope.UpdateScopeDto;
import io.raldavio.ksb.repositories.ClusterRepository;
import io.raldavio.ksb.services.ClusterService;
import io.raldavio.ksb.services.Mapper;
import io.raldavio.ksb.services.ModelValidator;
import io.raldavio.ksb.services.ProjectService;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.services.Translator;
import io.raldavio.ksb.services.Validator;
import io.raldavio.ksb.utils.Utils;
import io.raldavio.ksb.utils.exceptions.SerializationException;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/cluster")
public class ClusterApiController extends BaseApiController {

	private final Validator validator;
	private final Mapper mapper;
	private final ModelValidator modelValidator;
	private final ClusterService clusterService;
	private final ClusterRepository clusterRepository;
	private final KubeConnectionManager kubeConnectionManager;
	private final ProjectService projectService;

	@Inject
	public ClusterApiController(@BambooImport UserManager userManager,
								Translator translator,
								Serializer serializer,
								Validator validator,
								Mapper mapper,
								ModelValidator modelValidator,
								ClusterService clusterService,
								ClusterRepository clusterRepository,
								KubeConnectionManager kubeConnectionManager,
								ProjectService projectService) {
		super(userManager, translator, serializer);
		this.validator = validator;
		this.mapper = mapper;
		this.modelValidator = modelValidator;
		this.clusterService = clusterService;
		this.clusterRepository = clusterRepository;
		this.kubeConnectionManager = kubeConnectionManager;
		this.projectService = projectService;
	}

	@GET
	public Response getAll(@Context HttpServletRequest request) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		List<ClusterDto> clusterDtos = this.clusterService.getClusterDtos();
		return okResponse(clusterDtos);
	}

	@GET
	@Path("/{id}")
	public Response get(@Context HttpServletRequest request,
						@PathParam("id") String id) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		if (!this.validator.isGuid(id)) {
			return idNotGuidResponse();
		}

		ClusterDto clusterDto = this.clusterService.getClusterDto(id);
		if (clusterDto == null) {
			return notFoundResponse();
		}

		return okResponse(clusterDto);
	}

	@GET
	@Path("/{id}/scope")
	public Response getScope(@Context HttpServletRequest request,
							 @PathParam("id") String id) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		if (!this.validator.isGuid(id)) {
			return idNotGuidResponse();
		}

		Cluster cluster = this.clusterRepository.get(id);
		if (cluster == null) {
			return notFoundResponse();
		}

		// Scope applies only to clusters whose purpose is BUILDS. Any other purpose, including
		// null, is rejected as a 400 on the id field rather than a 404.
		if (cluster.purpose != ClusterPurpose.BUILDS) {
			return badRequestResponse(
				new FieldErrorDto(
					"id",
					this.translator.get("error.invalid_cluster_purpose")
				)
			);
		}

		ScopeDto scopeDto = new ScopeDto();
		scopeDto.id = cluster.id;
		scopeDto.isScopeGlobal = cluster.isScopeGlobal;
		// The stored scope keys are resolved to project items for the response, and the raw keys
		// themselves are not returned.
		scopeDto.scopes = this.projectService.getByKeyFlat(cluster.scopeKeys);

		return okResponse(scopeDto);
	}

	@GET
	@Path("/state")
	public Response getState(@Context HttpServletRequest request) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		List<ClusterStateDto> clusterStateDtos = this.clusterService.getClusterStates();
		return okResponse(clusterStateDtos);
	}

	@POST
	public Response add(@Context HttpServletRequest request, String input) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		ClusterDto clusterDto;
		try {
			clusterDto = this.serializer.deserialize(input, ClusterDto.class);
		} catch (SerializationException ex) {
			return internalServerErrorResponse(ex);
		}

		// Decoding runs before validation, so the validator sees the decoded certificate and
		// credential text.
		ensureOnlyBase64DecodedValues(clusterDto);

		// On create, null is passed when listing existing names, while update passes its own id.
		// With both change flags true here, probing and storing use the submitted CA and auth data
		// as they are.
		List<String> knownNames = this.clusterRepository.getAllNames(null);
		List<FieldErrorDto> validationResult =
			this.modelValidator.validate(clusterDto, knownNames,
				false, true, true
			);

		if (!validationResult.isEmpty()) {
			return badRequestResponse(validationResult);
		}

		// A connection test returns 200 or 406 without storing anything. Otherwise the cluster is
		// stored even if the probe fails, just marked OFFLINE.
		if (clusterDto.isConnectionTest) {
			return testConnection(clusterDto, true, true);
		} else {
			return storeCluster(clusterDto, false, true, true);
		}
	}

	@PUT
	@Path("/{id}")
	public Response update(@Context HttpServletRequest request,
						   String input,
						   @PathParam("id") String id) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		ClusterDto clusterDto;
		try {
			clusterDto = this.serializer.deserialize(input, ClusterDto.class);
		} catch (SerializationException ex) {
			return internalServerErrorResponse(ex);
		}

		ensureOnlyBase64DecodedValues(clusterDto);

		// The change flags come from the client. When either is false, the body's value for that
		// credential is replaced by the stored one and so is ignored.
		boolean withChangeCa = clusterDto.withChangeCa;
		boolean withChangeAuth = clusterDto.withChangeAuth;

		// The path id and body id must both be present and equal. For example, PUT /cluster/abc
		// with body id abc passes, while body id xyz gets a 400 on the id field.
		if (id == null || clusterDto.id == null || !clusterDto.id.equals(id)) {
			return badRequestResponse(
				new FieldErrorDto(
					"id",
					this.translator.get("error.unexpected_id", "id")
				)
			);
		}

		if (!this.clusterRepository.exists(id)) {
			return notFoundResponse();
		}

		List<String> knownNames = this.clusterRepository.getAllNames(id);
		List<FieldErrorDto> validationResult =
			this.modelValidator.validate(clusterDto, knownNames,
				true, withChangeCa, withChangeAuth
			);

		if (!validationResult.isEmpty()) {
			return badRequestResponse(validationResult);
		}

		if (clusterDto.isConnectionTest) {
			return testConnection(clusterDto, withChangeCa, withChangeAuth);
		} else {
			return storeCluster(clusterDto, true, withChangeCa, withChangeAuth);
		}
	}

	@PUT
	@Path("/{id}/scope")
	public Response putScope(@Context HttpServletRequest request,
							 String input,
							 @PathParam("id") String id) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		UpdateScopeDto updateScopeDto;
		try {
			updateScopeDto = this.serializer.deserialize(input, UpdateScopeDto.class);
		} catch (SerializationException ex) {
			return internalServerErrorResponse(ex);
		}

		// Unlike update, an id mismatch here answers 404, not 400.
		if (id == null || updateScopeDto.id == null || !updateScopeDto.id.equals(id)) {
			return notFoundResponse();
		}

		if (!this.clusterRepository.exists(id)) {
			return notFoundResponse();
		}

		return storeScope(updateScopeDto);
	}

	@GET
	@Path("/{id}/delete")
	public Response canDelete(@Context HttpServletRequest request,
							  @PathParam("id") String id) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		// A null result from the service for this id becomes a 404.
		ClusterDeleteDto clusterDeleteDto = this.clusterService.getClusterDeleteDto(id);
		if (clusterDeleteDto == null) {
			return notFoundResponse();
		}

		return okResponse(clusterDeleteDto);
	}

	@DELETE
	@Path("/{id}")
	public Response delete(@Context HttpServletRequest request,
						   @PathParam("id") String id) {
		if (!isSystemAdmin(request)) {
			return unauthorizedResponse();
		}

		try {
			// The connection manager is notified only when the repository reports a deletion. A
			// false result falls through to 404, and an exception becomes 500.
			boolean deleted = this.clusterRepository.delete(id);
			if (deleted) {
				this.kubeConnectionManager.clusterDeleted(id);
				return okResponse();
			}
		} catch (Exception ex) {
			return internalServerErrorResponse(ex);
		}

		return notFoundResponse();
	}

	/**
	 * Probes the cluster without persisting it; on failure the 406 body is the probe's error text.
	 */
	private Response testConnection(ClusterDto clusterDto,
									boolean withChangeCa,
									boolean withChangeAuth) {
		KubeConnectionResult health =
			getConnectionResult(clusterDto, withChangeCa, withChangeAuth);

		if (health.isConnected()) {
			return okResponse();
		}

		return notAcceptableResponse(health.getError());
	}

	private Response storeCluster(ClusterDto clusterDto,
								  boolean isUpdate,
								  boolean withChangeCa,
								  boolean withChangeAuth) {
		// This Cluster is the one persisted. getConnectionResult maps its own separate copy from
		// the same DTO, so filling credentials there does not touch this object, and
		// setCredentials is applied again below on update.
		Cluster cluster = this.mapper.map(clusterDto, Cluster.class);

		KubeConnectionResult kubeConnectionResult =
			getConnectionResult(clusterDto, withChangeCa, withChangeAuth);

		ClusterState state;
		if (kubeConnectionResult.isConnected()) {
			state = ClusterState.ONLINE;
		} else {
			state = ClusterState.OFFLINE;
		}
		cluster.state = state;

		// On update, credentials, purpose and scope are filled from the stored record before the
		// write, so the body cannot change purpose or scope.
		if (isUpdate) {
			setCredentials(cluster, withChangeCa, withChangeAuth);

			setPurpose(cluster);

			try {
				this.clusterRepository.update(cluster.id, cluster);
			} catch (Exception ex) {
				return internalServerErrorResponse(ex);
			}

			this.kubeConnectionManager.clusterUpdated(cluster.id);
		} else {
			// A new cluster gets a fresh id, whatever id the body carried, and starts globally
			// scoped with no project keys.
			cluster.id = Utils.generateGuid();
			cluster.isScopeGlobal = true;
			cluster.scopeKeys = new ArrayList<>();

			try {
				this.clusterRepository.add(cluster);
			} catch (Exception ex) {
				return internalServerErrorResponse(ex);
			}

			this.kubeConnectionManager.clusterAdded(cluster.id);
		}

		// The response is mapped back from the saved Cluster, so it reflects the generated id, the
		// state and the filled-in fields.
		ClusterDto result = this.mapper.map(cluster, ClusterDto.class);
		return okResponse(result);
	}

	private Response storeScope(UpdateScopeDto updateScopeDto) {
		String id = updateScopeDto.id;

		// putScope checks that the id exists before calling here, and this lookup relies on that.
		Cluster cluster = this.clusterRepository.get(id);
		if (cluster.purpose != ClusterPurpose.BUILDS) {
			return badRequestResponse(
				new FieldErrorDto(
					"id",
					this.translator.get("error.invalid_cluster_purpose")
				)
			);
		}

		cluster.isScopeGlobal = updateScopeDto.isScopeGlobal;

		// Only the keys of items that getByKeyFlat returns are stored, and those same items form
		// the response's scopes, so stored keys and returned scopes match.
		List<KeyedItem> resolvedProjects = this.projectService.getByKeyFlat(updateScopeDto.keys);

		List<String> keysToStore = new ArrayList<>();
		for (KeyedItem item : resolvedProjects) {
			keysToStore.add(item.getKey());
		}
		cluster.scopeKeys = keysToStore;

		try {
			this.clusterRepository.update(id, cluster);
		} catch (Exception ex) {
			return internalServerErrorResponse(ex);
		}

		ScopeDto result = new ScopeDto();
		result.id = id;
		result.isScopeGlobal = cluster.isScopeGlobal;
		result.scopes = resolvedProjects;

		return okResponse(result);
	}

	private KubeConnectionResult getConnectionResult(ClusterDto clusterDto,
													 boolean withChangeCa,
													 boolean withChangeAuth) {
		Cluster cluster = this.mapper.map(clusterDto, Cluster.class);

		// Fills unchanged credentials from storage using the DTO's id. When both flags are true,
		// as on create, no lookup happens at all.
		setCredentials(cluster, withChangeCa, withChangeAuth);

		KubeConnection connection = new KubeConnectionImpl(cluster);
		KubeConnectionResult result = connection.isHealthy();

		// The health result is obtained before the connection is closed, and the connection is
		// closed right after the check.
		connection.close();
		return result;
	}

	private void setCredentials(Cluster cluster,
								boolean withChangeCa,
								boolean withChangeAuth) {
		String id = cluster.id;

		// The stored cluster is read once, and only when at least one credential must be kept. For
		// example, withChangeCa=true with withChangeAuth=false keeps the new CA but restores the
		// stored auth data.
		if (!withChangeCa || !withChangeAuth) {
			Cluster originalCluster = this.clusterRepository.get(id);

			if (!withChangeCa) {
				cluster.certificateAuthority = originalCluster.certificateAuthority;
			}
			if (!withChangeAuth) {
				cluster.authData = originalCluster.authData;
			}
		}
	}

	private void setPurpose(Cluster cluster) {
		// Cluster purpose is locked at creation. The scope is kept as stored too, as only the
		// scope endpoint changes it.

		String id = cluster.id;
		Cluster originalCluster = this.clusterRepository.get(id);

		ClusterPurpose originalPurpose = originalCluster.purpose;
		// A stored record with no purpose is treated as AGENTS.
		if (originalPurpose == null) {
			cluster.purpose = ClusterPurpose.AGENTS;
		} else {
			cluster.purpose = originalCluster.purpose;
		}
		cluster.isScopeGlobal = originalCluster.isScopeGlobal;
		cluster.scopeKeys = originalCluster.scopeKeys;
	}

	/**
	 * Decodes in place, from Base64 to strings, the CA and either a token or a client certificate
	 * and key. Null or empty fields are skipped, and a value that fails to decode keeps its raw
	 * text because the exception is swallowed.
	 */
	private void ensureOnlyBase64DecodedValues(ClusterDto clusterDto) {
		if (clusterDto == null) {
			return;
		}

		if (!Strings.isNullOrEmpty(clusterDto.certificateAuthority)) {
			try {
				byte[] decoded = Base64.getDecoder().decode(clusterDto.certificateAuthority);
				clusterDto.certificateAuthority = new String(decoded);
			} catch (Exception ex) {
				// left empty
			}
		}

		if (clusterDto.authData != null) {
			if (clusterDto.authData instanceof TokenAuthDataDto) {
				TokenAuthDataDto tokenAuthDataDto = (TokenAuthDataDto) clusterDto.authData;
				if (!Strings.isNullOrEmpty(tokenAuthDataDto.token)) {
					try {
						byte[] decoded = Base64.getDecoder().decode(tokenAuthDataDto.token);
						tokenAuthDataDto.token = new String(decoded);
					} catch (Exception ex) {
						// left empty
					}
				}
			}

			// Certificate and key are decoded separately, so a failure on one does not stop the
			// other.
			if (clusterDto.authData instanceof ClientCertificateAuthDataDto) {
				ClientCertificateAuthDataDto clientCertificateAuthDataDto = (ClientCertificateAuthDataDto) clusterDto.authData;
				if (!Strings.isNullOrEmpty(clientCertificateAuthDataDto.clientCertificate)) {
					try {
						byte[] decoded = Base64.getDecoder().decode(clientCertificateAuthDataDto.clientCertificate);
						clientCertificateAuthDataDto.clientCertificate = new String(decoded);
					} catch (Exception ex) {
						// left empty
					}
				}
				if (!Strings.isNullOrEmpty(clientCertificateAuthDataDto.clientKey)) {
					try {
						byte[] decoded = Base64.getDecoder().decode(clientCertificateAuthDataDto.clientKey);
						clientCertificateAuthDataDto.clientKey = new String(decoded);
					} catch (Exception ex) {
						// left empty
					}
				}
			}
		}
	}
}
