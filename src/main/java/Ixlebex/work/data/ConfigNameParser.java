/*
 * Turns raw proxy URIs, optionally paired by index with subscription metadata, into ServerConfig
 * items. Each item gets a display name and a lowercase two-letter country code. Premium entries
 * keep their own names and take the code from metadata, a flag emoji or an English country name.
 * Free entries run a longer inference chain and are then renamed to a "Country Protocol NNN"
 * label. Every inferred code is checked against the ISO country list from Locale.
 */
package Ixlebex.work.data;

import android.net.Uri;
import android.util.Base64;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ConfigNameParser {
    /**
     * Uppercase two-letter ISO 3166 codes known to the runtime; normalizeCountryCode accepts only
     * these.
     */
    private static final Set<String> ISO_COUNTRY_CODES = new HashSet<>(Arrays.asList(Locale.getISOCountries()));
    /**
     * Matches two uppercase letters at the end, preceded by the start or a non-letter. "Berlin DE"
     * yields DE, but "FooDE" yields nothing.
     */
    private static final Pattern TRAILING_COUNTRY_CODE = Pattern.compile("(?:^|[^A-Za-z])([A-Z]{2})\\s*$");
    /**
     * Case-insensitive bracketed code such as "[de]" or "[US]".
     */
    private static final Pattern BRACKET_COUNTRY_CODE = Pattern.compile("(?i)\\[([a-z]{2})\\]");
    /**
     * Dot plus two letters followed by ':', '/', '?', '#' or the end, as in a host ending
     * ".nl:443".
     */
    private static final Pattern DOMAIN_COUNTRY_CODE = Pattern.compile("(?i)\\.([a-z]{2})(?=[:/?#]|$)");

    private ConfigNameParser() {
    }

    /**
     * configs and configInfo are parallel lists read by index. configInfo may be shorter, and any
     * config without metadata falls back to a name derived from the URI.
     */
    public static List<ServerConfig> parse(SubscriptionRepository.Subscription subscription, boolean premium) {
        ArrayList<ServerConfig> parsed = new ArrayList<>();
        for (int index = 0; index < subscription.configs.size(); index++) {
            String config = subscription.configs.get(index);
            String protocol = protocol(config);
            SubscriptionRepository.ConfigInfo information = index < subscription.configInfo.size()
                    ? subscription.configInfo.get(index)
                    : null;
            String name = information != null && !information.name.isEmpty()
                    ? information.name
                    : displayName(config, protocol);
            String country = information == null ? "" : information.country;
            // A two-letter flag field takes precedence over countryCode. Neither value is checked
            // against the ISO list here.
            String code = information == null ? "" : flagCode(information.flag, information.countryCode);
            // Premium entries derive a code from the name only when the metadata supplied none.
            if (premium && code.isEmpty()) {
                code = countryCode(name);
            }
            if (!premium) {
                // The inference must run before the rename on the next line, because it reads the
                // original name.
                code = inferFreeCountryCode(config, name, country, code);
                name = freeDisplayName(protocol, country, code, index);
            }
            // The protocol is stored uppercase for display, while the lowercase form is still used
            // above for comparisons such as "vmess".
            parsed.add(new ServerConfig(name, protocol.toUpperCase(Locale.US), config, country, code, premium));
        }
        return parsed;
    }

    /**
     * Without metadata the country stays empty, and premium codes come only from flag emoji or
     * English names in the derived display name.
     */
    public static List<ServerConfig> parse(List<String> configs, boolean premium) {
        ArrayList<ServerConfig> parsed = new ArrayList<>();
        for (int index = 0; index < configs.size(); index++) {
            String config = configs.get(index);
            String protocol = protocol(config);
            String name = displayName(config, protocol);
            String code = premium ? countryCode(name) : inferFreeCountryCode(config, name, "", "");
            if (!premium) {
                name = freeDisplayName(protocol, "", code, index);
            }
            parsed.add(new ServerConfig(name, protocol.toUpperCase(Locale.US), config, code, premium));
        }
        return parsed;
    }

    public static String displayName(String config) {
        return displayName(config, protocol(config));
    }

    /**
     * Example: protocol "vless", country "", code "de", index 0 gives "Germany Vless 001". The
     * country text is used only when the code is not a valid ISO code, and "Global" is used when
     * both are unusable.
     */
    public static String freeDisplayName(String protocol, String country, String countryCode, int index) {
        String safeCountry = countryName(countryCode);
        if (safeCountry.isEmpty()) {
            safeCountry = safeCountry(country);
        }
        if (safeCountry.isEmpty()) {
            safeCountry = "Global";
        }
        // Non-alphanumeric characters are removed before capitalisation, and "ss" is special-cased
        // so it reads SS rather than Ss.
        String normalizedProtocol = protocol == null ? "" : protocol.replaceAll("[^A-Za-z0-9]", "");
        String label;
        if (normalizedProtocol.isEmpty()) {
            label = "Proxy";
        } else if ("ss".equalsIgnoreCase(normalizedProtocol)) {
            label = "SS";
        } else {
            label = normalizedProtocol.substring(0, 1).toUpperCase(Locale.US)
                    + normalizedProtocol.substring(1).toLowerCase(Locale.US);
        }
        // %03d pads to at least three digits, so index 0 prints 001 and index 999 prints 1000.
        return String.format(Locale.US, "%s %s %03d", safeCountry, label, index + 1);
    }

    /**
     * Tries the URI fragment first, then the VMESS "ps" field, then "PROTOCOL · host", and finally
     * "PROTOCOL server".
     */
    public static String displayName(String config, String protocol) {
        // lastIndexOf takes the text after the final '#', and a '#' in the last position is
        // treated as no fragment.
        int fragment = config.lastIndexOf('#');
        if (fragment >= 0 && fragment + 1 < config.length()) {
            String fromFragment = Uri.decode(config.substring(fragment + 1)).trim();
            if (!fromFragment.isEmpty()) {
                return fromFragment;
            }
        }
        if ("vmess".equals(protocol)) {
            try {
                // A VMESS body is Base64 JSON. Any decode or JSON failure falls through to the
                // host lookup.
                String body = config.substring("vmess://".length());
                String json = new String(decodeBase64(body), StandardCharsets.UTF_8);
                String embedded = new JSONObject(json).optString("ps", "").trim();
                if (!embedded.isEmpty()) {
                    return embedded;
                }
            } catch (Exception ignored) {
                // Use the protocol/host fallback for malformed VMESS payloads.
            }
        }
        try {
            String host = Uri.parse(config).getHost();
            if (host != null && !host.isEmpty()) {
                return protocol.toUpperCase(Locale.US) + " · " + host;
            }
        } catch (Exception ignored) {
            // Fall back to the generic server label.
        }
        return protocol.toUpperCase(Locale.US) + " server";
    }

    public static String inferCountryCode(String config, String name, boolean premium) {
        return premium ? countryCode(name == null ? "" : name) : inferFreeCountryCode(config, name, "", "");
    }

    /**
     * Order of precedence: explicit code, country name, bracketed code in the name and then in the
     * fragment, flag or English name in the fragment, trailing code in the name, flag or English
     * name in the name, and finally the config's last domain-like suffix. A candidate counts only
     * if it is a valid ISO code.
     */
    public static String inferFreeCountryCode(String config, String name, String country, String explicitCode) {
        String explicit = normalizeCountryCode(explicitCode);
        if (!explicit.isEmpty()) {
            return explicit;
        }

        String fromCountry = normalizeCountryCode(countryCode(country == null ? "" : country));
        if (!fromCountry.isEmpty()) {
            return fromCountry;
        }

        String fragment = decodedFragment(config);
        // Within one string the last valid bracketed code wins, and the name is tried before the
        // fragment.
        String fromDecoratedName = bracketCountryCode(name);
        if (fromDecoratedName.isEmpty()) {
            fromDecoratedName = bracketCountryCode(fragment);
        }
        if (!fromDecoratedName.isEmpty()) {
            return fromDecoratedName;
        }

        String fromFragment = normalizeCountryCode(countryCode(fragment));
        if (!fromFragment.isEmpty()) {
            return fromFragment;
        }

        Matcher trailingCode = TRAILING_COUNTRY_CODE.matcher(name == null ? "" : name.trim());
        if (trailingCode.find()) {
            String code = normalizeCountryCode(trailingCode.group(1));
            if (!code.isEmpty()) {
                return code;
            }
        }

        String fromName = normalizeCountryCode(countryCode(name == null ? "" : name));
        if (!fromName.isEmpty()) {
            return fromName;
        }

        String fromHost = "";
        // The whole config string is scanned, not only the host, and the last valid match is kept.
        // For "a.fr.example.nl:443" only ".nl" is followed by ':', so the result is "nl".
        Matcher domainCode = DOMAIN_COUNTRY_CODE.matcher(config == null ? "" : config);
        while (domainCode.find()) {
            String code = normalizeCountryCode(domainCode.group(1));
            if (!code.isEmpty()) {
                fromHost = code;
            }
        }
        return fromHost;
    }

    public static String countryDisplayName(String countryCode, String fallbackCountry) {
        String name = countryName(countryCode);
        return name.isEmpty() ? safeCountry(fallbackCountry) : name;
    }

    /**
     * Returns a lowercase code or "". A flag is a pair of regional indicator code points: U+1F1E9
     * U+1F1EA maps to 'd','e', giving "de". Whitespace between the two keeps the pair open, while
     * any other character resets it. Without a flag, the first table entry whose text appears in
     * the lowercased value wins, and "uk " needs a following space.
     */
    private static String countryCode(String value) {
        int first = -1;
        for (int index = 0; index < value.length(); ) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint >= 0x1F1E6 && codePoint <= 0x1F1FF) {
                if (first == -1) {
                    first = codePoint;
                } else {
                    char c1 = (char) (first - 0x1F1E6 + 'a');
                    char c2 = (char) (codePoint - 0x1F1E6 + 'a');
                    return new String(new char[]{c1, c2}).toLowerCase(Locale.US);
                }
            } else if (!Character.isWhitespace(codePoint)) {
                first = -1;
            }
        }
        String lower = value.toLowerCase(Locale.US);
        String[][] map = {{"united states", "us"}, {"usa", "us"}, {"germany", "de"}, {"france", "fr"},
                {"netherlands", "nl"}, {"canada", "ca"}, {"united kingdom", "gb"}, {"uk ", "gb"},
                {"finland", "fi"}, {"sweden", "se"}, {"switzerland", "ch"}, {"turkey", "tr"},
                {"singapore", "sg"}, {"japan", "jp"}, {"korea", "kr"}, {"australia", "au"},
                {"italy", "it"}, {"spain", "es"}, {"poland", "pl"}, {"russia", "ru"},
                {"hong kong", "hk"}, {"india", "in"}, {"brazil", "br"}, {"iran", "ir"}
        };
        for (String[] item : map) {
            if (lower.contains(item[0])) {
                return item[1];
            }
        }
        return "";
    }

    private static String normalizeCountryCode(String value) {
        if (value == null) {
            return "";
        }
        // Example: " De " returns "de", and "abc" returns "" because it is not a two-letter ISO
        // code.
        String normalized = value.trim().toUpperCase(Locale.US);
        return ISO_COUNTRY_CODES.contains(normalized) ? normalized.toLowerCase(Locale.US) : "";
    }

    private static String decodedFragment(String config) {
        if (config == null) {
            return "";
        }
        int fragment = config.lastIndexOf('#');
        if (fragment < 0 || fragment + 1 >= config.length()) {
            return "";
        }
        try {
            // URLDecoder also turns '+' into a space, unlike Uri.decode. If it throws on a
            // malformed escape, the raw fragment is returned.
            return URLDecoder.decode(config.substring(fragment + 1), StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return config.substring(fragment + 1);
        }
    }

    private static String bracketCountryCode(String value) {
        Matcher matcher = BRACKET_COUNTRY_CODE.matcher(value == null ? "" : value);
        String match = "";
        while (matcher.find()) {
            String code = normalizeCountryCode(matcher.group(1));
            if (!code.isEmpty()) {
                match = code;
            }
        }
        return match;
    }

    private static String flagCode(String flag, String countryCode) {
        if (flag != null && flag.matches("[a-zA-Z]{2}")) {
            return flag.toLowerCase(Locale.US);
        }
        return countryCode != null && countryCode.matches("[a-zA-Z]{2}")
                ? countryCode.toLowerCase(Locale.US)
                : "";
    }

    private static String countryName(String countryCode) {
        String code = normalizeCountryCode(countryCode);
        if (code.isEmpty()) {
            return "";
        }
        // The Locale constructor normalises the country to uppercase, so "de" gives the English
        // name "Germany".
        return new Locale("", code).getDisplayCountry(Locale.US);
    }

    private static String safeCountry(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        // The value must start with a letter and hold 2 to 31 ASCII letters, spaces or hyphens.
        // "United States" passes, while "Côte d'Ivoire" is rejected.
        return trimmed.matches("[A-Za-z][A-Za-z -]{1,30}") ? trimmed : "";
    }

    private static String protocol(String config) {
        int separator = config.indexOf("://");
        // A separator at index 0, as in "://x", or no separator at all gives "proxy".
        return separator > 0 ? config.substring(0, separator).toLowerCase(Locale.US) : "proxy";
    }

    private static byte[] decodeBase64(String value) {
        try {
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException ignored) {
            // Retried with the URL-safe alphabet when the standard decoder throws, for example on
            // '-' or '_'.
            return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP);
        }
    }
}
