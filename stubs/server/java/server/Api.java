// Stand-in for the app's backend server, which can't be had here: the API services under /api/,
// each reading the request JSON the app sends and answering with the keys and types the app reads
// (shared/SERVER.md). Catalogue data comes from catalogue.json and providers.json.
package server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import server.StubServer.Contact;
import server.StubServer.Emergency;
import server.StubServer.Journey;
import server.StubServer.User;

final class Api {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern E164 = Pattern.compile("\\+[1-9][0-9]{7,14}");
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{9,15}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern DURATION = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?");
    private static final int MAX_CONTACTS = 5;

    /** A failed call: the envelope's error_code, user_message and, for 902, validation_errors. */
    static final class Failure extends RuntimeException {
        final int code;
        final List<String> errors;

        Failure(int code, String message, List<String> errors) {
            super(message);
            this.code = code;
            this.errors = errors;
        }
    }

    private final StubServer s;
    final Map<String, Object> catalogue = load("/catalogue.json");
    final List<Map<String, Object>> providers = load("/providers.json");
    /** Facebook's side: its accounts, each with the access token its sign-in gives and the number a later sign-in verified, if any. */
    final List<Map<String, Object>> facebookAccounts = load("/facebook.json");

    Api(StubServer s) {
        this.s = s;
    }

