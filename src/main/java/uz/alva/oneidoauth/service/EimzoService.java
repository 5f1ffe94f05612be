/*
 * Handles EImzo sign-in with one-time tokens. getUUID stores a random token, and verifyLogin
 * accepts a signed document whose Base64 content is that token, deleting the token on use. After
 * the client reports a verified signature, the signer's pnfl and optional juridicInn find or
 * create a matching UserEntity. A scheduled job deletes stored tokens by creation date, so getUUID
 * must come before verifyLogin and the token must be used before it is cleaned away.
 */
package uz.alva.oneidoauth.service;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import uz.alva.oneidoauth.dto.oauth2.UserRequest;
import uz.alva.oneidoauth.entity.TimedUUIDEntity;
import uz.alva.oneidoauth.entity.UserEntity;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;
import uz.alva.oneidoauth.repository.TimedUUIDRepository;
import uz.alva.oneidoauth.repository.UserRepository;
import uz.alva.oneidoauth.service.client.EImzoClient;
import uz.alva.oneidoauth.service.client.EImzoMainResponse;

@Service
public class EimzoService {
    private final TimedUUIDRepository timedUUIDRepository;
    private final EImzoClient eImzoClient;
    private final UserRepository userRepository;
    /**
     * Used only to pick the numeric suffix of usernames created for juridic logins.
     */
    private final Random random = new Random();

    public EimzoService(TimedUUIDRepository timedUUIDRepository, EImzoClient eImzoClient, UserRepository userRepository) {
        this.timedUUIDRepository = timedUUIDRepository;
        this.eImzoClient = eImzoClient;
        this.userRepository = userRepository;
    }


    /**
     * Both success and verified must hold. A verified signature whose token is unknown or already
     * used gives session.expired, and every other failure gives error.eimzo.
     */
    public AbstractMap.SimpleEntry<UserEntity, EImzoMainResponse> verifyLogin(String encodedText) {
        EImzoMainResponse eimzoResponse = eImzoClient.verify(encodedText);
        if(eimzoResponse.getSuccess() && eimzoResponse.getVerified()) {
            if(verifyUUID(eimzoResponse.getDocumentBase64())) {
                UserEntity userEntity = createOrUpdateUser(eimzoResponse);
                return new AbstractMap.SimpleEntry<>(userEntity, eimzoResponse);
            } else {
                throw new ExceptionWithHttpStatusCode("session.expired");
            }
        }
        throw new ExceptionWithHttpStatusCode("error.eimzo");
    }

    /**
     * Deletes the matching token row when it is found, so a second login with the same signed
     * document finds nothing and returns false.
     */
    private Boolean verifyUUID(String base64UUID) {
        // The decoded bytes are turned into text with the platform default charset, not the UTF-8
        // used for the input.
        String uuid = new String(Base64.getDecoder().decode(base64UUID.getBytes(StandardCharsets.UTF_8)));
        Optional<TimedUUIDEntity> uuidOptional = timedUUIDRepository.findById(uuid);
        if(uuidOptional.isPresent()) {
            timedUUIDRepository.delete(uuidOptional.get());
            return true;
        } else {
            return false;
        }
    }

    public String getUUID() {
        return timedUUIDRepository.save(new TimedUUIDEntity(UUID.randomUUID().toString())).getId();
    }

    /**
     * Lookup and username are separate. The lookup uses pnfl plus juridicInn, or pnfl with a null
     * juridicInn, while the username only matters when a new user is created.
     */
    protected UserEntity createOrUpdateUser(EImzoMainResponse eImzoMainResponse) {
        String username = eImzoMainResponse.getPersonalPnfl();

        if(eImzoMainResponse.getJuridicInn() != null) {
            // Example: pnfl P with juridicInn J gives a username such as P_J_137, with the suffix
            // drawn from 0 to 200 inclusive. Without a juridicInn the username is the bare pnfl.
            username += "_" + eImzoMainResponse.getJuridicInn() + "_" + random.nextInt(201);
        }

        Optional<UserEntity> userOptional;
        if(eImzoMainResponse.getJuridicInn() != null) {
            userOptional = userRepository.findFirstByPnflAndJuridicInn(eImzoMainResponse.getPersonalPnfl(), eImzoMainResponse.getJuridicInn());
        } else {
            userOptional = userRepository.findFirstByPnflAndJuridicInnIsNull(eImzoMainResponse.getPersonalPnfl());
        }

        if(userOptional.isEmpty()) {
            // A random UUID string goes in as the password argument, and the same value is set
            // again on the entity before saving.
            UserRequest userReq = new UserRequest(
                eImzoMainResponse.getName(), eImzoMainResponse.getSurname(),
                username, UUID.randomUUID().toString(), null, eImzoMainResponse.getPersonalPnfl(),
                eImzoMainResponse.getPersonalInn(), new HashMap<>(), true, eImzoMainResponse.getJuridicInn()
            );
            UserEntity userEntity = new UserEntity(userReq);
            userEntity.setPassword(userReq.getPassword());
            userEntity = userRepository.save(userEntity);
            // Reloads the saved user by id, so the method returns what findById yields rather than
            // the save result.
            userOptional = userRepository.findById(userEntity.getId());
        }

        // Reached only if that reload finds nothing, and it surfaces as internal.error.
        if(userOptional.isEmpty()) {
            throw new ExceptionWithHttpStatusCode("internal.error");
        }
        return userOptional.get();
    }

    /**
     * Runs five minutes (300000 ms) after the previous run ends and passes a cutoff ten minutes
     * before now. At 12:10 the cutoff is 12:00, and which rows go depends on the repository's
     * deleteByCreatedDate query.
     */
    @Scheduled(fixedDelay = 5 * 60 * 1000)
    public void clean() {
        Date date = new Date(System.currentTimeMillis() - 10 * 60 * 1000);
        timedUUIDRepository.deleteByCreatedDate(date);
    }
}
