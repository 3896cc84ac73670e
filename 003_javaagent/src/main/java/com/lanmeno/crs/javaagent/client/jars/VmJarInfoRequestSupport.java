package com.lanmeno.crs.javaagent.client.jars;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cloud's requests for the details of a jar: a minimal VM_JAR_LOADED event carries a cookie,
 * and the cloud asks for the jar's details with a line
 * {@code {"type":"VmJarInfoRequest","cookie":"<cookie>","detailsLevel":"ALL_HASHES"}}.
 */
public final class VmJarInfoRequestSupport {

    private static final Pattern STRING_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private VmJarInfoRequestSupport() {
    }

    /**
     * Names a jar by its name, path and central directory hash, in a form the cloud hands back.
     */
    public static final class VmJarInfoRequestCookie {
        private final String jarName;
        private final String path;
        private final String cdHash;

        public VmJarInfoRequestCookie(String jarName, String path, String cdHash) {
            this.jarName = jarName;
            this.path = path;
            this.cdHash = cdHash;
        }

        public String encode() {
            String text = jarName + "\t" + path + "\t" + cdHash;
            return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }

        static VmJarInfoRequestCookie decode(String cookie) {
            String[] parts = new String(Base64.getUrlDecoder().decode(cookie), StandardCharsets.UTF_8).split("\t", -1);
            if (parts.length != 3) {
                throw new IllegalArgumentException("Invalid cookie: " + cookie);
            }
            return new VmJarInfoRequestCookie(parts[0], parts[1], parts[2]);
        }
    }

    public static final class VmJarInfoRequest {

        public enum DetailsLevel {
            NONE, ALL_HASHES
        }

        private final VmJarInfoRequestCookie cookie;
        private final DetailsLevel detailsLevel;

        private VmJarInfoRequest(VmJarInfoRequestCookie cookie, DetailsLevel detailsLevel) {
            this.cookie = cookie;
            this.detailsLevel = detailsLevel;
        }

        /**
         * The request of a line of the cloud's answer, null for a line that is no such request.
         */
        public static VmJarInfoRequest parse(String line) {
            Map<String, String> fields = new HashMap<>();
            Matcher matcher = STRING_FIELD.matcher(line);
            while (matcher.find()) {
                fields.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
            }
            if (!"VmJarInfoRequest".equals(fields.get("type")) || fields.get("cookie") == null) {
                return null;
            }
            String level = fields.get("detailsLevel");
            return new VmJarInfoRequest(VmJarInfoRequestCookie.decode(fields.get("cookie")),
                    level == null ? null : DetailsLevel.valueOf(level));
        }

        public String getCDHash() {
            return cookie.cdHash;
        }

        public String getPath() {
            return cookie.path;
        }

        public String getJarName() {
            return cookie.jarName;
        }

        /**
         * Null when the request names none.
         */
        public DetailsLevel getDetailsLevel() {
            return detailsLevel;
        }

        @Override
        public String toString() {
            return "VmJarInfoRequest[path=" + cookie.path + ", cdHash=" + cookie.cdHash + ", detailsLevel=" + detailsLevel + "]";
        }
    }
}