    @SuppressWarnings("unchecked")
    private static <T> T load(String resource) {
        try (InputStream in = Api.class.getResourceAsStream(resource)) {
            return (T) JSON.readValue(in, Object.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    static String toJson(Object reply) {
        try {
            return reply == null ? null : JSON.writeValueAsString(reply);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String newToken() {
        return String.format("%016x%016x", RANDOM.nextLong(), RANDOM.nextLong());
    }

    /** The reply to a service, a top-level list for sync_auto_activators_data, null if unknown. */
    @SuppressWarnings("unchecked")
    Object call(String service, String requestJson) {
        synchronized (s) {
            Object reply;
            try {
                Map<String, Object> q = requestJson == null ? null : JSON.readValue(requestJson, Map.class);
                if (q == null) throw new Failure(400, "The request could not be read.", null);
                reply = dispatch(service, q);
            } catch (IOException e) {
                reply = envelope(new Failure(400, "The request could not be read.", null));
            } catch (Failure f) {
                reply = envelope(f);
            }
            Object success = reply instanceof Map ? ((Map<?, ?>) reply).get("success") : "list";
            StubServer.LOG.info("POST /api/" + service + " -> success " + success);
            return reply;
        }
    }

    private Object dispatch(String service, Map<String, Object> q) {
        switch (service) {
            case "sign_in": return signIn(q);
            case "verify_mobile": return verifyMobile(q);
            case "resend_mobile_verification": return resendPin(q);
            case "facebook_sign_in": return facebookSignIn(q);
            case "facebook_verify_mobile": return facebookVerify(q);
            case "accept_terms": return acceptTerms(q);
            case "update_details": return updateDetails(q);
            case "get_user_details": return userDetails(auth(q, false));
            case "get_user_details_options": return authed(q, ok("policy_providers", catalogue.get("policy_providers")));
            case "update_user_details": return updateUserDetails(q);
            case "get_relationship_types": return authed(q, ok("relationships", catalogue.get("relationships")));
            case "get_emergency_contacts": return contactList(auth(q, false));
            case "add_emergency_contacts": return addContacts(q);
            case "update_emergency_contact": return updateContact(q);
            case "delete_emergency_contact": return deleteContact(q);
            case "check_sync_version": return syncVersion(auth(q, true));
            case "get_sync_data": return syncData(auth(q, true));
            case "get_dynamic_buttons": return dynamicButtons(q);
            case "sync_auto_activators_version": return authed(q, ok("version", catalogue.get("auto_activators_version")));
            case "sync_auto_activators_data": return authed(q, catalogue.get("auto_activators"));
            case "set_user_current_country": return setCountry(q);
            case "get_app_version": return authed(q, ok("version", catalogue.get("app_version"), "message", "You have the latest version."));
            case "emergency/providers": return sosProviders(q);
            case "activate_sos_emergency": return activateSos(q);
            case "test_sos_emergency": return testSos(q);
            case "clear_emergency": return clearEmergency(q);
            case "update_emergency_location": return addCrumbs(emergency(q).breadcrumbs, q);
            case "start_journey": return startJourney(q);
            case "update_journey_location": return addCrumbs(journey(q).breadcrumbs, q);
            case "end_journey": return endJourney(q);
            case "check_journey_emergency_status": return journeyStatus(q);
            case "get_fnm_service_providers": return fnm(q, false, false);
            case "search_fnm_service_providers": return fnm(q, false, true);
            case "get_fnm_dynamic_button_service_providers": return fnm(q, true, false);
            case "search_fnm_dynamic_service_providers": return fnm(q, true, true);
            default: return null;
        }
    }

    /** A reply for any caller who passes auth, the guest too. */
    private Object authed(Map<String, Object> q, Object reply) {
        auth(q, true);
        return reply;
    }

    // ---- envelope and request helpers ----

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> m = map("success", 1);
        m.putAll(map(keysAndValues));
        return m;
    }

    private static Map<String, Object> envelope(Failure f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", 0);
        m.put("error_code", f.code);
        m.put("user_message", f.getMessage());
        if (f.errors != null) m.put("validation_errors", f.errors);
        return m;
    }

    static Failure invalid(String... errors) {
        return new Failure(902, String.join("\n", errors), Arrays.asList(errors));
    }

    private static Failure notFound(String message) {
        return new Failure(404, message, null);
    }

    static String str(Map<String, Object> q, String key) {
        Object v = q.get(key);
        return v == null ? null : String.valueOf(v).trim();
    }

    private static boolean blank(String v) {
        return v == null || v.isEmpty() || v.equals("null");
    }

    static long num(Map<String, Object> q, String key) {
        Object v = q.get(key);
        try {
            return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            throw invalid("The field " + key + " is missing or is not a number.");
        }
    }

    private static double dbl(Map<String, Object> q, String key, String error) {
        try {
            return Double.parseDouble(String.valueOf(q.get(key)).trim());
        } catch (NumberFormatException e) {
            throw invalid(error);
        }
    }

    /** The caller: the guest (where allowed) or a user presenting its access token. */
    User auth(Map<String, Object> q, boolean guestAllowed) {
        long id = num(q, "user_id");
        User u = s.users.get(id);
        if (id == StubServer.GUEST_ID) {
            if (guestAllowed) return u;
            throw new Failure(401, "Please sign in to use this feature.", null);
        }
        if (u == null || u.accessToken == null || !u.accessToken.equals(q.get("access_token"))) {
            throw new Failure(401, "Your session has expired. Please sign in again.", null);
        }
        return u;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) catalogue.get(key);
    }

    private boolean inList(String key, long id) {
        return list(key).stream().anyMatch(m -> ((Number) m.get("id")).longValue() == id);
    }

    private static String img(String kind, Object id, String state) {
        return StubServer.BASE + "img/" + kind + "_" + id + "_" + state + ".png";
    }

    private static String absolute(Object url) {
        String u = url == null ? "" : String.valueOf(url);
        return u.isEmpty() || u.startsWith("http") ? u : StubServer.BASE + u;
    }

    // ---- sign-in ----

    private Object signIn(Map<String, Object> q) {
        String mobile = str(q, "mobile_number");
        if (mobile == null || !E164.matcher(mobile).matches()) throw invalid("Please enter a valid mobile number.");
        User u = s.user(mobile);
        if (u == null) {
            u = new User();
            u.id = ++s.seq;
            u.mobileNumber = mobile;
            s.users.put(u.id, u);
        }
        u.deviceModel = str(q, "device_model");
        sendPin(u);
        return ok("user_id", u.id);
    }

    private void sendPin(User u) {
        u.pin = String.format("%04d", RANDOM.nextInt(10000));
        StubServer.Sms m = new StubServer.Sms();
        m.to = u.mobileNumber;
        m.pin = u.pin;
        m.text = "Your verification PIN is " + u.pin;
        m.sentAt = s.stamp();
        s.sms.add(m);
        StubServer.LOG.info("SMS to " + m.to + ": " + m.text);
    }

    private User pendingUser(Map<String, Object> q) {
        User u = s.users.get(num(q, "user_id"));
        if (u == null || u.mobileNumber == null || !u.mobileNumber.equals(str(q, "mobile_number"))) {
            throw notFound("We could not find your sign-in. Please enter your mobile number again.");
        }
        return u;
    }

    private Object verifyMobile(Map<String, Object> q) {
        User u = pendingUser(q);
        if (u.pin == null || !u.pin.equals(str(q, "verification_code"))) throw invalid("The PIN you entered is incorrect.");
        u.pin = null;
        u.verified = true;
        u.accessToken = newToken();
        u.registrationType = "mobile";
        return ok("user_id", u.id, "access_token", u.accessToken, "registration_type", u.registrationType);
    }

    private Object resendPin(Map<String, Object> q) {
        sendPin(pendingUser(q));
        return ok();
    }

    /** Graph's /me: the fields asked for of the account that owns the token, null for a token Facebook never gave. */
    Map<String, Object> facebookMe(String token, String fields) {
        for (Map<String, Object> account : facebookAccounts) {
            if (!account.get("token").equals(token)) continue;
            Map<String, Object> me = map("id", account.get("id"));
            for (String field : String.valueOf(fields).split(",")) {
                if (account.containsKey(field) && !field.equals("token") && !field.equals("mobile_number")) me.put(field, account.get(field));
            }
            return me;
        }
        return null;
    }

    private User facebookUser(Map<String, Object> q) {
        String fb = str(q, "facebook_id");
        Map<String, Object> me = facebookMe(str(q, "facebook_token"), "id");
        if (me == null || !me.get("id").equals(fb)) throw new Failure(401, "Facebook sign-in failed. Please try again.", null);
        return s.users.values().stream().filter(u -> fb != null && fb.equals(u.facebookId)).findFirst().orElse(null);
    }

    private Object facebookSignIn(Map<String, Object> q) {
        User u = facebookUser(q);
        return ok("mobile_number", u == null ? "" : u.mobileNumber, "verified", u != null && u.verified);
    }

    private Object facebookVerify(Map<String, Object> q) {
        User u = facebookUser(q);
        if (u == null || !u.verified || !u.mobileNumber.equals(str(q, "mobile_number"))) {
            throw notFound("This mobile number is not linked to your Facebook account. Please sign in with a PIN.");
        }
        u.accessToken = newToken();
        u.registrationType = "facebook";
        return ok("user_id", u.id, "access_token", u.accessToken);
    }

    // ---- user details ----

    private Object acceptTerms(Map<String, Object> q) {
        User u = auth(q, false);
        u.termsAcceptedAt = s.stamp();
        return ok("terms_accepted_at", u.termsAcceptedAt);
    }

    private static List<String> checkPerson(Map<String, Object> q, String who) {
        List<String> errors = new ArrayList<>();
        if (blank(str(q, "first_name"))) errors.add("Please enter " + who + " first name.");
        if (blank(str(q, "last_name"))) errors.add("Please enter " + who + " last name.");
        String email = str(q, "email");
        if (!blank(email) && !EMAIL.matcher(email).matches()) errors.add("Please enter a valid e-mail address.");
        return errors;
    }

    private static void check(List<String> errors) {
        if (!errors.isEmpty()) throw invalid(errors.toArray(new String[0]));
    }

    private static void setPerson(User u, Map<String, Object> q) {
        u.firstName = str(q, "first_name");
        u.lastName = str(q, "last_name");
        u.email = blank(str(q, "email")) ? "" : str(q, "email");
    }

    private Object updateDetails(Map<String, Object> q) {
        User u = auth(q, false);
        check(checkPerson(q, "your"));
        setPerson(u, q);
        return ok();
    }

    /** One service a policy type: the user's policy, or "None" (provider 0) where there is none. */
    @SuppressWarnings("unchecked")
    private Object userDetails(User u) {
        List<Map<String, Object>> services = new ArrayList<>();
        for (Map<String, Object> type : list("policy_providers")) {
            Object typeId = ((List<Map<String, Object>>) type.values().iterator().next()).get(0).get("type_id");
            Map<String, Object> p = u.policies.stream().filter(x -> typeId.equals(x.get("provider_type_id")))
                    .findFirst().orElse(map("provider_type_id", typeId, "provider_id", 0, "policy_number", ""));
            services.add(map("provider_type_id", p.get("provider_type_id"), "provider_id", p.get("provider_id"),
                    "provider", providerName(p), "policy_number", p.get("policy_number")));
        }
        return ok("first_name", u.firstName, "last_name", u.lastName, "email", u.email,
                "mobile_number", u.mobileNumber, "rsa_id", u.rsaId, "home_country", u.homeCountry,
                "current_country", u.currentCountry, "terms_accepted_at", u.termsAcceptedAt, "services", services);
    }

    @SuppressWarnings("unchecked")
    private Object providerName(Map<String, Object> policy) {
        if (((Number) policy.get("provider_id")).intValue() == -1) return policy.get("custom_provider_name");
        if (((Number) policy.get("provider_id")).intValue() == 0) return "None";
        for (Map<String, Object> type : list("policy_providers")) {
            for (Object options : type.values()) {
                for (Map<String, Object> o : (List<Map<String, Object>>) options) {
                    if (o.get("id").equals(policy.get("provider_id"))) return o.get("name");
                }
            }
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private Object updateUserDetails(Map<String, Object> q) {
        User u = auth(q, false);
        List<String> errors = checkPerson(q, "your");
        String rsaId = str(q, "rsa_id");
        if (!blank(rsaId) && !rsaId.matches("[0-9]{13}")) errors.add("An ID number has 13 digits.");
        List<Map<String, Object>> policies = new ArrayList<>();
        Object sent = q.get("policies");
        for (Map<String, Object> p : sent instanceof List ? (List<Map<String, Object>>) sent : Collections.<Map<String, Object>>emptyList()) {
            int providerId = (int) num(p, "provider_id");
            if (providerId == -1 && blank(str(p, "custom_provider_name"))) errors.add("Please enter the name of your provider.");
            policies.add(map("provider_type_id", (int) num(p, "provider_type_id"), "provider_id", providerId,
                    "policy_number", blank(str(p, "policy_number")) ? "" : str(p, "policy_number"),
                    "custom_provider_name", str(p, "custom_provider_name")));
        }
        check(errors);
        setPerson(u, q);
        u.rsaId = blank(rsaId) ? "" : rsaId;
        u.policies = policies;
        if (!blank(str(q, "home_country"))) u.homeCountry = str(q, "home_country");
        if (!blank(str(q, "current_country"))) changeCountry(u, str(q, "current_country"));
        return ok();
    }

    // ---- emergency contacts ----

    private Object contactList(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Contact c : s.contacts(u.id)) {
            list.add(map("id", c.id, "first_name", c.firstName, "last_name", c.lastName, "email", c.email,
                    "mobile_number", c.mobileNumber, "relationship_type_id", c.relationshipTypeId, "verified", c.verified));
        }
        return ok("emergency_contacts", list);
    }

    private void setContact(Contact c, Map<String, Object> q) {
        List<String> errors = new ArrayList<>();
        if (blank(str(q, "first_name"))) errors.add("Please enter the contact's first name.");
        String mobile = blank(str(q, "mobile_number")) ? "" : str(q, "mobile_number").replaceAll("[ -]", "");
        if (!PHONE.matcher(mobile).matches()) errors.add("Please enter a valid mobile number for the contact.");
        String email = str(q, "email");
        if (!blank(email) && !EMAIL.matcher(email).matches()) errors.add("Please enter a valid e-mail address.");
        if (q.get("relationship_type_id") == null || !inList("relationships", num(q, "relationship_type_id"))) {
            errors.add("Please choose how you are related to the contact.");
        }
        check(errors);
        c.firstName = str(q, "first_name");
        c.lastName = blank(str(q, "last_name")) ? "" : str(q, "last_name");
        c.email = blank(email) ? "" : email;
        c.mobileNumber = mobile;
        c.relationshipTypeId = (int) num(q, "relationship_type_id");
    }

    @SuppressWarnings("unchecked")
    private Object addContacts(Map<String, Object> q) {
        User u = auth(q, false);
        Object sent = q.get("emergency_contacts");
        List<Map<String, Object>> items = new ArrayList<>();
        if (sent instanceof Map) items.addAll(((Map<String, Map<String, Object>>) sent).values());
        if (sent instanceof List) items.addAll((List<Map<String, Object>>) sent);
        if (items.isEmpty()) throw invalid("Please add a contact.");
        if (s.contacts(u.id).size() + items.size() > MAX_CONTACTS) {
            throw invalid("You can have at most " + MAX_CONTACTS + " emergency contacts.");
        }
        List<Contact> added = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Contact c = new Contact();
            setContact(c, item);
            added.add(c);
        }
        for (Contact c : added) {
            c.id = ++s.seq;
            c.userId = u.id;
            s.contacts.add(c);
        }
        return ok();
    }

    private Contact contact(Map<String, Object> q, User u) {
        long id = num(q, "contact_id");
        return s.contacts.stream().filter(c -> c.id == id && c.userId == u.id).findFirst()
                .orElseThrow(() -> notFound("We could not find that emergency contact."));
    }

    private Object updateContact(Map<String, Object> q) {
        setContact(contact(q, auth(q, false)), q);
        return ok();
    }

    private Object deleteContact(Map<String, Object> q) {
        s.contacts.remove(contact(q, auth(q, false)));
        return ok();
    }

    // ---- sync ----

    private int profileId(User u) {
        return ((List<?>) catalogue.get("supported_countries")).indexOf(u.currentCountry) + 1;
    }

    private Object syncVersion(User u) {
        return ok("profile_id", profileId(u), "sync_version", u.syncVersion);
    }

    private List<Map<String, Object>> withImages(String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> item : list(key)) {
            Map<String, Object> m = new LinkedHashMap<>(item);
            for (String state : new String[]{"disabled", "active", "emergency"}) {
                m.put("image_url_" + state, img(key.replace("_list", ""), item.get("id"), state));
            }
            out.add(m);
        }
        return out;
    }

    private Object syncData(User u) {
        List<Map<String, Object>> sos = withImages("sos_list");
        for (Map<String, Object> type : sos) {
            type.put("sos_default_list", sosProviders(((Number) type.get("id")).longValue(), null));
        }
        Map<String, Object> m = ok("sync_version", u.syncVersion, "profile_id", profileId(u), "sos_list", sos,
                "fnm_list", withImages("fnm_list"), "journey_list", withImages("journey_list"),
                "supported_countries", catalogue.get("supported_countries"), "current_country", u.currentCountry);
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = (Map<String, Object>) catalogue.get("settings");
        m.putAll(settings);
        m.keySet().removeAll(s.omittedSyncKeys);
        return m;
    }

    private Object dynamicButtons(Map<String, Object> q) {
        auth(q, true);
        String endDate = LocalDate.ofEpochDay(s.now() / 86_400_000L + 365).toString();
        List<Map<String, Object>> buttons = new ArrayList<>();
        for (Map<String, Object> b : list("dynamic_buttons")) {
            Map<String, Object> m = new LinkedHashMap<>(b);
            m.put("end_date", endDate);
            for (String state : new String[]{"disabled", "active", "emergency"}) m.put("image_url_" + state, img("button", b.get("id"), state));
            if (((Number) b.get("fnm")).intValue() == 1) m.put("image_url_fnm", img("button", b.get("id"), "fnm"));
            buttons.add(m);
        }
        return ok("dynamic_buttons", buttons);
    }

    private void changeCountry(User u, String country) {
        if (!country.equals(u.currentCountry)) {
            u.currentCountry = country;
            u.syncVersion++;
        }
    }

    private Object setCountry(Map<String, Object> q) {
        User u = auth(q, true);
        String country = str(q, "current_country");
        if (!((List<?>) catalogue.get("supported_countries")).contains(country)) throw invalid("This country is not supported yet.");
        changeCountry(u, country);
        return ok();
    }

    // ---- emergencies ----

    /** A type's SOS providers: the defaults (entity null) or those for "myself" / "someone else". */
    private List<Map<String, Object>> sosProviders(long typeId, String entity) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : list("sos_providers")) {
            Object only = p.get("entity");
            if (((Number) p.get("type_id")).longValue() != typeId || (only != null && !only.equals(entity))) continue;
            Map<String, Object> m = new LinkedHashMap<>(p);
            m.remove("type_id");
            m.remove("entity");
            m.put("webview_url", absolute(p.get("webview_url")));
            out.add(m);
        }
        return out;
    }

