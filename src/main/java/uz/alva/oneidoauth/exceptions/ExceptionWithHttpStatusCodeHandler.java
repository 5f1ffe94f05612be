/*
 * Turns any ExceptionWithHttpStatusCode that escapes a controller into a response with the
 * exception's status and a MessageResponse body holding its message, for example status 404 with
 * client.not.found.
 */
package uz.alva.oneidoauth.exceptions;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import uz.alva.oneidoauth.dto.oauth2.MessageResponse;

@RestControllerAdvice
public class ExceptionWithHttpStatusCodeHandler {

    @ExceptionHandler(ExceptionWithHttpStatusCode.class)
    public ResponseEntity<MessageResponse> handle(ExceptionWithHttpStatusCode e) {
        return ResponseEntity.status(e.getStatus()).body(new MessageResponse(e.getMessage()));
    }
}
