/*
 * Looks up the cloud endpoint in DNS through JNDI's DNS provider. For each search domain of the
 * resolver, obtained through JDKAccessor, it queries the TXT record named crs plus the postfix and
 * returns the first value found. The constructor fixes the postfix once. queryEndpoint builds a
 * fresh context on each call and closes it afterwards. A name that fails is skipped, while a
 * context that cannot be created becomes an IOException.
 */
package com.lanmeno.crs.javaagent.client.util;

import com.lanmeno.crs.javaagent.client.JDKAccessFactory;
import com.lanmeno.crs.javaagent.client.JDKAccessor;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Finds the cloud's endpoint in DNS when none is given: the TXT record {@code crs<postfix>} in the
 * resolver's search domains, the postfix being "-" and the stack record id when one is given.
 */
public class DnsDetect {

    private static final Logger logger = Logger.getLogger(DnsDetect.class);
    private static final String RECORD_NAME = "crs";

    private final String recordNamePostfix;

    public DnsDetect(String stackRecordId) {
        // For example, the id "eu1" gives "-eu1", and a null or empty id gives "".
        this.recordNamePostfix = stackRecordId == null || stackRecordId.isEmpty() ? "" : "-" + stackRecordId;
    }

    public String getRecordNamePostfix() {
        return recordNamePostfix;
    }

    /**
     * The host of the first record found, null when there is none.
     */
    public String queryEndpoint() throws IOException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        // A 1000 ms initial timeout with one retry keeps each lookup short when no server answers.
        env.put("com.sun.jndi.dns.timeout.initial", "1000");
        env.put("com.sun.jndi.dns.timeout.retries", "1");
        DirContext context = null;
        try {
            context = new InitialDirContext(env);
            for (String domain : searchDomains()) {
                // For example, postfix "-eu1" and domain "lab" give the name "crs-eu1.lab".
                String name = RECORD_NAME + recordNamePostfix + "." + domain;
                try {
                    Attributes attributes = context.getAttributes(name, new String[] {"TXT"});
                    Attribute txt = attributes.get("TXT");
                    if (txt != null && txt.size() > 0) {
                        // Only the first string of the record is used, with its quote characters
                        // removed and surrounding spaces trimmed.
                        return String.valueOf(txt.get(0)).replace("\"", "").trim();
                    }
                } catch (NamingException e) {
                    // A missing or failing name only moves the search on to the next domain.
                    logger.debug("No DNS record %s: %s", name, e);
                }
            }
            // Reached when there are no search domains or none of them holds the record.
            return null;
        } catch (NamingException e) {
            throw new IOException("DNS query failed", e);
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException ignored) {
                    // closed anyway
                }
            }
        }
    }

    private static List<String> searchDomains() {
        JDKAccessor accessor = JDKAccessFactory.getAccessor();
        try {
            // With no accessor, or a failure reading the list, the list is empty, so queryEndpoint
            // returns null without sending any query.
            return accessor == null ? Collections.<String>emptyList() : accessor.getDnsResolverSearchList();
        } catch (IllegalAccessError | RuntimeException e) {
            return Collections.emptyList();
        }
    }
}
