/*
 * Servlet filter that reads the bearer token from each request's Authorization header, decodes it
 * through the resource server token services, and stores the token and its claims in UserHolder's
 * thread-local. It then calls each UserHolder accessor once to cache the values, passes the
 * request on, and always clears the thread-local afterwards. Failures while reading are logged and
 * swallowed, so a request with a missing or invalid token still reaches the chain, carrying an
 * empty or partial RequestInfo.
 */
package uz.alva.oneidoauth.config.resourceserver;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.web.filter.GenericFilterBean;

public class CustomFilterAfterAuthentification extends GenericFilterBean {
    private final static Logger logger = LogManager.getLogger("ErrorLogger");
    private final JwtAccessTokenConverter accessTokenConverter;
    private final ResourceServerTokenServices resourceServerTokenServices;

    public CustomFilterAfterAuthentification(JwtAccessTokenConverter accessTokenConverter, ResourceServerTokenServices resourceServerTokenServices) {
        this.accessTokenConverter = accessTokenConverter;
        this.resourceServerTokenServices = resourceServerTokenServices;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            this.fillUserHolder((HttpServletRequest) request, (HttpServletResponse) response);
            chain.doFilter(request, response);
        } finally {
            // Servlet threads are pooled; without this, the next request on the same thread would
            // see this user's claims.
            UserHolder.clean();
        }
    }

    private void fillUserHolder(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response) {
        try {
            // init discards anything left on the thread and starts a fresh RequestInfo.
            UserHolder.init();
            UserHolder.getRequestInfoThreadLocal().setToken(request.getHeader("authorization"));
            // strip the "Bearer " prefix
            OAuth2AccessToken token = resourceServerTokenServices.readAccessToken(UserHolder.getRequestInfoThreadLocal().getToken().substring(7));
            OAuth2Authentication authentication = resourceServerTokenServices.loadAuthentication(token.getValue());
            // convertAccessToken turns the token and its authentication back into a claim map,
            // which every UserHolder accessor reads from.
            UserHolder.getRequestInfoThreadLocal().setClaims(accessTokenConverter.convertAccessToken(token, authentication));
            // These calls discard their results; they only copy each claim into its RequestInfo
            // field so that later reads come from the cache.
            UserHolder.username();
            UserHolder.phone();
            UserHolder.userId();
            UserHolder.inn();
            UserHolder.pnfl();
            UserHolder.withEImzo();
            UserHolder.clientId();
            UserHolder.authorities();
        } catch (Throwable e) {
            logger.error(e.getMessage(),e);
        }
    }
}
