package com.dalrivia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stand-in for DalriVia's sign-in service, for tests and local runs only.
 *
 * It answers the pages SignInActivity posts to (base + "/apps/dalrivia/" + page) and the
 * web sign-in query page, on 127.0.0.1 only. All state (soft-tokens, accounts, pending
 * codes) lives in this object's memory; nothing is written to disk. Codes are "sent" by printing
 * one line on the given PrintStream:
 *   TEXT to +1 5551234567: DalriVia code 123456
 *   CALL to +1 5551234567: DalriVia code 123456
 *   MAIL to a@b.example: DalriVia code 123456
 * It is not a sign-in service: no persistence, no real delivery, no rate limits beyond
 * three wrong codes/answers per token. EncData and Trigger are opaque and not checked.
 */
public class SignInServer {
    private static final String[] QUESTIONS = {
        "What was the name of your first pet?",
        "In what city were you born?",
        "What was the name of your first school?",
        "What is your favorite book?"
    };
    private static final int MAX_FAILURES = 3;

    private static class Account {
        String email, name, countryCode, phone, question, answer;
    }

    private static class Token {
        String id;              // undashed, upper-case hex
        String email;           // lower-case
        int cnt = 1;            // session count
        boolean verified;
        boolean createdAccount; // this token created the account and has not verified yet
        boolean resetting;      // a PIN reset is waiting for verification
        boolean resetVerified;  // the last PIN reset was verified (cnt was incremented)
        int failures;
        String phoneCode, emailCode;
    }

    private final PrintStream out;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Token> tokens = new HashMap<String, Token>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private HttpServer server;
    private String base;

    public SignInServer(PrintStream out) {
        this.out = out;
    }

