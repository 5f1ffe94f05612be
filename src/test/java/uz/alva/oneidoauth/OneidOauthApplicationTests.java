/*
 * End-to-end tests of the OAuth server, run with the full Spring context through MockMvc. Tokens
 * come from /oauth/token with the client in a Basic header, and their JWT payloads are decoded to
 * check claims. Admin calls go through a helper that logs in as admin each time. The E-IMZO server
 * is replaced by a MockRestServiceServer bound to the client's RestTemplate. Users and clients get
 * random names, so tests sharing the database don't collide.
 */
package uz.alva.oneidoauth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.fasterxml.jackson.databind.ObjectMapper;

import uz.alva.oneidoauth.config.resourceserver.UserHolder;
import uz.alva.oneidoauth.entity.EIMZO_TYPE;
import uz.alva.oneidoauth.service.EimzoService;
import uz.alva.oneidoauth.service.UserDetailsImpl;
import uz.alva.oneidoauth.service.client.EImzoClient;

@SpringBootTest
@AutoConfigureMockMvc
class OneidOauthApplicationTests {
    /**
     * Id of the seeded admin user; tests expect it in the userId claim of tokens issued for login
     * admin/admin.
     */
    private static final String ADMIN_ID = "00000000-0000-0000-0000-000000000001";
    private static final String ADMIN_ROLE_ID = "00000000-0000-0000-0000-000000000001";
    private static final String USERS = "/api/r1/v1/admin/user";
    private static final String CLIENTS = "/api/r1/v1/admin/oauth-clients";
    private static final String ROLES = "/api/r1/v1/admin/user-role";
    /**
     * The same value is registered by createCodeClient, sent by authorize and sent again by
     * exchangeCode; all three must agree for the code exchange to pass.
     */
    private static final String REDIRECT = "http://localhost:9000/callback";
    /**
     * Put into the fake E-IMZO answer as juridicInn, then expected back in the username, the user
     * details and the eimzo_j_inn claim.
     */
    private static final String JURIDIC_INN = "301234567";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private EImzoClient eImzoClient;
    @Autowired
    private EimzoService eimzoService;
    @Autowired
    private UserDetailsService userDetailsService;
    @Autowired
    private DefaultTokenServices jwtTokenServices;
    /**
     * Plain mapper used to build request JSON, parse response bodies and decode JWT payloads.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * A wrong password gives 400, while an unknown username gives 401; the test pins both statuses
     * as well as the 400 for an empty username.
     */
    @Test
    void passwordLoginGivesClaimsAndRefusesBadCredentials() throws Exception {
        Map<String, Object> claims = claims(login("admin", "admin").get("access_token"));
        assertThat(claims).containsEntry("userId", ADMIN_ID).containsEntry("eimzo", false)
            .containsEntry("authorities", List.of("admin")).containsEntry("client_id", "oneid");
        tokenRequest("oneid", "oneid-secret", "admin", "wrong").andExpect(status().isBadRequest());
        tokenRequest("oneid", "oneid-secret", "nobody-" + UUID.randomUUID(), "admin").andExpect(status().isUnauthorized());
        tokenRequest("oneid", "oneid-secret", "", "admin").andExpect(status().isBadRequest());
    }

    /**
     * Uses the same client credentials for the refresh_token grant; the new access token must
     * still carry userId and authorities.
     */
    @Test
    void refreshKeepsClaims() throws Exception {
        String refreshToken = login("admin", "admin").get("refresh_token").toString();
        Map<String, Object> refreshed = read(mockMvc.perform(post("/oauth/token").header("Authorization", basic("oneid", "oneid-secret"))
            .param("grant_type", "refresh_token").param("refresh_token", refreshToken)).andExpect(status().isOk()));
        assertThat(claims(refreshed.get("access_token")))
            .containsEntry("userId", ADMIN_ID).containsEntry("authorities", List.of("admin"));
    }

