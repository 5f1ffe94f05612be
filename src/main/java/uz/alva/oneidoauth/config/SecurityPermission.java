/*
 * Bean named for security expressions that reports whether the current request's user holds a
 * given role, but only when the token was issued to the configured default client. Roles and
 * client id are read from the thread-local UserHolder that the resource-server filter fills.
 */
package uz.alva.oneidoauth.config;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import uz.alva.oneidoauth.config.resourceserver.UserHolder;

@Component("SecurityPermission")
public class SecurityPermission {

    @Value("${security.oauth2.client.client-id}")
    private String defaultClientId;
    private static final Logger logger = LogManager.getLogger(SecurityPermission.class);

    public boolean hasRoleWithDefaultClient(String role) {
        List<String> roles = UserHolder.getRequestInfoThreadLocal().getAuthorities();
        // A missing authorities list or a token from any other client gives false, whatever the
        // roles.
        if (roles == null || !UserHolder.clientId().equals(defaultClientId))
            return false;
        for (String s : roles) {
            // Matching ignores case, so "admin" matches an authority "ADMIN".
            if (s.equalsIgnoreCase(role))
                return true;
        }
        return false;
    }
}
