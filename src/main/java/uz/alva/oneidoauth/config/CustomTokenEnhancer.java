/*
 * Adds custom entries to each access token the server issues. For authorization-code grants whose
 * user authentication details carry a token value, it decodes that token's payload as JSON and
 * copies the eimzo, eimzo_type and eimzo_j_inn values onto the principal. It then builds the
 * additional information map from the principal's user id, eimzo flag, inn, type and juridic inn.
 * Any exception is logged and the map built so far is still attached, so a failure leaves a token
 * with partial or empty extra information. In the enhancer chain it runs before the JWT converter,
 * so these entries end up inside the signed token.
 */
package uz.alva.oneidoauth.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;

import uz.alva.oneidoauth.entity.EIMZO_TYPE;
import uz.alva.oneidoauth.service.UserDetailsImpl;

public class CustomTokenEnhancer implements TokenEnhancer {
    private static final Logger logger = LogManager.getLogger(TokenEnhancer.class);
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public OAuth2AccessToken enhance(OAuth2AccessToken accessToken, OAuth2Authentication authentication) {
        Map<String, Object> additionalInfo = new HashMap<>();
        try {
            // The cast assumes the principal is a UserDetailsImpl; any other type throws
            // ClassCastException, which the catch logs, and the token then gets an empty map.
            UserDetailsImpl user = (UserDetailsImpl) authentication.getPrincipal();
            Authentication userAuth = authentication.getUserAuthentication();
            if (userAuth != null && authentication.getOAuth2Request() != null) {
                OAuth2Request request = authentication.getOAuth2Request();
                if ("authorization_code".equalsIgnoreCase(request.getGrantType()) &&
                        request.getRequestParameters().get("code") != null) {
                    if (userAuth.getDetails() instanceof OAuth2AuthenticationDetails) {
                        OAuth2AuthenticationDetails oAuth2AuthenticationDetails = (OAuth2AuthenticationDetails) userAuth.getDetails();
                        // read the claims from the JWT payload segment
                        JsonNode tokenJsonNode = objectMapper.readTree(Base64.getUrlDecoder().decode(oAuth2AuthenticationDetails.getTokenValue().split("\\.")[1]));
                        if (tokenJsonNode.has("eimzo"))
                            user.setWithEImzo(tokenJsonNode.get("eimzo").asBoolean());
                        if (tokenJsonNode.has("eimzo_type"))
                            user.setEimzoType(EIMZO_TYPE.valueOf(tokenJsonNode.get("eimzo_type").asText()));
                        if (tokenJsonNode.has("eimzo_j_inn"))
                            user.setJuridicInn(tokenJsonNode.get("eimzo_j_inn").asText());
                    }
                }
            }
            additionalInfo.put("userId", user.getUserEntity().getId());
            additionalInfo.put("eimzo", user.getWithEImzo());
            // The inn and type entries are added only when the eimzo flag is true; otherwise the
            // map holds just userId and eimzo.
            if (user.getWithEImzo()) {
                if (user.getUserEntity().getInn() != null){
                    additionalInfo.put("inn", user.getUserEntity().getInn());
                }

                additionalInfo.put("eimzo_type", user.getEimzoType().name());
                // eimzo_j_inn is only put for JURIDIC, so for other types the claim is absent
                // rather than null.
                if (user.getEimzoType() == EIMZO_TYPE.JURIDIC) {
                    additionalInfo.put("eimzo_j_inn", user.getJuridicInn());
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        ((DefaultOAuth2AccessToken) accessToken).setAdditionalInformation(additionalInfo);
        return accessToken;
    }
}