    /**
     * Blocking must show in both the token endpoint's error and a list filtered by
     * accountNonLocked=false. Hamcrest contains requires exactly this one id, which the random
     * name makes possible. After unblocking, login succeeds again, because login asserts status
     * 200.
     */
    @Test
    void adminManagesUsers() throws Exception {
        String name = "user-" + UUID.randomUUID();
        String id = createUser(name, "pw");
        admin(put(USERS + "/" + id).content(userJson(name, null, "Renamed"))).andExpect(jsonPath("$.name").value("Renamed"));
        admin(put(USERS + "/block/" + id)).andExpect(jsonPath("$.accountNonLocked").value(false));
        tokenRequest("oneid", "oneid-secret", name, "pw").andExpect(jsonPath("$.error_description").value("User account is locked"));
        admin(get(USERS).param("page", "0").param("size", "5").param("searchText", name).param("accountNonLocked", "false"))
            .andExpect(jsonPath("$.content[*].id", contains(id)));
        admin(put(USERS + "/unblock/" + id)).andExpect(jsonPath("$.accountNonLocked").value(true));
        login(name, "pw");
        // The password must be absent from the returned user, not just empty.
        admin(get(USERS + "/" + id)).andExpect(jsonPath("$.username").value(name)).andExpect(jsonPath("$.password").doesNotExist());
        admin(post(USERS).content(userJson("", "pw", "Name"))).andExpect(status().isBadRequest());
    }

    /**
     * Rotating the secret must make the old one fail with 401 and the new one work. Neither update
     * nor read may reveal the secret; only creation and rotation return it.
     */
    @Test
    void adminManagesOauthClients() throws Exception {
        String clientId = "client-" + UUID.randomUUID();
        String oldSecret = createClient(clientId);
        admin(put(CLIENTS + "/" + clientId).content(clientJson(clientId, "Renamed")))
            .andExpect(jsonPath("$.clientName").value("Renamed")).andExpect(jsonPath("$.clientSecret").isEmpty());
        token(clientId, oldSecret, "admin", "admin");
        String newSecret = read(admin(put(CLIENTS + "/secret/" + clientId))).get("clientSecret").toString();
        tokenRequest(clientId, oldSecret, "admin", "admin").andExpect(status().isUnauthorized());
        token(clientId, newSecret, "admin", "admin");
        admin(get(CLIENTS + "/" + clientId)).andExpect(jsonPath("$.clientSecret").isEmpty());
        admin(get(CLIENTS).param("page", "0").param("size", "5").param("searchText", clientId))
            .andExpect(jsonPath("$.content[*].clientId", contains(clientId)));
        // resourceId is the same resource id that tokenOf puts into its tokens.
        admin(get(CLIENTS + "/resources")).andExpect(jsonPath("$[0].data").value("resourceId"));
    }

    @Test
    void adminAttachesAndDetachesRoles() throws Exception {
        String name = "user-" + UUID.randomUUID();
        String id = createUser(name, "pw");
        // JsonPath filter that picks the role group of the default client oneid out of the paged
        // result.
        String roles = "$.content[?(@.clientId == 'oneid')].";
        admin(get(ROLES).param("userId", id).param("page", "0").param("size", "100"))
            .andExpect(jsonPath(roles + "notAddedRoles[*].id", contains(ADMIN_ROLE_ID)));
        admin(put(ROLES + "/attach").param("userId", id).param("roleId", ADMIN_ROLE_ID));
        admin(get(ROLES).param("userId", id).param("page", "0").param("size", "100"))
            .andExpect(jsonPath(roles + "addedRoles[*].id", contains(ADMIN_ROLE_ID)));
        // Attaching the role shows up in a freshly issued token's authorities. After detaching,
        // the claim disappears entirely instead of becoming an empty list.
        assertThat(claims(login(name, "pw").get("access_token"))).containsEntry("authorities", List.of("admin"));
        admin(put(ROLES + "/detach").param("userId", id).param("roleId", ADMIN_ROLE_ID));
        admin(get(ROLES).param("userId", id).param("page", "0").param("size", "100"))
            .andExpect(jsonPath(roles + "addedRoles[*]").isEmpty());
        assertThat(claims(login(name, "pw").get("access_token"))).doesNotContainKey("authorities");
    }

