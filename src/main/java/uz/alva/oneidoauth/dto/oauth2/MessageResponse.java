/*
 * Immutable JSON body carrying one message string, such as success or an error key like
 * user.exists.
 */
package uz.alva.oneidoauth.dto.oauth2;

public class MessageResponse {
    private final String message;

    public MessageResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
