/*
 * Stand-in for the E-IMZO signature server, which can't be had here; JDK only. Start it with
 *   java --add-exports java.base/sun.security.pkcs=ALL-UNNAMED stubs/eimzo/EImzoServer.java [port, default 8090]
 * POST /verify takes a base64 PKCS#7 (signed data with its content attached), checks the signature with the
 * certificate in it, and answers the JSON that EImzoClient reads: success=false for input it can't read,
 * verified=false for a bad signature, documentBase64 = base64 of the signed content. No certificate chain
 * is checked. The signer certificate's subject attributes give:
 *   GN (givenName, 2.5.4.42)                     -> name
 *   SN (surname, 2.5.4.4)                        -> surname
 *   serialNumber (2.5.4.5)                       -> personalPnfl
 *   UID (0.9.2342.19200300.100.1.1)              -> personalInn
 *   organizationIdentifier (2.5.4.97)            -> juridicInn
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;

public class EImzoServer {
    private static final Map<String, String> SUBJECT_FIELDS = Map.of(
        "2.5.4.42", "name", "2.5.4.4", "surname", "2.5.4.5", "personalPnfl",
        "0.9.2342.19200300.100.1.1", "personalInn", "2.5.4.97", "juridicInn");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/verify", exchange -> {
            byte[] answer = verify(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("E-IMZO stand-in on port " + port);
    }

    static String verify(String pkcs7Base64) {
        Map<String, String> fields = new HashMap<>();
        SignerInfo[] signers;
        try {
            PKCS7 pkcs7 = new PKCS7(Base64.getMimeDecoder().decode(pkcs7Base64.trim()));
            signers = pkcs7.verify();
            fields.put("documentBase64", Base64.getEncoder().encodeToString(pkcs7.getContentInfo().getData()));
            if (signers != null) {
                // the subject in RFC 2253 form, each attribute named by its field; escaped commas stay in values
                String subject = signers[0].getCertificate(pkcs7).getSubjectX500Principal()
                    .getName(X500Principal.RFC2253, SUBJECT_FIELDS);
                for (String attribute : subject.split("(?<!\\\\)[,+]")) {
                    String[] pair = attribute.split("=", 2);
                    if (SUBJECT_FIELDS.containsValue(pair[0])) {
                        fields.put(pair[0], pair[1].replaceAll("\\\\(.)", "$1"));
                    }
                }
            }
        } catch (Exception e) {
            return "{\"success\":false,\"verified\":false}";
        }
        StringBuilder json = new StringBuilder("{\"success\":true,\"verified\":" + (signers != null));
        fields.forEach((key, value) -> json.append(",\"").append(key).append("\":\"")
            .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"'));
        return json.append('}').toString();
    }
}
