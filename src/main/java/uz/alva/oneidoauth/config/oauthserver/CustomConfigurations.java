/*
 * Wires the OAuth2 server. One JwtAccessTokenConverter signs and verifies tokens with the
 * configured key; a JwtTokenStore reads tokens through it; DefaultTokenServices issues them
 * through an enhancer chain that first adds custom claims and then encodes the JWT. Client details
 * and authorization codes live in the database behind the injected DataSource, with client secrets
 * checked by BCrypt. The approval handler checks approvals against the same token store and client
 * details. Because this is a @Configuration class, the @Bean methods calling each other return the
 * shared singleton beans rather than fresh instances.
 */
package uz.alva.oneidoauth.config.oauthserver;

import java.util.List;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.oauth2.provider.approval.TokenStoreUserApprovalHandler;
import org.springframework.security.oauth2.provider.client.JdbcClientDetailsService;
import org.springframework.security.oauth2.provider.code.JdbcAuthorizationCodeServices;
import org.springframework.security.oauth2.provider.request.DefaultOAuth2RequestFactory;
import org.springframework.security.oauth2.provider.token.DefaultAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.DefaultUserAuthenticationConverter;
import org.springframework.security.oauth2.provider.token.TokenEnhancerChain;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.UserAuthenticationConverter;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;

import uz.alva.oneidoauth.config.CustomTokenEnhancer;

@Configuration
public class CustomConfigurations {
    private static final Logger logger = LogManager.getLogger("ServiceLogger");

    private final DataSource dataSource;

    private final UserDetailsService userDetailsService;


    @Value("${custom.jwt.signingKey}")
    private String signingKey;

    public CustomConfigurations(DataSource dataSource, UserDetailsService userDetailsService) {
        this.dataSource = dataSource;
        this.userDetailsService = userDetailsService;
    }

    @Bean("encoder")
    public BCryptPasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }


    // for jwt token store

    @Bean(name = "jwtTokenStore")
    public TokenStore jwtTokenStore() {
        return new JwtTokenStore(jwtAccessTokenConverter());
    }
    @Bean
    public UserAuthenticationConverter userAuthenticationConverter() {
        DefaultUserAuthenticationConverter defaultUserAuthenticationConverter = new DefaultUserAuthenticationConverter();
        // With a user details service set, reading a token reloads the full user by name, so the
        // principal is the loaded UserDetails rather than just the name string.
        defaultUserAuthenticationConverter.setUserDetailsService(userDetailsService);
    return defaultUserAuthenticationConverter;
    }
    @Bean(name = "jwtAccessTokenConverter")
    public JwtAccessTokenConverter jwtAccessTokenConverter() {
        JwtAccessTokenConverter converter = new JwtAccessTokenConverter();
        // Using the same key to sign and verify means the tokens are signed with a shared-secret
        // HMAC, so every verifier needs this key.
        converter.setSigningKey(signingKey);
        converter.setVerifierKey(signingKey);
        ((DefaultAccessTokenConverter)converter.getAccessTokenConverter()).setUserTokenConverter(userAuthenticationConverter());
        return converter;
    }

    @Bean(name = "jwtTokenServices")
    @Primary
    public DefaultTokenServices jwtTokenServices() {
        DefaultTokenServices defaultTokenServices = new DefaultTokenServices();

        defaultTokenServices.setTokenStore(jwtTokenStore());
        defaultTokenServices.setSupportRefreshToken(true);
        // Reuse keeps the same refresh token across refreshes instead of issuing a new one each
        // time.
        defaultTokenServices.setReuseRefreshToken(true);
        TokenEnhancerChain tokenEnhancerChain = new TokenEnhancerChain();
        // Order matters: the JWT converter encodes the additional information present when it
        // runs, so CustomTokenEnhancer must come first or its entries would not reach the signed
        // value.
        tokenEnhancerChain.setTokenEnhancers(List.of(new CustomTokenEnhancer(), jwtAccessTokenConverter()));
        defaultTokenServices.setTokenEnhancer(tokenEnhancerChain);
        // 30 * 24 * 60 * 60 = 2,592,000 seconds, i.e. 30 days; the refresh token below gets three
        // times that, 7,776,000 seconds or 90 days, still well inside int range.
        defaultTokenServices.setAccessTokenValiditySeconds(30 * 24 * 60 * 60);
        defaultTokenServices.setRefreshTokenValiditySeconds(30 * 24 * 60 * 60 * 3);

        return defaultTokenServices;
    }
    @Bean("JdbcClientDetailsService")
    public JdbcClientDetailsService clientDetailsService() {
        JdbcClientDetailsService service = new JdbcClientDetailsService(dataSource);
        // Stored client secrets must therefore be BCrypt hashes, since incoming secrets are
        // matched with this encoder.
        service.setPasswordEncoder(passwordEncoder());
        return service;
    }

    @Bean("JdbcAuthorizationCodeServices")
    public JdbcAuthorizationCodeServices jdbcAuthorizationCodeServices() {
        return new JdbcAuthorizationCodeServices(dataSource);
    }
    @Bean("CustomTokenStoreUserApprovalHandler")
    public TokenStoreUserApprovalHandler tokenStoreUserApprovalHandler(){
        TokenStoreUserApprovalHandler userApprovalHandler = new TokenStoreUserApprovalHandler();
        userApprovalHandler.setTokenStore(jwtTokenStore());
        userApprovalHandler.setClientDetailsService(clientDetailsService());
        // The request factory resolves the client's registered scopes when approval requests are
        // built.
        userApprovalHandler.setRequestFactory(new DefaultOAuth2RequestFactory(clientDetailsService()));
        return userApprovalHandler;
    }
}