    private Object sosProviders(Map<String, Object> q) {
        auth(q, true);
        long type = num(q, "service_type_id");
        if (!inList("sos_list", type)) throw invalid("Please choose a type of emergency.");
        return ok("service_providers", sosProviders(type, str(q, "entity")));
    }

    private Emergency raise(User u, int serviceTypeId, String eventType, String eventSource, String entity, String lat, String lon) {
        Emergency e = new Emergency();
        e.id = ++s.seq;
        e.userId = u.id;
        e.serviceTypeId = serviceTypeId;
        e.eventType = eventType;
        e.eventSource = eventSource;
        e.entity = entity;
        e.lat = lat;
        e.lon = lon;
        e.createdAt = s.stamp();
        s.emergencies.add(e);
        StubServer.LOG.info("Emergency " + e.id + " (" + eventType + ") raised for user " + u.id + " at " + lat + "," + lon);
        return e;
    }

    private Object activateSos(Map<String, Object> q) {
        User u = auth(q, true);
        int type = (int) num(q, "sos_service_type");
        if (!inList("sos_list", type)) throw invalid("Please choose a type of emergency.");
        Emergency e = raise(u, type, str(q, "event_type"), str(q, "event_source"), str(q, "entity"), str(q, "lat"), str(q, "lon"));
        e.serviceProviderId = (int) num(q, "sos_service_provider");
        e.backgroundServiceErrors = str(q, "background_service_errors");
        e.address = q.get("address");
        return ok("emergency_id", e.id, "emergency_url", StubServer.BASE + "api/webview/emergency_history",
                "navigation_url", "https://maps.google.com/maps?daddr=" + e.lat + "," + e.lon);
    }

