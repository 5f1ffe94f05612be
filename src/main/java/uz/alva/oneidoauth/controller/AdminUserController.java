/*
 * Admin REST endpoints under /api/r1/v1/admin/user that pass work to UserService for creating,
 * updating, blocking, unblocking, reading and paging users. Path ids are bound as UUID, so a
 * malformed id fails Spring's conversion before any service call. Every handler is guarded by the
 * same class-level PreAuthorize expression as the other admin controllers.
 */
package uz.alva.oneidoauth.controller;

import java.util.UUID;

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

import uz.alva.oneidoauth.dto.oauth2.UserRequest;
import uz.alva.oneidoauth.dto.oauth2.UserResponse;
import uz.alva.oneidoauth.service.UserService;

@RestController
@RequestMapping("/api/r1/v1/admin/user")
@PreAuthorize("@SecurityPermission.hasRoleWithDefaultClient('admin')")
public class AdminUserController {

    private final UserService userService;

    public AdminUserController(UserService userService) {
        this.userService = userService;
    }

    /**
     * Create and update both validate the same UserRequest type, so any constraint on it applies
     * equally to new and changed users.
     */
    @PostMapping
    public UserResponse create(@RequestBody @Valid UserRequest userRequest) {
        return userService.create(userRequest);
    }

    @PutMapping("{userId}")
    public UserResponse update(
        @PathVariable("userId") UUID userId,
        @RequestBody @Valid UserRequest userRequest
    ) {
        return userService.update(userId, userRequest);
    }

    /**
     * Block and unblock each live on their own sub-path, take no body and return the UserResponse
     * the service produces.
     */
    @PutMapping("block/{userId}")
    public UserResponse block(@PathVariable("userId") UUID userId) {
        return userService.block(userId);
    }

    @PutMapping("unblock/{userId}")
    public UserResponse unblock(@PathVariable("userId") UUID userId) {
        return userService.unBlock(userId);
    }

    @GetMapping("{userId}")
    public UserResponse getById(@PathVariable("userId") UUID userId) {
        return userService.getById(userId);
    }

    /**
     * accountNonLocked is a boxed Boolean so it can be absent. When omitted it arrives as null and
     * is passed through unchanged, as is searchText.
     */
    @GetMapping
    public Page<UserResponse> all(
        @RequestParam("page") int pageIndex,
        @RequestParam("size") int pageSize,
        @RequestParam(value = "accountNonLocked", required = false) Boolean accountNonLocked,
        @RequestParam(value = "searchText", required = false) String searchText
    ) {
        return userService.all(PageRequest.of(pageIndex, pageSize), accountNonLocked, searchText);
    }
}
