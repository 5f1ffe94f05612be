package uz.alva.oneidoauth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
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
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

@SpringBootTest
@AutoConfigureMockMvc
class OneidOauthApplicationTests {
    private static final String ADMIN_ID = "00000000-0000-0000-0000-000000000001";
    private static final String ADMIN_ROLE_ID = "00000000-0000-0000-0000-000000000001";
    private static final String USERS = "/api/r1/v1/admin/user";
    private static final String CLIENTS = "/api/r1/v1/admin/oauth-clients";
    private static final String ROLES = "/api/r1/v1/admin/user-role";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    void passwordLoginGivesClaimsAndRefusesBadCredentials() throws Exception {
        Map<String, Object> claims = claims(login("admin", "admin").get("access_token"));
        assertThat(claims).containsEntry("userId", ADMIN_ID).containsEntry("eimzo", false)
            .containsEntry("authorities", List.of("admin")).containsEntry("client_id", "oneid");
        tokenRequest("oneid", "oneid-secret", "admin", "wrong").andExpect(status().isBadRequest());
        tokenRequest("oneid", "oneid-secret", "nobody-" + UUID.randomUUID(), "admin").andExpect(status().isUnauthorized());
        tokenRequest("oneid", "oneid-secret", "", "admin").andExpect(status().isBadRequest());
    }

    @Test
    void refreshKeepsClaims() throws Exception {
        String refreshToken = login("admin", "admin").get("refresh_token").toString();
        Map<String, Object> refreshed = read(mockMvc.perform(post("/oauth/token").header("Authorization", basic("oneid", "oneid-secret"))
            .param("grant_type", "refresh_token").param("refresh_token", refreshToken)).andExpect(status().isOk()));
        assertThat(claims(refreshed.get("access_token")))
            .containsEntry("userId", ADMIN_ID).containsEntry("authorities", List.of("admin"));
    }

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
        admin(get(USERS + "/" + id)).andExpect(jsonPath("$.username").value(name)).andExpect(jsonPath("$.password").doesNotExist());
        admin(post(USERS).content(userJson("", "pw", "Name"))).andExpect(status().isBadRequest());
    }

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
        admin(get(CLIENTS + "/resources")).andExpect(jsonPath("$[0].data").value("resourceId"));
    }

    @Test
    void adminAttachesAndDetachesRoles() throws Exception {
        String name = "user-" + UUID.randomUUID();
        String id = createUser(name, "pw");
        String roles = "$.content[?(@.clientId == 'oneid')].";
        admin(get(ROLES).param("userId", id).param("page", "0").param("size", "100"))
            .andExpect(jsonPath(roles + "notAddedRoles[*].id", contains(ADMIN_ROLE_ID)));
        admin(put(ROLES + "/attach").param("userId", id).param("roleId", ADMIN_ROLE_ID));
        admin(get(ROLES).param("userId", id).param("page", "0").param("size", "100"))
            .andExpect(jsonPath(roles + "addedRoles[*].id", contains(ADMIN_ROLE_ID)));
        assertThat(claims(login(name, "pw").get("access_token"))).containsEntry("authorities", List.of("admin"));
        admin(put(ROLES + "/detach").param("userId", id).param("roleId", ADMIN_ROLE_ID));
        admin(get(ROLES).param("userId", id).param("page", "0").param("size", "100"))
            .andExpect(jsonPath(roles + "addedRoles[*]").isEmpty());
        assertThat(claims(login(name, "pw").get("access_token"))).doesNotContainKey("authorities");
    }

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
        jdbcTemplate.update("insert into roles (id, client_id, name, default_role) values (?, ?, 'admin', true)", UUID.randomUUID(), clientId);
        Object otherToken = token(clientId, secret, name, "pw").get("access_token");
        assertThat(claims(otherToken)).containsEntry("authorities", List.of("admin"));
        mockMvc.perform(get(USERS + "/" + ADMIN_ID).header("Authorization", "Bearer " + otherToken)).andExpect(status().isForbidden());
    }

    private ResultActions tokenRequest(String clientId, String secret, String username, String password) throws Exception {
        return mockMvc.perform(post("/oauth/token").header("Authorization", basic(clientId, secret))
            .param("grant_type", "password").param("username", username).param("password", password));
    }

    private Map<String, Object> login(String username, String password) throws Exception {
        return token("oneid", "oneid-secret", username, password);
    }

    private Map<String, Object> token(String clientId, String secret, String username, String password) throws Exception {
        return read(tokenRequest(clientId, secret, username, password).andExpect(status().isOk()));
    }

    private Map<String, Object> read(ResultActions result) throws Exception {
        return objectMapper.readValue(result.andReturn().getResponse().getContentAsString(), Map.class);
    }

    private Map<String, Object> claims(Object jwt) throws Exception {
        return objectMapper.readValue(Base64.getUrlDecoder().decode(jwt.toString().split("\\.")[1]), Map.class);
    }

    private String basic(String clientId, String secret) {
        return "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    private ResultActions admin(MockHttpServletRequestBuilder request) throws Exception {
        Object adminToken = login("admin", "admin").get("access_token");
        return mockMvc.perform(request.header("Authorization", "Bearer " + adminToken).contentType(MediaType.APPLICATION_JSON));
    }

    private String createUser(String username, String password) throws Exception {
        return read(admin(post(USERS).content(userJson(username, password, "Name"))).andExpect(status().isOk())).get("id").toString();
    }

    private String userJson(String username, String password, String name) throws Exception {
        Map<String, Object> user = new HashMap<>(Map.of("username", username, "name", name, "accountNonLocked", true));
        user.put("password", password);
        return objectMapper.writeValueAsString(user);
    }

    private String createClient(String clientId) throws Exception {
        return read(admin(post(CLIENTS).content(clientJson(clientId, "Client"))).andExpect(status().isOk())).get("clientSecret").toString();
    }

    private String clientJson(String clientId, String clientName) throws Exception {
        return objectMapper.writeValueAsString(Map.of("clientId", clientId, "clientName", clientName, "scope", "read",
            "authorizedGrantTypes", "password,refresh_token"));
    }
}
