/*
 * Unchecked exception carrying a message key and the HTTP status that the advice handler turns
 * into the response code. The one-argument constructor defaults to 400 Bad Request.
 */
package uz.alva.oneidoauth.exceptions;

import org.springframework.http.HttpStatus;

public class ExceptionWithHttpStatusCode extends RuntimeException {
    private final HttpStatus status;

    public ExceptionWithHttpStatusCode(String message) {
        this(message, HttpStatus.BAD_REQUEST);
    }

    public ExceptionWithHttpStatusCode(String message, HttpStatus status) {
        super(message);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
