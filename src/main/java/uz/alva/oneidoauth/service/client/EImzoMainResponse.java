/*
 * Holds the E-IMZO server's verification answer. Jackson fills the private fields directly,
 * because there are no setters, and callers read them only through the getters.
 */
package uz.alva.oneidoauth.service.client;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Field visibility ANY lets Jackson write the private fields, and unknown keys in the answer are
 * skipped instead of failing deserialization.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EImzoMainResponse {
    /**
     * Boxed Booleans stay null when the answer leaves out the key, so callers can get null as well
     * as true or false.
     */
    private Boolean success;
    private Boolean verified;
    private String documentBase64;
    private String personalPnfl;
    private String personalInn;
    private String juridicInn;
    private String name;
    private String surname;

    public Boolean getSuccess() {
        return success;
    }

    public Boolean getVerified() {
        return verified;
    }

    public String getDocumentBase64() {
        return documentBase64;
    }

    public String getPersonalPnfl() {
        return personalPnfl;
    }

    public String getPersonalInn() {
        return personalInn;
    }

    public String getJuridicInn() {
        return juridicInn;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }
}