    /**
     * Checks three cases: no token gives 401, and a plain user token gives 403. A token from
     * another client whose default role is named admin also gives 403.
     */
    @Test
    void adminEndpointsNeedRoleAdminOfTheDefaultClient() throws Exception {
        mockMvc.perform(get(USERS + "/" + ADMIN_ID)).andExpect(status().isUnauthorized());
        String name = "user-" + UUID.randomUUID();
        createUser(name, "pw");
        Object userToken = login(name, "pw").get("access_token");
        mockMvc.perform(get(USERS + "/" + ADMIN_ID).header("Authorization", "Bearer " + userToken)).andExpect(status().isForbidden());
        // a default role of another client counts without being attached, but not for the admin endpoints
        String clientId = "client-" + UUID.randomUUID();
        String secret = createClient(clientId);
        // Written straight into the roles table, so the role is never attached to the user, yet it
        // appears in the token below.
        jdbcTemplate.update("insert into roles (id, client_id, name, default_role) values (?, ?, 'admin', true)", UUID.randomUUID(), clientId);
        Object otherToken = token(clientId, secret, name, "pw").get("access_token");
        assertThat(claims(otherToken)).containsEntry("authorities", List.of("admin"));
        mockMvc.perform(get(USERS + "/" + ADMIN_ID).header("Authorization", "Bearer " + otherToken)).andExpect(status().isForbidden());
        // the filter reads inn before pnfl: each keeps its own claim
        UserHolder.getRequestInfoThreadLocal().setClaims(Map.of("inn", JURIDIC_INN, "pnfl", "30102000000000"));
        UserHolder.inn();
        assertThat(UserHolder.pnfl()).isEqualTo("30102000000000");
        // Resets the thread-local claims so later tests running on this thread don't inherit them.
        UserHolder.clean();
    }

    /**
     * The pnfl comes from nanoTime so each run gets new users. Each login needs its own
     * eimzoAnswer, because a bound mock expects one request. The first login creates the user and
     * then fails on the password. Reusing that challenge gives session.expired. verified=false
     * gives error.eimzo. A juridic INN creates a second user.
     */
    @Test
    void eimzoLoginCreatesOrFindsTheUserUpToThePasswordComparison() throws Exception {
        String pnfl = String.valueOf(System.nanoTime());
        String challenge = read(mockMvc.perform(get("/api/r1/v1/eimzo/uuid")).andExpect(status().isOk())).get("data").toString();
        eimzoAnswer(true, challenge, pnfl, null);
        eimzoLogin().andExpect(status().isBadRequest()).andExpect(jsonPath("$.error_description").value("Bad credentials"));
        eimzoAnswer(true, challenge, pnfl, null);
        eimzoLogin().andExpect(status().isUnauthorized()).andExpect(jsonPath("$.error_description").value("session.expired"));
        eimzoAnswer(false, eimzoService.getUUID(), pnfl, null);
        eimzoLogin().andExpect(status().isUnauthorized()).andExpect(jsonPath("$.error_description").value("error.eimzo"));
        eimzoAnswer(true, eimzoService.getUUID(), pnfl, JURIDIC_INN);
        eimzoLogin().andExpect(status().isBadRequest());
        // Ordering by juridic_inn with nulls first puts the personal user first, and its username
        // is just the pnfl; the juridic user comes second.
        assertThat(jdbcTemplate.queryForList("select username from users where pnfl = ? order by juridic_inn nulls first", String.class, pnfl))
            .hasSize(2).first().isEqualTo(pnfl);
        // the same certificate again finds the juridic user, and its details carry the juridic INN into its token
        UserDetailsImpl user = eimzoUser(pnfl);
        assertThat(user.getUsername()).matches(pnfl + "_" + JURIDIC_INN + "_\\d+");
        assertThat(user.getEimzoType()).isEqualTo(EIMZO_TYPE.JURIDIC);
        assertThat(user.getJuridicInn()).isEqualTo(JURIDIC_INN);
        // The inn claim carries personalInn from the fake answer, not the juridic INN.
        assertThat(claims(tokenOf(user))).containsEntry("eimzo", true).containsEntry("inn", "123456789")
            .containsEntry("eimzo_type", "JURIDIC").containsEntry("eimzo_j_inn", JURIDIC_INN);
    }

    /**
     * Inserts rows 11 and 9 minutes old by the database's own localtimestamp. Only the 9-minute
     * row may survive clean, and only these two ids are checked, so other rows don't matter.
     */
    @Test
    void cleanRemovesChallengesOlderThanTenMinutes() {
        String old = UUID.randomUUID().toString();
        String recent = UUID.randomUUID().toString();
        jdbcTemplate.update("insert into timed_uuid (id, created_date) values (?, localtimestamp - interval '11 minutes'), "
            + "(?, localtimestamp - interval '9 minutes')", old, recent);
        eimzoService.clean();
        assertThat(jdbcTemplate.queryForList("select id from timed_uuid where id in (?, ?)", String.class, old, recent))
            .containsExactly(recent);
    }

