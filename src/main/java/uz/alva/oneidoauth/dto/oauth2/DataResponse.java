/*
 * Immutable JSON envelope that carries a single string under the data property.
 */
package uz.alva.oneidoauth.dto.oauth2;

public class DataResponse {
    private final String data;

    public DataResponse(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
