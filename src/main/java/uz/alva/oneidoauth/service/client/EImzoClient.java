/*
 * Sends a signed document to the E-IMZO server set by custom.eimzo.url and maps its JSON answer
 * onto EImzoMainResponse. One RestTemplate is built in the constructor and used for every call.
 */
package uz.alva.oneidoauth.service.client;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/** HTTP client of the E-IMZO server: posts the base64 PKCS#7 and reads the verification answer. */
@Component
public class EImzoClient {
    /**
     * The tests look this field up by the name restTemplate through reflection and bind a mock
     * server to it, so renaming it breaks them.
     */
    private final RestTemplate restTemplate;
    private final String url;

    public EImzoClient(RestTemplateBuilder restTemplateBuilder, @Value("${custom.eimzo.url}") String url) {
        this.restTemplate = restTemplateBuilder.build();
        this.url = url;
    }

    /**
     * Posts the string unchanged as a text/plain body. With RestTemplate's default error handling,
     * a 4xx or 5xx answer throws instead of returning.
     */
    public EImzoMainResponse verify(String pkcs7) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        return restTemplate.postForObject(url, new HttpEntity<>(pkcs7, headers), EImzoMainResponse.class);
    }
}
