/*
 * Wires the OAuth2 authorization server. Client lookups go to a JDBC-backed client details
 * service, client secrets are checked with the BCrypt encoder, and the token, authorization-code
 * and approval endpoints delegate to the injected services. The framework calls the three
 * configure overrides at startup, and each one only registers collaborators on the configurer it
 * receives. The same BCrypt encoder checks client secrets and, in the endpoints setup, user
 * passwords, so stored client secrets and user passwords must both be BCrypt hashes.
 */
package uz.alva.oneidoauth.config.oauthserver;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.approval.TokenStoreUserApprovalHandler;
import org.springframework.security.oauth2.provider.client.JdbcClientDetailsService;
import org.springframework.security.oauth2.provider.code.JdbcAuthorizationCodeServices;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;

@Configuration
@EnableAuthorizationServer
public class AuthorizationServerConfig extends AuthorizationServerConfigurerAdapter {
    private final JdbcClientDetailsService clientDetailsService;
    private final BCryptPasswordEncoder encoder;
    private final UserDetailsService userDetailsService;
    private final DefaultTokenServices jwtTokenServices;
    private final JdbcAuthorizationCodeServices authorizationCodeServices;
    private final TokenStoreUserApprovalHandler userApprovalHandler;

    public AuthorizationServerConfig(JdbcClientDetailsService clientDetailsService, BCryptPasswordEncoder encoder,
                                     UserDetailsService userDetailsService, DefaultTokenServices jwtTokenServices,
                                     JdbcAuthorizationCodeServices authorizationCodeServices,
                                     TokenStoreUserApprovalHandler userApprovalHandler) {
        this.clientDetailsService = clientDetailsService;
        this.encoder = encoder;
        this.userDetailsService = userDetailsService;
        this.jwtTokenServices = jwtTokenServices;
        this.authorizationCodeServices = authorizationCodeServices;
        this.userApprovalHandler = userApprovalHandler;
    }

    @Override
    public void configure(AuthorizationServerSecurityConfigurer security) {
        security.passwordEncoder(encoder);
    }

    @Override
    public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
        clients.withClientDetails(clientDetailsService);
    }

    @Override
    public void configure(AuthorizationServerEndpointsConfigurer endpoints) {
        // Builds a dedicated authentication manager for the password grant. Users are loaded
        // through the user details service and their passwords matched with BCrypt, so an unknown
        // user or a wrong password fails the grant.
        DaoAuthenticationProvider authenticationProvider = new DaoAuthenticationProvider();
        authenticationProvider.setUserDetailsService(userDetailsService);
        authenticationProvider.setPasswordEncoder(encoder);
        // Issuing and checking tokens, storing authorization codes and deciding approvals all go
        // through the injected beans. The resource server config also injects a
        // DefaultTokenServices to validate the tokens issued here.
        endpoints.authenticationManager(new ProviderManager(authenticationProvider))
            .tokenServices(jwtTokenServices)
            .authorizationCodeServices(authorizationCodeServices)
            .userApprovalHandler(userApprovalHandler);
    }
}