    private Object testSos(Map<String, Object> q) {
        StubServer.TestEmergency t = new StubServer.TestEmergency();
        t.userId = auth(q, true).id;
        t.lat = str(q, "lat");
        t.lon = str(q, "lon");
        t.createdAt = s.stamp();
        s.tests.add(t);
        return ok();
    }

    private Emergency emergency(Map<String, Object> q) {
        User u = auth(q, true);
        long id = num(q, "emergency_id");
        return s.emergencies.stream().filter(e -> e.id == id && e.userId == u.id).findFirst()
                .orElseThrow(() -> notFound("We could not find that emergency."));
    }

    private Object clearEmergency(Map<String, Object> q) {
        Emergency e = emergency(q);
        if (e.clearedAt == null) {
            e.clearedAt = s.stamp();
            e.resolution = str(q, "resolution_description");
            s.journeys.stream().filter(j -> j.id == e.journeyId && j.endedAt == null).forEach(j -> j.endedAt = e.clearedAt);
        }
        return ok("cleared_at", e.clearedAt);
    }

    /** Adds the breadcrumbs not already stored, by device_time (the app resends unacknowledged ones). */
    @SuppressWarnings("unchecked")
    private Object addCrumbs(List<Map<String, Object>> stored, Map<String, Object> q) {
        Object sent = q.get("breadcrumbs");
        if (!(sent instanceof List)) throw invalid("No locations were sent.");
        for (Map<String, Object> crumb : (List<Map<String, Object>>) sent) {
            Object time = crumb.get("device_time");
            if (stored.stream().noneMatch(c -> String.valueOf(c.get("device_time")).equals(String.valueOf(time)))) stored.add(crumb);
        }
        return ok();
    }