    /**
     * With autoApprove true, the authorize call redirects straight to REDIRECT with a code. The
     * token for that code must name the new client yet carry the E-IMZO user's claims.
     */
    @Test
    void authorizationCodeGivesTheClientATokenWithTheUsersClaims() throws Exception {
        UserDetailsImpl user = eimzoUser(String.valueOf(System.nanoTime()));
        String clientId = "client-" + UUID.randomUUID();
        String secret = createCodeClient(clientId, "true");
        MvcResult authorized = mockMvc.perform(authorize(tokenOf(user), clientId)).andReturn();
        Map<String, Object> token = read(exchangeCode(clientId, secret, authorized).andExpect(status().isOk()));
        assertThat(claims(token.get("access_token"))).containsEntry("client_id", clientId)
            .containsEntry("userId", user.getUserEntity().getId().toString()).containsEntry("eimzo", true)
            .containsEntry("eimzo_j_inn", JURIDIC_INN);
    }

    /**
     * With autoApprove false, authorize forwards to the approval page. The approval POST reuses
     * that request's session so the pending authorization is found. The code it yields works once;
     * a second exchange gives invalid_grant.
     */
    @Test
    void approvalPageGivesACodeThatIsRefusedTheSecondTime() throws Exception {
        String clientId = "client-" + UUID.randomUUID();
        String secret = createCodeClient(clientId, "false");
        Object adminToken = login("admin", "admin").get("access_token");
        MvcResult page = mockMvc.perform(authorize(adminToken, clientId)).andReturn();
        assertThat(page.getResponse().getForwardedUrl()).isEqualTo("/oauth/confirm_access");
        MvcResult approved = mockMvc.perform(post("/oauth/authorize").header("Authorization", "Bearer " + adminToken)
            .session((MockHttpSession) page.getRequest().getSession()).param("user_oauth_approval", "true")).andReturn();
        assertThat(claims(read(exchangeCode(clientId, secret, approved).andExpect(status().isOk())).get("access_token")))
            .containsEntry("userId", ADMIN_ID).containsEntry("eimzo", false);
        exchangeCode(clientId, secret, approved).andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.error").value("invalid_grant"));
    }

