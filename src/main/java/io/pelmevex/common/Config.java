/*
 * Static settings filled by load() from a YAML map. Each top-level key is looked up by reflection
 * as a public static field of Config and set to the YAML value. Keys absent from the file keep
 * their current values; hooksMap, for example, stays "".
 */
package io.pelmevex.common;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Settings of the running app, read from the YAML config file that the Launcher is given. Each key
 * of the file sets the field of the same name; paths are relative to the working folder.
 */
public class Config {
    public static String appProviderCode;
    public static String appCode;
    public static String hostName;
    /** Class name of the app's Callbacks. */
    public static String callbacks;
    public static int port;
    /** PEM files: the app's own RSA keys, the central portal's and the apps server's public keys. */
    public static String privKey;
    public static String pubKey;
    public static String centralPubKey;
    public static String appsServerPubKey;
    /** Folder of the users' EC public keys, "<email>.pub". */
    public static String userKeysPath;
    /** YAML file of hook callbacks and restrictions; empty when there is none. */
    public static String hooksMap = "";

    /**
     * A value's type must fit its field: port needs an integer such as 8081, and the others need
     * strings. An unknown key throws NoSuchFieldException and a type that does not fit throws
     * IllegalArgumentException, both out of load().
     */
    public static void load(String file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            Map<String, Object> data = new Yaml().load(input);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Config.class.getField(entry.getKey()).set(null, entry.getValue());
            }
        }
    }
}