    // ---- journeys ----

    private Object startJourney(Map<String, Object> q) {
        User u = auth(q, true);
        List<String> errors = new ArrayList<>();
        long type = q.get("journey_type_id") == null ? -1 : num(q, "journey_type_id");
        if (!inList("journey_list", type)) errors.add("Please choose a type of journey.");
        Matcher d = DURATION.matcher(String.valueOf(q.get("planned_duration")));
        long seconds = !d.matches() ? 0 : Long.parseLong(d.group(1)) * 3600 + Long.parseLong(d.group(2)) * 60
                + (d.group(3) == null ? 0 : Long.parseLong(d.group(3)));
        if (seconds <= 0) errors.add("Please set how long your journey will take.");
        check(errors);
        Journey j = new Journey();
        j.id = ++s.seq;
        j.userId = u.id;
        j.journeyTypeId = (int) type;
        j.plannedDuration = str(q, "planned_duration");
        j.durationMillis = seconds * 1000;
        j.startedAtMillis = s.now();
        j.startedAt = s.stamp();
        j.latitude = str(q, "latitude");
        j.longitude = str(q, "longitude");
        s.journeys.add(j);
        return ok("journey_id", j.id);
    }

    private Journey journey(Map<String, Object> q) {
        User u = auth(q, true);
        long id = num(q, "journey_id");
        return s.journeys.stream().filter(j -> j.id == id && j.userId == u.id).findFirst()
                .orElseThrow(() -> notFound("We could not find that journey."));
    }