    /**
     * Builds the E-IMZO JSON answer, with documentBase64 set to the challenge encoded as base64.
     * Binds a new mock server to the client's RestTemplate that expects one request whose body is
     * exactly "signed".
     */
    private void eimzoAnswer(boolean verified, String challenge, String pnfl, String juridicInn) throws Exception {
        Map<String, Object> answer = new HashMap<>(Map.of("success", true, "verified", verified, "personalPnfl", pnfl,
            "personalInn", "123456789", "name", "Ali", "surname", "Valiev",
            "documentBase64", Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.UTF_8))));
        // Added after the copy into a HashMap because Map.of rejects a null value; a null
        // juridicInn is written as JSON null.
        answer.put("juridicInn", juridicInn);
        MockRestServiceServer.bindTo((RestTemplate) ReflectionTestUtils.getField(eImzoClient, "restTemplate")).build()
            .expect(content().string("signed")).andRespond(withSuccess(objectMapper.writeValueAsString(answer), MediaType.APPLICATION_JSON));
    }

    /**
     * Password grant with eimzo=true and the body "signed", which the mock expects. The password
     * "unknown" never matches, so a user that loads still ends in Bad credentials.
     */
    private ResultActions eimzoLogin() throws Exception {
        return mockMvc.perform(post("/oauth/token").header("Authorization", basic("oneid", "oneid-secret"))
            .param("grant_type", "password").param("username", "eimzo").param("password", "unknown").param("eimzo", "true")
            .contentType(MediaType.TEXT_PLAIN).content("signed"));
    }

    // loads the user as an E-IMZO login of a juridic person would, before its password comparison
    private UserDetailsImpl eimzoUser(String pnfl) throws Exception {
        // A fresh challenge from the service makes the answer pass, unlike a reused one.
        eimzoAnswer(true, eimzoService.getUUID(), pnfl, JURIDIC_INN);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/oauth/token");
        request.setParameter("eimzo", "true");
        request.setContent("signed".getBytes(StandardCharsets.UTF_8));
        // Binds the fake request to the thread so code reading the current request while loading
        // the user finds the eimzo parameter and the signed body. The finally unbinds it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            return (UserDetailsImpl) userDetailsService.loadUserByUsername(pnfl);
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    /**
     * Issues an access token for client oneid with scope read and resource resourceId directly
     * through the JWT token services, skipping any password check.
     */
    private String tokenOf(UserDetailsImpl user) {
        OAuth2Request request = new OAuth2Request(null, "oneid", null, true, Set.of("read"), Set.of("resourceId"), null, null, null);
        return jwtTokenServices.createAccessToken(new OAuth2Authentication(request,
            new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()))).getValue();
    }

    /**
     * GET /oauth/authorize for a code, with the user identified by the bearer token.
     */
    private MockHttpServletRequestBuilder authorize(Object token, String clientId) {
        return get("/oauth/authorize").header("Authorization", "Bearer " + token)
            .param("response_type", "code").param("client_id", clientId).param("redirect_uri", REDIRECT);
    }

    /**
     * No state parameter is sent, so the redirect ends in ?code=…, and everything after code= is
     * the code. Example: REDIRECT + "?code=ab12" yields "ab12".
     */
    private ResultActions exchangeCode(String clientId, String secret, MvcResult authorized) throws Exception {
        return mockMvc.perform(post("/oauth/token").header("Authorization", basic(clientId, secret)).param("grant_type", "authorization_code")
            .param("code", authorized.getResponse().getRedirectedUrl().split("code=")[1]).param("redirect_uri", REDIRECT));
    }

    /**
     * autoApprove is passed as a string and decides whether authorize skips the approval page.
     */
    private String createCodeClient(String clientId, String autoApprove) throws Exception {
        String client = objectMapper.writeValueAsString(Map.of("clientId", clientId, "clientName", "Shop", "scope", "read",
            "authorizedGrantTypes", "authorization_code", "webServerRedirectUri", REDIRECT, "autoApprove", autoApprove));
        return read(admin(post(CLIENTS).content(client)).andExpect(status().isOk())).get("clientSecret").toString();
    }

    private ResultActions tokenRequest(String clientId, String secret, String username, String password) throws Exception {
        return mockMvc.perform(post("/oauth/token").header("Authorization", basic(clientId, secret))
            .param("grant_type", "password").param("username", username).param("password", password));
    }

    /**
     * Logs in through the default client oneid.
     */
    private Map<String, Object> login(String username, String password) throws Exception {
        return token("oneid", "oneid-secret", username, password);
    }

    /**
     * Asserts status 200, so any failing login stops the test here.
     */
    private Map<String, Object> token(String clientId, String secret, String username, String password) throws Exception {
        return read(tokenRequest(clientId, secret, username, password).andExpect(status().isOk()));
    }

    private Map<String, Object> read(ResultActions result) throws Exception {
        return objectMapper.readValue(result.andReturn().getResponse().getContentAsString(), Map.class);
    }

    /**
     * Takes the middle segment of header.payload.signature and decodes it as base64url JSON
     * without checking the signature. Java's decoder accepts the missing padding.
     */
    private Map<String, Object> claims(Object jwt) throws Exception {
        return objectMapper.readValue(Base64.getUrlDecoder().decode(jwt.toString().split("\\.")[1]), Map.class);
    }

    /**
     * For example, oneid and oneid-secret become "Basic " plus base64 of "oneid:oneid-secret".
     */
    private String basic(String clientId, String secret) {
        return "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gets a new admin token for every call and always sets a JSON content type, GET requests
     * included.
     */
    private ResultActions admin(MockHttpServletRequestBuilder request) throws Exception {
        Object adminToken = login("admin", "admin").get("access_token");
        return mockMvc.perform(request.header("Authorization", "Bearer " + adminToken).contentType(MediaType.APPLICATION_JSON));
    }

    private String createUser(String username, String password) throws Exception {
        return read(admin(post(USERS).content(userJson(username, password, "Name"))).andExpect(status().isOk())).get("id").toString();
    }

    /**
     * A HashMap again allows a null password, which Map.of would reject.
     */
    private String userJson(String username, String password, String name) throws Exception {
        Map<String, Object> user = new HashMap<>(Map.of("username", username, "name", name, "accountNonLocked", true));
        user.put("password", password);
        return objectMapper.writeValueAsString(user);
    }

    private String createClient(String clientId) throws Exception {
        return read(admin(post(CLIENTS).content(clientJson(clientId, "Client"))).andExpect(status().isOk())).get("clientSecret").toString();
    }

    /**
     * These grant types let the client be used by token() and by the secret rotation checks.
     */
    private String clientJson(String clientId, String clientName) throws Exception {
        return objectMapper.writeValueAsString(Map.of("clientId", clientId, "clientName", clientName, "scope", "read",
            "authorizedGrantTypes", "password,refresh_token"));
    }
}
