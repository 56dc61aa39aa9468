/*
 * Stand-in for the provider's mobile API, which can't be had here. Plain JDK, on 127.0.0.1.
 * It decrypts each command with the app's key and IV (AES-128-CBC, zero padded, sent as hex in
 * cmd= or action=), answers the commands that VybeCallAPI sends from its own users, balances and
 * records, and prints what it would send to a phone.
 * Run it by itself: java stubs/MobileApiStub.java <port> [country code]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MobileApiStub implements HttpHandler {

    static final String KEY = "SECRET_KEY_HERE_";
    static final String IV = "IV_PLACEHOLDER__";
    static final double START_BALANCE = 20.00;
    static final double SMS_PRICE = 0.05;
    static final String[] BALANCE_CODES = { "*100#", "*124#" };

    /** Airtime packages by country prefix: currency, account dollars per unit, amounts. */
    static final Object[][] PACKAGES = {
        { "1", "USD", 1.0, new String[] { "5", "10", "20" } },
        { "44", "GBP", 1.3, new String[] { "5", "10", "20" } },
        { "234", "NGN", 0.0025, new String[] { "400", "750", "1500" } },
    };

    /** Call rates in dollars per minute by destination prefix. */
    static final Object[][] RATES = { { "1", 0.01 }, { "44", 0.02 }, { "447", 0.05 }, { "234", 0.08 } };

    static class User {
        String uuid, phone, sipPass, referral;
        double balance;
        final List<Object> refills = new ArrayList<>();
        final Map<String, Object> contacts = new LinkedHashMap<>();
    }

    private final HttpServer server;
    private final String countryCode;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, List<Object>> calls = new HashMap<>();

    private MobileApiStub(int port, String countryCode) throws IOException {
        this.countryCode = countryCode;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static MobileApiStub start(int port, String countryCode) throws IOException {
        return new MobileApiStub(port, countryCode);
    }

    public static void main(String[] args) throws IOException {
        MobileApiStub stub = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "44");
        System.out.println("Mobile API stand-in on " + stub.address() + "/api/mobile");
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String hex = form.containsKey("cmd") ? form.remove("cmd") : form.remove("action");
        Map<String, Object> reply;
        try {
            reply = answer(decrypt(hex).split("\\|", -1), form);
        } catch (Exception e) {
            reply = reply(8, "The command could not be read");
        }
        byte[] body = toJson(reply).getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String decrypt(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(IV.getBytes()));
        byte[] text = cipher.doFinal(data);
        int end = text.length;
        while (end > 0 && text[end - 1] == 0) {
            end--;
        }
        return new String(text, 0, end, StandardCharsets.UTF_8);
    }

    /** parts: uuid, phone, epoch, command, arguments. */
    private Map<String, Object> answer(String[] parts, Map<String, String> form) {
        String phone = parts[1];
        String command = parts[3];
        String[] args = Arrays.copyOfRange(parts, 4, parts.length);
        switch (command) {
        case "get_country_code":
            return reply(0, "Country code found", "country_code", countryCode);
        case "get_new_user_phone_verification_pin":
        case "get_phone_verification_pin_thru_voice_callback":
            if (!phone.matches("\\d{8,15}")) {
                return reply(1, "The phone number is not valid");
            }
            boolean byVoice = command.endsWith("voice_callback");
            System.out.println((byVoice ? "Call to +" : "SMS to +") + phone + ": verification pin: " + args[0]);
            if (byVoice) {
                calls.computeIfAbsent(phone, p -> new ArrayList<>())
                        .add(map("destination", "+" + phone, "type", "PIN callback", "cost", "0.00"));
            }
            return reply(0, byVoice ? "You will be called with your PIN shortly" : "Your PIN has been sent by SMS");
        case "register_new_user":
            return register(phone, args[0], args[1]);
        }
        User user = users.get(phone);
        if (user == null || !user.uuid.equals(parts[0])) {
            return reply(2, "Unknown user or session");
        }
        switch (command) {
        case "send_sms_msg": {
            String msg = String.join("|", Arrays.copyOfRange(args, 1, args.length));
            int count = msg.length() <= 160 ? 1 : (msg.length() + 152) / 153;
            if (!charge(user, count * SMS_PRICE)) {
                return reply(3, "Your balance is too low to send this SMS");
            }
            System.out.println("SMS from +" + phone + " to " + args[0] + ": " + msg);
            return reply(0, "SMS sent to " + args[0], "balance", money(user.balance));
        }
        case "get_sms_inv":
            return reply(0, "Invitation ready", "invite_msg",
                    "Call and text me for less with CallApp: " + user.referral, "refferal_url", user.referral);
        case "send_sms_invite": {
            String msg = String.join("|", Arrays.copyOfRange(args, 1, args.length - 1));
            String ref = args[args.length - 1];
            String[] recipients = args[0].replaceAll("[\\[\\]\"\\\\]", "").split(",");
            for (String recipient : recipients) {
                System.out.println("Invitation from +" + phone + " to " + recipient + ": " + (msg.contains(ref) ? msg : msg + " " + ref));
            }
            return reply(0, "Invitation sent to " + recipients.length + " friend(s)");
        }
        case "get_topup_packages": {
            Object[] country = longestPrefix(PACKAGES, args[0]);
            if (country == null) {
                return reply(4, "There are no airtime packages for this country");
            }
            return reply(0, "Packages found", "currency", country[1], "package", Arrays.asList((String[]) country[3]));
        }
        case "offnet_share_credit": {
            Object[] country = longestPrefix(PACKAGES, args[0]);
            if (country == null || !Arrays.asList((String[]) country[3]).contains(args[1])) {
                return reply(5, "This amount can't be sent to this number");
            }
            if (!charge(user, Double.parseDouble(args[1]) * (Double) country[2])) {
                return reply(3, "Your balance is too low to send this airtime");
            }
            System.out.println("Airtime from +" + phone + " to " + args[0] + ": " + country[1] + " " + args[1]);
            return reply(0, "Airtime sent to " + args[0], "balance", money(user.balance));
        }
        case "get_balance":
            return reply(0, "Balance found", "balance", money(user.balance), "currency", "USD");
        case "get_destination_call_cost": {
            Object[] rate = longestPrefix(RATES, args[0]);
            if (rate == null) {
                return reply(6, "There is no rate for this destination");
            }
            return reply(0, "Rate found", "rate", money((Double) rate[1]), "currency", "USD");
        }
        case "GETREFILLHISTORY":
            return reply(0, "Refill history", "history", user.refills);
        case "GETCALLHISTORY":
            return reply(0, "Call history", "history", calls.getOrDefault(phone, new ArrayList<>()));
        case "POSTCONTACTS":
            user.contacts.putAll(form);
            return reply(0, form.size() + " contact(s) stored");
        case "GETCONTACTS":
            return reply(0, "Contacts", "contacts", user.contacts);
        case "run_ussd":
            if (!Arrays.asList(BALANCE_CODES).contains(args[0])) {
                return reply(7, "This USSD code is not supported");
            }
            return reply(0, "Your balance is USD " + money(user.balance));
        default:
            return reply(9, "Unknown command");
        }
    }

    private Map<String, Object> register(String phone, String iso, String email) {
        if (phone.isEmpty() || email.isEmpty()) {
            return reply(1, "A phone number and an email address are needed");
        }
        User user = users.get(phone);
        if (user == null) {
            user = new User();
            user.uuid = UUID.randomUUID().toString();
            user.phone = phone;
            user.sipPass = UUID.randomUUID().toString().substring(0, 8);
            user.referral = "http://" + address() + "/r/" + phone;
            user.balance = START_BALANCE;
            user.refills.add(map("amount", money(START_BALANCE), "type", "Welcome credit"));
            users.put(phone, user);
            System.out.println("Account for +" + phone + " (" + iso + ") sent to " + email);
        }
        return reply(0, "Account ready", "sip_user", user.phone, "sip_pass", user.sipPass, "uuid", user.uuid,
                "sip_server_ip", address(), "balance", money(user.balance));
    }

    private static boolean charge(User user, double amount) {
        if (user.balance < amount) {
            return false;
        }
        user.balance -= amount;
        return true;
    }

    private static Object[] longestPrefix(Object[][] table, String number) {
        String digits = number.replaceAll("\\D", "");
        Object[] found = null;
        for (Object[] row : table) {
            if (digits.startsWith((String) row[0]) && (found == null || ((String) row[0]).length() > ((String) found[0]).length())) {
                found = row;
            }
        }
        return found;
    }

    private static String money(double amount) {
        return String.format(java.util.Locale.US, "%.2f", amount);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> reply(int errorCode, String text, Object... more) {
        Map<String, Object> reply = map("error_code", errorCode, "response_txt", text);
        reply.putAll(map(more));
        return reply;
    }

    static String toJson(Object value) {
        StringBuilder json = new StringBuilder();
        if (value instanceof Map) {
            json.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.append(json.length() > 1 ? "," : "").append(toJson(entry.getKey())).append(':').append(toJson(entry.getValue()));
            }
            json.append('}');
        } else if (value instanceof List) {
            json.append('[');
            for (Object item : (List<?>) value) {
                json.append(json.length() > 1 ? "," : "").append(toJson(item));
            }
            json.append(']');
        } else if (value instanceof Number) {
            json.append(value);
        } else {
            json.append('"');
            for (char c : value.toString().toCharArray()) {
                json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            json.append('"');
        }
        return json.toString();
    }
}