    private Object endJourney(Map<String, Object> q) {
        Journey j = journey(q);
        if (j.endedAt == null) j.endedAt = s.stamp();
        return ok();
    }

    /** Raises the journey's emergency once it is overdue; reports running, stopped or overdue. */
    private Object journeyStatus(Map<String, Object> q) {
        Journey j = journey(q);
        boolean due = Boolean.TRUE.equals(q.get("force_overdue")) || s.now() >= j.startedAtMillis + j.durationMillis;
        if (j.emergencyId == 0 && j.endedAt == null && due) {
            Map<String, Object> last = j.breadcrumbs.isEmpty() ? null : j.breadcrumbs.get(j.breadcrumbs.size() - 1);
            Emergency e = raise(s.users.get(j.userId), j.journeyTypeId, "journey_overdue", "journey_timer", "myself",
                    last == null ? j.latitude : String.valueOf(last.get("lat")), last == null ? j.longitude : String.valueOf(last.get("lon")));
            e.journeyId = j.id;
            j.emergencyId = e.id;
        }
        Emergency e = s.emergencies.stream().filter(x -> x.id == j.emergencyId).findFirst().orElse(null);
        String status = e != null && e.clearedAt == null ? "overdue" : j.endedAt != null ? "stopped" : "running";
        return ok("status", status, "emergency_id", j.emergencyId, "journey_id", j.id, "journey_type_id", j.journeyTypeId);
    }

