/*
 * Admin REST endpoints under /api/r1/v1/admin/user-role for viewing and changing which roles a
 * user holds, each passing straight to UserRoleService. All ids come as required query parameters
 * rather than path segments, and attach and detach both use PUT with no request body.
 */
package uz.alva.oneidoauth.controller;

import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import uz.alva.oneidoauth.dto.oauth2.MessageResponse;
import uz.alva.oneidoauth.dto.oauth2.UserRolesResponse;
import uz.alva.oneidoauth.service.UserRoleService;

@RestController
@RequestMapping("/api/r1/v1/admin/user-role")
@PreAuthorize("@SecurityPermission.hasRoleWithDefaultClient('admin')")
public class AdminUserRoleController {

    private final UserRoleService userRoleService;

    public AdminUserRoleController(UserRoleService userRoleService) {
        this.userRoleService = userRoleService;
    }

    /**
     * Returns a page of UserRolesResponse entries, each splitting one client's roles into default,
     * added and not-added lists; the page index is zero-based through PageRequest.of.
     */
    @GetMapping
    public Page<UserRolesResponse> getUserAttachedRoles(
        @RequestParam("userId") UUID userId,
        @RequestParam("page") int pageIndex,
        @RequestParam("size") int pageSize
    ) {
        return userRoleService.getUserAttachedRoles(userId, PageRequest.of(pageIndex, pageSize));
    }

    /**
     * A missing or non-UUID userId or roleId fails binding before the service runs. The reply is a
     * MessageResponse, not the updated role lists.
     */
    @PutMapping("attach")
    public MessageResponse attach(@RequestParam("userId") UUID userId, @RequestParam("roleId") UUID roleId) {
        return userRoleService.attach(userId, roleId);
    }

    @PutMapping("detach")
    public MessageResponse detach(@RequestParam("userId") UUID userId, @RequestParam("roleId") UUID roleId) {
        return userRoleService.detach(userId, roleId);
    }
}
