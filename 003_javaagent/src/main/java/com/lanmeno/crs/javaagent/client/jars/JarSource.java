/*
 * Wraps a jar location as a normalized URL, built only through the nested Builder. The builder
 * takes either a source string or a URL and runs its text through JarURLFactory.createURL with an
 * optional SourceCache. It yields a JarSource holding the normalized URL plus whichever input it
 * came from, or null when no URL can be made.
 */
package com.lanmeno.crs.javaagent.client.jars;

import com.lanmeno.crs.javaagent.client.jars.JarURLFactory;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.net.URL;

public class JarSource {

    private static Logger logger = Logger.getLogger(JarSource.class);

    private final String source;
    private final URL originalUrl;
    /**
     * Normalized URL from JarURLFactory; it is never null in a built instance, because build
     * returns null instead.
     */
    private final URL url;

    private JarSource(String source, URL originalUrl, URL url) {
        this.source = source;
        this.originalUrl = originalUrl;
        this.url = url;
    }

    public String getSource() {
        return source;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "JarSource[" +
                "source=" + source +
                ", originalUrl=" + originalUrl +
                ", url=" + url +
                ']';
    }

    /**
     * Exactly one of fromSource and fromUrl must be called before build. The flags make a call to
     * the other one throw, while repeating the same one just replaces the stored value.
     */
    public static final class Builder {
        private String source;
        private URL url;
        private boolean fromSource = false;
        private boolean fromUrl = false;

        /**
         * Stays null unless withCache is called, and is passed to JarURLFactory as it is.
         */
        private SourceCache sourceCache;

        public Builder()  {
        }

        public Builder fromSource(String source) {
            if (fromUrl) {
                throw new RuntimeException("Invalid build step to create JarSource from source.");
            }
            fromSource = true;
            this.source = source;
            return this;
        }

        public Builder fromUrl(URL url) {
            if (fromSource) {
                throw new RuntimeException("Invalid build step to create JarSource from url.");
            }
            fromUrl = true;
            this.url = url;
            return this;
        }

        public JarSource build() {
            if (fromSource) {
                URL normalizedUrl = JarURLFactory.createURL(source, sourceCache);
                if (normalizedUrl == null) {
                    logger.trace("Can not create URL from source=%s", source);
                    return null;
                }
                // Built from a string, the source is kept and originalUrl stays null; the URL
                // branch below does the reverse.
                return new JarSource(source, null, normalizedUrl);
            } else if (fromUrl) {
                URL normalizedUrl = JarURLFactory.createURL(url.toString(), sourceCache);
                if (normalizedUrl == null) {
                    logger.trace("Can not create URL from url=%s", url);
                    return null;
                }
                return new JarSource(null, url, normalizedUrl);
            } else {
                throw new RuntimeException("Invalid JarSource builder ... ");
            }
        }

        public Builder withCache(SourceCache sourceCache) {
            this.sourceCache = sourceCache;
            return this;
        }

    }
}
