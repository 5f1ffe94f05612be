package uz.alva.oneidoauth.config.resourceserver;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;

@Configuration
@EnableResourceServer
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class ResourceServerConfig extends ResourceServerConfigurerAdapter {
    private final DefaultTokenServices jwtTokenServices;
    private final JwtAccessTokenConverter jwtAccessTokenConverter;

    public ResourceServerConfig(DefaultTokenServices jwtTokenServices, JwtAccessTokenConverter jwtAccessTokenConverter) {
        this.jwtTokenServices = jwtTokenServices;
        this.jwtAccessTokenConverter = jwtAccessTokenConverter;
    }

    @Override
    public void configure(ResourceServerSecurityConfigurer resources) {
        // Tokens must carry the resource id set here. If a token lists resource ids and this one
        // is not among them, the framework refuses access.
        resources.resourceId("resourceId").tokenServices(jwtTokenServices);
    }

    /**
     * Matchers are checked in order. The E-IMZO uuid path is opened first so anonymous callers can
     * fetch it, and every other matched request needs authentication. Swapping the two would let
     * anyRequest take over the uuid path.
     */
    @Override
    public void configure(HttpSecurity http) throws Exception {
        // the OAuth2 authentication filter stands just before the pre-authentication filter
        http.requestMatchers().antMatchers("/api/**", "/oauth/authorize").and()
            .addFilterAfter(new CustomFilterAfterAuthentification(jwtAccessTokenConverter, jwtTokenServices),
                AbstractPreAuthenticatedProcessingFilter.class)
            .authorizeRequests().antMatchers("/api/r1/v1/eimzo/uuid").permitAll().anyRequest().authenticated();
    }
}
