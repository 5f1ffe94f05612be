/*
 * Manages OAuth client registrations on top of the JPA repository. Creating a client and
 * regenerating its secret both go through withNewSecret. That method makes a random UUID secret,
 * stores only its encoded hash and returns the plain value once in the response; update and the
 * read methods return a null secret. Unknown ids raise a 404 client.not.found, and creating an id
 * that already exists raises a 400 client.exists.
 */
package uz.alva.oneidoauth.service;

import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

import uz.alva.oneidoauth.dto.oauth2.OauthClientDetailsRequest;
import uz.alva.oneidoauth.dto.oauth2.OauthClientDetailsResponse;
import uz.alva.oneidoauth.entity.OauthClientDetailsEntity;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;
import uz.alva.oneidoauth.repository.OauthClientDetailsRepository;

@Service
public class OauthClientDetailsService {
    private final OauthClientDetailsRepository oauthClientDetailsRepository;
    private final PasswordEncoder encoder;

    public OauthClientDetailsService(OauthClientDetailsRepository oauthClientDetailsRepository, PasswordEncoder encoder) {
        this.oauthClientDetailsRepository = oauthClientDetailsRepository;
        this.encoder = encoder;
    }

    public OauthClientDetailsResponse create(OauthClientDetailsRequest request) {
        if (oauthClientDetailsRepository.existsById(request.getClientId())) {
            throw new ExceptionWithHttpStatusCode("client.exists");
        }
        return withNewSecret(new OauthClientDetailsEntity(request));
    }

    public OauthClientDetailsResponse update(String clientId, OauthClientDetailsRequest request) {
        OauthClientDetailsEntity client = find(clientId);
        client.update(request);
        // The secret is passed as null here, so an update never reveals or changes the stored
        // hash.
        return new OauthClientDetailsResponse(oauthClientDetailsRepository.save(client), null);
    }

    public OauthClientDetailsResponse regenerateSecret(String clientId) {
        return withNewSecret(find(clientId));
    }

    public OauthClientDetailsResponse getByClientId(String clientId) {
        return new OauthClientDetailsResponse(find(clientId), null);
    }

    public Page<OauthClientDetailsResponse> all(Pageable pageable, String searchText) {
        // A null search text lists every client page by page. Otherwise a client matches when its
        // id or name contains the text, ignoring case; for example, Web matches the client id
        // webapp.
        Page<OauthClientDetailsEntity> page = searchText == null ? oauthClientDetailsRepository.findAll(pageable)
            : oauthClientDetailsRepository.findAllByClientIdContainingIgnoreCaseOrClientNameContainingIgnoreCase(searchText, searchText, pageable);
        return page.map(client -> new OauthClientDetailsResponse(client, null));
    }

    private OauthClientDetailsResponse withNewSecret(OauthClientDetailsEntity client) {
        // The plain secret exists only in this call and the returned response, while the database
        // keeps the encoder's hash. A lost secret can therefore only be replaced by regenerating
        // it.
        String secret = UUID.randomUUID().toString();
        client.setClientSecret(encoder.encode(secret));
        return new OauthClientDetailsResponse(oauthClientDetailsRepository.save(client), secret);
    }

    private OauthClientDetailsEntity find(String clientId) {
        return oauthClientDetailsRepository.findById(clientId)
            .orElseThrow(() -> new ExceptionWithHttpStatusCode("client.not.found", HttpStatus.NOT_FOUND));
    }
}