    /** Binds 127.0.0.1 on a free port and returns "http://127.0.0.1:<port>". */
    public synchronized String start() throws IOException {
        if (server != null)
            throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String raw = readAll(ex.getRequestBody());
        if (path.endsWith("/websignin/query")) {
            String sid = "02" + hex(5);
            String json = "[{\"SID\":\"" + sid + "\",\"SSLOCATION\":\"" + base + "/websignin/session/" + sid + "\"}]";
            send(ex, 200, "application/json; charset=UTF-8", json);
            return;
        }
        String page = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> reply = new LinkedHashMap<String, String>();
        synchronized (this) {
            if (!isKnownPage(page)) {
                send(ex, 404, "text/plain; charset=UTF-8", "Not Found");
                return;
            }
            try {
                Map<String, String> form = parseForm(raw);
                if (str(form.get("hashmarker")).isEmpty())
                    throw new IllegalArgumentException("A hashmarker is required.");
                answer(page, form, reply);
            } catch (IllegalArgumentException e) { // a refusal, or a malformed form
                reply.clear();
                reply.put("Error", e.getMessage() == null ? "Bad request." : e.getMessage());
            }
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : reply.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            body.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        send(ex, 200, "text/plain; charset=UTF-8", body.toString());
    }

    private static boolean isKnownPage(String page) {
        return page.equals("request-soft-token.php") || page.equals("query-soft-token.php")
            || page.equals("create-account.php") || page.equals("start-phone-verify.php")
            || page.equals("start-email-verify.php") || page.equals("check-phone-verify.php")
            || page.equals("check-email-verify.php") || page.equals("check-user-answer.php")
            || page.equals("initiate-reset-pin.php") || page.equals("remove-soft-token.php");
    }

    /** Fills reply for a known page; throws IllegalArgumentException for a refusal (Error=...). */
    private void answer(String page, Map<String, String> f, Map<String, String> reply) {
        if (page.equals("request-soft-token.php")) {
            String email = lower(f.get("email"));
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new IllegalArgumentException("A valid email address is required.");
            Token t = new Token();
            do {
                t.id = hex(5);
            } while (t.id.equals("FFFFFFFFFF") || tokens.containsKey(t.id));
            t.email = email;
            tokens.put(t.id, t);
            reply.put("softtoken", t.id.replaceAll("(..)(?!$)", "$1-"));
            reply.put("cnt", Integer.toHexString(t.cnt));
            return;
        }
        if (page.equals("query-soft-token.php")) {
            Token t = tokens.get(key(f.get("softtoken")));
            Account a = (t == null) ? null : accounts.get(t.email);
            if (t == null) {
                reply.put("Status", "Token Not Found");
            } else if (t.failures >= MAX_FAILURES) {
                reply.put("Status", "Recovery Required");
            } else if (a == null) {
                reply.put("Status", "Account Creation Required");
                StringBuilder json = new StringBuilder("[");
                for (int i = 0; i < QUESTIONS.length; i++)
                    json.append(i == 0 ? "" : ",").append('"').append(QUESTIONS[i]).append('"');
                reply.put("QuestionList", json.append(']').toString());
            } else if (t.verified) {
                reply.put("Status", "Active");
                if ("1".equals(f.get("ResetPIN")) && t.resetVerified)
                    reply.put("cnt", Integer.toHexString(t.cnt));
            } else if (t.createdAccount && !t.resetting) {
                reply.put("Status", "Phone Verification Required");
            } else {
                reply.put("Status", "Verification Required");
                reply.put("PhoneTest", a.phone.isEmpty() ? "0" : "1");
                reply.put("EmailTest", "1");
                if (!a.question.isEmpty())
                    reply.put("QuestionText", a.question);
            }
            return;
        }
        Token t = tokens.get(key(f.get("softtoken")));
        if (t == null)
            throw new IllegalArgumentException("The Soft-Token was not found.");
        if (page.equals("remove-soft-token.php")) {
            String email = lower(f.get("email"));
            if (!email.isEmpty() && !email.equals(t.email))
                throw new IllegalArgumentException("The email does not match the Soft-Token.");
            tokens.remove(t.id);
            reply.put("result", "1");
            return;
        }
        if (page.equals("create-account.php")) {
            if (accounts.containsKey(t.email))
                throw new IllegalArgumentException("An account already exists for " + t.email + ".");
            if (!lower(f.get("email")).equals(t.email))
                throw new IllegalArgumentException("The email does not match the Soft-Token.");
            Account a = new Account();
            a.email = t.email;
            a.name = str(f.get("name"));
            a.countryCode = str(f.get("country_code"));
            a.phone = str(f.get("phone")).trim();
            a.question = str(f.get("question")).trim();
            a.answer = str(f.get("answer")).trim();
            if (a.question.isEmpty() || a.answer.isEmpty())
                a.question = a.answer = "";
            accounts.put(a.email, a);
            t.createdAccount = true;
            reply.put("result", "1");
            return;
        }
        Account a = accounts.get(t.email);
        if (a == null)
            throw new IllegalArgumentException("No account exists for " + t.email + ".");
        if (page.equals("initiate-reset-pin.php")) {
            if (!lower(f.get("email")).equals(t.email))
                throw new IllegalArgumentException("The email does not match the Soft-Token.");
            t.verified = false;
            t.resetting = true;
            t.resetVerified = false;
            reply.put("EncData", hex(16));
            return;
        }
        if (t.failures >= MAX_FAILURES)
            throw new IllegalArgumentException("Account recovery is required.");
        if (page.equals("start-phone-verify.php")) {
            if (a.phone.isEmpty())
                throw new IllegalArgumentException("There is no phone number on file for this account.");
            t.phoneCode = code();
            String how = "1".equals(f.get("VerifyMethod")) ? "CALL" : "TEXT";
            print(how + " to " + a.countryCode + " " + a.phone + ": DalriVia code " + t.phoneCode);
            reply.put("EncData", hex(16));
            reply.put("Trigger", hex(8));
        } else if (page.equals("start-email-verify.php")) {
            t.emailCode = code();
            print("MAIL to " + a.email + ": DalriVia code " + t.emailCode);
            reply.put("EncData", hex(16));
        } else if (page.equals("check-phone-verify.php")) {
            boolean resetBefore = t.resetting;
            boolean ok = check(t, t.phoneCode != null && t.phoneCode.equals(str(f.get("UserCode")).trim()));
            reply.put("result", ok ? "1" : "0");
            if (ok && resetBefore) {
                reply.put("softtoken", t.id);
                reply.put("cnt", Integer.toHexString(t.cnt));
            }
        } else if (page.equals("check-email-verify.php")) {
            boolean ok = check(t, t.emailCode != null && t.emailCode.equals(str(f.get("UserCode")).trim()));
            reply.put("result", ok ? "1" : "0");
        } else if (page.equals("check-user-answer.php")) {
            if (a.question.isEmpty())
                throw new IllegalArgumentException("There is no security question on file for this account.");
            boolean ok = check(t, a.answer.equalsIgnoreCase(str(f.get("Answer")).trim()));
            reply.put("result", ok ? "1" : "0");
        }
    }

    /** Records the outcome of a code or answer check for the token. */
    private boolean check(Token t, boolean ok) {
        if (!ok) {
            t.failures++;
            return false;
        }
        t.failures = 0;
        t.verified = true;
        t.createdAccount = false;
        t.phoneCode = t.emailCode = null;
        if (t.resetting) {
            t.resetting = false;
            t.resetVerified = true;
            t.cnt++;
        }
        return true;
    }

    private void print(String line) {
        out.println(line);
        out.flush();
    }

    private String code() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++)
            sb.append(String.format("%02X", random.nextInt(256)));
        return sb.toString();
    }

    private static String key(String softtoken) {
        return str(softtoken).replace("-", "").trim().toUpperCase();
    }

    private static String str(String s) {
        return (s == null) ? "" : s;
    }

    private static String lower(String s) {
        return str(s).trim().toLowerCase();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = (eq < 0) ? pair : pair.substring(0, eq);
            String v = (eq < 0) ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; )
            buf.write(b, 0, n);
        return new String(buf.toByteArray(), "UTF-8");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