    // ---- find near me ----

    private Object fnm(Map<String, Object> q, boolean byButton, boolean search) {
        auth(q, true);
        double lat = dbl(q, "lat", "Your location is unknown."), lon = dbl(q, "lon", "Your location is unknown.");
        String key = byButton ? "dynamic_button_id" : "fnm_type_id";
        long wanted = num(q, key);
        String text = search ? str(q, "search_string") : "";
        if (blank(text) && search) throw invalid("Please type what you are looking for.");
        String needle = text == null ? "" : text.toLowerCase();
        List<Map<String, Object>> found = providers.stream()
                .filter(p -> ((Number) p.get(key)).longValue() == wanted)
                .filter(p -> (p.get("name") + " " + p.get("notes") + " " + p.get("address")).toLowerCase().contains(needle))
                .map(p -> fnmItem(p, lat, lon))
                .sorted(Comparator.comparingDouble(p -> (Double) p.get("distance_to_poi")))
                .collect(Collectors.toList());
        int offset = (int) Math.min(num(q, "offset"), found.size());
        // Rows offset to offset + count inclusive: the app pages by count + 1 (0, 21, 42 for 20).
        int end = (int) Math.min(offset + Math.max(num(q, "count") + 1, 0), found.size());
        return ok("service_providers", found.subList(offset, end));
    }

    private static Map<String, Object> fnmItem(Map<String, Object> p, double lat, double lon) {
        Map<String, Object> m = new LinkedHashMap<>(p);
        double km = distanceKm(lat, lon, ((Number) p.get("latitude")).doubleValue(), ((Number) p.get("longitude")).doubleValue());
        m.put("distance_to_poi", (double) Math.round(km * 1000)); // metres, the app's unit (AppConstants.distance_measurement)
        m.put("picture_url", img("provider", p.get("id"), "picture"));
        m.put("data_source", "Stand-in directory");
        m.put("website_url", absolute(p.get("website_url")));
        m.put("webview_url", absolute(p.get("webview_url")));
        return m;
    }

    /** Haversine distance in kilometres. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
