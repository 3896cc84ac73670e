/*
 * Checks how ForwarderSettings are built from raw strings, merged, validated and parsed. settings
 * builds them through an anonymous SettingsProvider whose getValue reads a map of seven settings,
 * null meaning unset, and valid gives a baseline that passes validation. The tests cover merge
 * precedence and defaults, the validator's messages and the duration format.
 */
package com.lanmeno.crs.forwarder.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanmeno.crs.forwarder.ForwarderUtils;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules of merging, validating and parsing the forwarder settings.
 */
class SettingsTest {

    /**
     * Parsing happens in buildSettings: a port such as "x" already throws NumberFormatException
     * here, before any validation.
     */
    private static ForwarderSettings settings(String port, String key, String domains, String keystore, String host, String period, String poolSize) {
        Map<Setting, String> values = new java.util.EnumMap<>(Setting.class);
        values.put(Setting.FORWARDER_PORT, port);
        values.put(Setting.FORWARDER_ACCESS_KEY, key);
        values.put(Setting.FORWARDER_DOMAIN_NAMES, domains);
        values.put(Setting.FORWARDER_KEYSTORE, keystore);
        values.put(Setting.IC_HOST, host);
        values.put(Setting.FORWARDER_STATE_CHECK_PERIOD, period);
        values.put(Setting.CLOUD_CONNECTION_POOL_SIZE, poolSize);
        return new SettingsProvider() {
            @Override
            protected String getValue(Setting setting) {
                return values.get(setting);
            }
        }.buildSettings();
    }

    private static ForwarderSettings valid() {
        return settings(null, "key", "fw.example.org", "ks.jks", "https://ic.example.org", null, null);
    }

    @Test
    void mergeKeepsValuesTheLaterSourceLeavesUnsetAndAppliesDefaultsOnlyOnRead() {
        // " a , b,c ,a" reads as [a, b, c]: each name trimmed, the repeated a dropped, order kept.
        ForwarderSettings env = settings("9000", "envKey", " a , b,c ,a", "env.jks", "https://ic.example.org", "5min", "3");
        // A null from the later source keeps the earlier value, while its empty access key
        // replaces "envKey" and sys.jks replaces env.jks.
        ForwarderSettings merged = env.merge(settings(null, "", null, "sys.jks", null, null, null));
        assertEquals(9000, merged.getForwarderPort());
        assertEquals("", merged.getForwarderAccessKey());
        assertEquals(List.of("a", "b", "c"), List.copyOf(merged.getForwarderDomainNames()));
        assertEquals(Path.of("sys.jks"), merged.getForwarderKeystore());
        assertEquals("ic.example.org", merged.getIcHost());
        assertEquals(Duration.ofMinutes(5), merged.getForwarderStateCheckPeriodAsDuration());
        assertEquals(3, merged.getCloudConnectionPoolSize());
        // An empty port reads as the default 443; a missing period stays null, which
        // PeriodicForwarderStateMonitor turns into one minute.
        ForwarderSettings defaults = settings("", "k", "d", null, null, null, null);
        assertEquals(443, defaults.getForwarderPort());
        assertEquals(443, defaults.getIcPort());
        assertEquals("changeit", defaults.getForwarderKeystorePwd());
        assertNull(defaults.getForwarderStateCheckPeriodAsDuration());
    }

    @Test
    void validationNamesTheFirstInvalidSetting() {
        SettingsValidator.ensureValid(valid());
        // ks.JKS passes while ks.Jks below fails, and a host without a scheme is accepted.
        SettingsValidator.ensureValid(settings(null, "key", "fw.example.org", "ks.JKS", "ic.example.org", "15sec", "1"));
        Map<ForwarderSettings, String> invalid = Map.of(
                settings(null, null, "fw.example.org", "ks.jks", "ic", null, null), "Forwarder access key must not be empty",
                settings(null, "key", "a,,b", "ks.jks", "ic", null, null), "Each Domain Name (spaces do not count) must not be empty",
                settings(null, "key", "a", null, "ic", null, null), "Path to keystore must be specified",
                settings(null, "key", "a", "ks.Jks", "ic", null, null), "File must have the JKS extension: file=ks.Jks",
                settings(null, "key", "a", "ks.jks", "http://ic.example.org", null, null), "Only HTTPS scheme is supported for IC host",
                settings(null, "key", "a", "ks.jks", "ic host", null, null), "Provided IC host is not a valid URL resource",
                settings(null, "key", "a", "ks.jks", "ic", "5weeks", null), "Forwarder state period has the wrong format: 5weeks, expected period in form {N}d/{N}h/{N}min/{N}sec/{N}ms, where N stays for a positive integer",
                settings(null, "key", "a", "ks.jks", "ic", null, "0"), "Cloud connection pool size must be positive");
        // Each case breaks a single setting, so its message can only name that one, whatever order
        // Map.of gives.
        invalid.forEach((settings, message) ->
                assertEquals(message, assertThrows(IllegalArgumentException.class, () -> SettingsValidator.ensureValid(settings)).getMessage()));
        assertThrows(NumberFormatException.class, () -> settings("x", "key", "a", "ks.jks", "ic", null, null));
    }

    @Test
    void simpleDurationsTakeOneUnitAfterLeadingDigits() {
        assertEquals(Duration.ofDays(2), ForwarderUtils.parseSimpleDuration("2d"));
        assertEquals(Duration.ofHours(3), ForwarderUtils.parseSimpleDuration("3h"));
        assertEquals(Duration.ofMinutes(15), ForwarderUtils.parseSimpleDuration("15min"));
        assertEquals(Duration.ofSeconds(30), ForwarderUtils.parseSimpleDuration("30sec"));
        assertEquals(Duration.ofMillis(250), ForwarderUtils.parseSimpleDuration("250ms"));
        // Rejected: no digits, no unit, a sign, a space, the unknown unit "m", and a count of 11
        // digits.
        for (String wrong : Set.of("", "5", "min", "-5d", "5 min", "5m", "99999999999d")) {
            assertThrows(IllegalArgumentException.class, () -> ForwarderUtils.parseSimpleDuration(wrong), wrong);
        }
    }
}
