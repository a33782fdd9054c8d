/*
 * Stand-in for the account server behind SetupActivity.baseUrl and for its SMS gateway: a small
 * HTTP server on loopback that answers the setup requests of SetupActivity. It prints each SMS on
 * standard output instead of sending it.
 *
 * Run: java stubs/AccountServer.java PORT ACCOUNT...   (PORT 0 takes a free port)
 * ACCOUNT is name:password or name:password:mobile.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {

    static class Account {
        String password, mobile, tan, secret;
    }

    static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    static final String ID_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final SecureRandom random = new SecureRandom();
    static final Map<String, Account> accounts = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split(":", 3);
            Account account = new Account();
            account.password = parts[1];
            account.mobile = parts.length > 2 ? parts[2] : null;
            accounts.put(parts[0], account);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = answer(body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("listening on http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/");
    }

    static synchronized String answer(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        Account account = accounts.get(form.get("name"));
        if (account == null || !account.password.equals(form.get("passwd"))) {
            return "{\"error\":\"wrong user or password\"}";
        }
        if (form.containsKey("smsTan")) {
            if (account.tan == null || !account.tan.equals(form.get("smsTan"))) {
                return "{\"error\":\"wrong tan\"}";
            }
            account.tan = null;
            account.secret = randomString(BASE32, 16);
            return "{\"response\":\"" + account.secret + "\"}";
        }
        if (form.containsKey("UObjmobile")) {
            if (!form.get("UObjmobile").matches("\\+?[0-9]{6,15}")) {
                return "{\"error\":\"invalid mobile number\"}";
            }
            account.mobile = form.get("UObjmobile");
        }
        else if (account.mobile == null) {
            return "{\"error\":\"no mobile number\"}";
        }
        // In place of the SMS gateway: one line for each SMS.
        account.tan = randomString("0123456789", 6);
        String id = randomString(ID_CHARACTERS, 3);
        System.out.println("SMS to " + account.mobile + ": TAN " + account.tan + " id " + id);
        return "{\"id\":\"" + id + "\"}";
    }

    static String randomString(String characters, int length) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            result.append(characters.charAt(random.nextInt(characters.length())));
        }
        return result.toString();
    }
}
