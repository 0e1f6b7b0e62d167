package braranex.instasaver.config;

/**
 * This class represent configuration for interactiong with the server
 */


public class ServerConfig {

    /**
     * The base Server url; the system property instasaver.update.url points runs and tests elsewhere
     */
    public static String url = System.getProperty("instasaver.update.url", "https://api.example/web_api/live_apps/getfromserver.php");

    /**
     * The Accepted Params from a Server (Configurations)
     */
    public static String pkgNameKey = "pkg_name";
    /**
     * These keys, and pkgNameKey above, are read from the response's data object. pkgNameKey also
     * names the request parameter.
     */
    public static String versionCodeKey = "version_code";
    public static String updateRequiredKey = "update_required";
    public static String extraInfoKey = "extra_info";


}
