/*
 * Exposes admin REST endpoints under /api/r1/v1/admin/oauth-clients, and each endpoint hands its
 * work to OauthClientDetailsService. The endpoints create a client, update it by client id,
 * regenerate its secret, fetch one client, and page through clients with an optional search text.
 * The class-level PreAuthorize expression is evaluated before every handler, so each call needs
 * the SecurityPermission bean's hasRoleWithDefaultClient('admin') check to pass. The resources
 * endpoint answers without touching the service.
 */
package uz.alva.oneidoauth.controller;

import java.util.List;

import javax.validation.Valid;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import uz.alva.oneidoauth.dto.oauth2.DataResponse;
import uz.alva.oneidoauth.dto.oauth2.OauthClientDetailsRequest;
import uz.alva.oneidoauth.dto.oauth2.OauthClientDetailsResponse;
import uz.alva.oneidoauth.service.OauthClientDetailsService;

@RestController
@RequestMapping("/api/r1/v1/admin/oauth-clients")
@PreAuthorize("@SecurityPermission.hasRoleWithDefaultClient('admin')")
public class AdminOauthClientDetailsController {

    /**
     * This is the only collaborator; it is injected through the constructor and, being final, is
     * never reassigned.
     */
    private final OauthClientDetailsService oauthClientDetailsService;

    public AdminOauthClientDetailsController(OauthClientDetailsService oauthClientDetailsService) {
        this.oauthClientDetailsService = oauthClientDetailsService;
    }

    /**
     * Valid makes Spring run bean validation on the body first, so a request that fails its
     * constraints never reaches the service's create.
     */
    @PostMapping
    public OauthClientDetailsResponse create(@RequestBody @Valid OauthClientDetailsRequest request) {
        return oauthClientDetailsService.create(request);
    }

    @PutMapping("{clientId}")
    public OauthClientDetailsResponse update(
        @PathVariable("clientId") String clientId,
        @RequestBody @Valid OauthClientDetailsRequest request
    ) {
        return oauthClientDetailsService.update(clientId, request);
    }

    /**
     * The route is the two-segment path secret/{clientId}, so it does not clash with the
     * one-segment PUT {clientId} update route, and it takes no body.
     */
    @PutMapping("secret/{clientId}")
    public OauthClientDetailsResponse regenerateSecret(@PathVariable("clientId") String clientId) {
        return oauthClientDetailsService.regenerateSecret(clientId);
    }

    @GetMapping("{clientId}")
    public OauthClientDetailsResponse get(@PathVariable("clientId") String clientId) {
        return oauthClientDetailsService.getByClientId(clientId);
    }

    /**
     * Both page and size are required. PageRequest.of treats page as zero-based and rejects a
     * negative page or a size below one, so page=0&size=20 asks for the first twenty entries.
     */
    @GetMapping
    public Page<OauthClientDetailsResponse> all(
        @RequestParam("page") int pageIndex,
        @RequestParam("size") int pageSize,
        @RequestParam(value = "searchText", required = false) String searchText
    ) {
        return oauthClientDetailsService.all(PageRequest.of(pageIndex, pageSize), searchText);
    }

    /**
     * Returns a fixed one-element list holding the literal resourceId, so the answer never depends
     * on stored data.
     */
    @GetMapping("resources")
    public List<DataResponse> all() {
        return List.of(new DataResponse("resourceId"));
    }
}
