// Stand-in for the host: message texts by key from i18n/messages.properties (the module's) and i18n/host-messages.properties (the host's) on the classpath, written from the module's calls.
package com.adventnet.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class I18N {
    private static final String[] MESSAGE_FILES = {"i18n/messages.properties", "i18n/host-messages.properties"};
    private static volatile Properties messages;

    /**
     * The text of the key with {0}, {1}, ... filled from the arguments; a key without a text is
     * given back as it is.
     */
    public static String getMsg(String key, Object... args) {
        String text = loadMessages().getProperty(key);
        if (text == null) {
            return key;
        }
        return (args == null || args.length == 0) ? text : MessageFormat.format(text, args);
    }

    private static Properties loadMessages() {
        if (messages == null) {
            synchronized (I18N.class) {
                if (messages == null) {
                    Properties loaded = new Properties();
                    ClassLoader loader = I18N.class.getClassLoader();
                    for (String file : MESSAGE_FILES) {
                        try (InputStream in = loader.getResourceAsStream(file)) {
                            if (in != null) {
                                loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                            }
                        } catch (IOException ex) {
                            throw new UncheckedIOException("Cannot read " + file, ex);
                        }
                    }
                    messages = loaded;
                }
            }
        }
        return messages;
    }
}
