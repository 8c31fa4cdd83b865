package io.pelmevex.common;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Permission interface is used to control access to urls.
 * A group of permission check is called permission details, (ex: all, deny_anon, deny_exc)
 * Each permission are tested in series by checking if
 *   list of permission can be reduce to a single list
 *   checking any of the permission
 *   all permission is cached from registeration db (this should happen externally)
 *   auth information is matched
 *             deny_anon - fail for request for anonymous users
 *             deny_exc = deny requests if not in this list
 */
public class Permissions {
    /**
     * condition is "all", "any", or "" from the no-argument constructor. Each permission entry has
     * the form "group/name".
     */
    String condition;
    String[] permissions;
    boolean deny_anon;
    Set<String> deny_exc;
    static final Logger log = Logger.getLogger("java-common");

    /**
     * constructs an empty permissions list
     */
    public Permissions() {
        // With no permissions and condition "", check() passes unless deny_anon or deny_exc rules
        // are added.
        condition = "";
        permissions = new String[0];
        deny_anon = false;
        deny_exc = new HashSet<String>();
    }

    /**
     * Construct a permission list
     * @param condition list of condition to match during permission checking ( all, any)
     * @param permissions permission list, with framed permission string (provider/app/group/permission)
     */
    private Permissions(String condition, String[] permissions) {
        this.condition = condition;
        this.permissions = permissions;
        deny_anon = false;
        deny_exc = new HashSet<String>();
    }

    /**
     * construct a permission list with all condition
     * @param args is list of permissions
     * @return permission object
     */
    public static Permissions all(String... args) {
        // The arguments are copied into a new array, so later changes to a caller's array do not
        // affect this object.
        String[] perms = new String[args.length];

        int index = 0;
        for (String arg: args) {
            perms[index++] = arg;
        }

        return new Permissions("all", perms);
    }

    /**
     * for any of the permission in the list is allowed to access the url
     * @param args is list of permissions
     * @return permission object
     */
    public static Permissions any(String... args) {
        String[] perms = new String[args.length];

        int index = 0;
        for (String arg: args) {
            perms[index++] = arg;
        }

        return new Permissions("any", perms);
    }

    /**
     * never allow anonymous request to url mapped with the said permissions
     * @return permissions object
     */
    public Permissions deny_anon() {
        // Returns this for chaining, for example Permissions.all("g/p").deny_anon().
        deny_anon = true;
        return this;
    }

    /**
     * internal server, for which this url is not an exception (only allowed)
     * @param args is list of server
     * @return permission
     */
    public Permissions deny_exc(String... args) {
        // Once the set is non-empty, only requests whose auth().from() is in it pass. Cookie auth
        // leaves from as null, so such requests fail.
        for (String arg: args) {
            deny_exc.add(arg);
        }
        return this;
    }

    /**
     * frame permission (full framed - provider_code/app_code/permission_group/permission)
     * @param provider code is a unique provider code
     * @param app is app for which this permission is declared
     * @param permissionGroup is group name for the permission
     * @param permission is name of the permission
     * @return framed permission string
     */
    public static String framePermission(String provider, String app, String permissionGroup, String permission) {
        // Example: ("p", "a", "g", "x") gives "p/a/g/x".
        return provider + "/" + app + "/" + permissionGroup + "/" + permission;
    }

    /**
     * break permission group - permission name
     * @param permission contain group and name separated with '/'
     * @return array of strings ([permission_group, permission_name])
     */
    public static String[] breakPermission(String permission) {
        // A fully framed permission splits into 4 parts; a "group/name" entry splits into 2.
        return permission.split("/");
    }

    /**
     * check if request can pass the tests
     *    - test with permissions
     *    - test with deny_anon (test if anonymous)
     *    - test with deny_exc (test if exception)
     * @param request is http request object
     * @return true if request can be passed false otherwise
     */
    public boolean check(HttpRequest request) {
        // request.auth() must be non-null here. userPermissions() must be non-null whenever
        // permissions are listed.
        if (this.deny_anon && request.auth().isAnonymous()) {
            return false;
        }
        if (!this.deny_exc.isEmpty() && !this.deny_exc.contains(request.auth().from())) {
            return false;
        }
        for (int index = 0; index< this.permissions.length; index++) {
            // Only the first two segments are used as group and name. An entry without "/" throws
            // ArrayIndexOutOfBoundsException.
            String[] parts = this.permissions[index].split("/");
            Integer permId = RoleCache.get(framePermission(Config.appProviderCode, Config.appCode, parts[0], parts[1]));
            // A permission missing from RoleCache denies the request under either condition.
            if (permId == null) {
                log.severe("Cannot find permission '" + this.permissions[index] + "'");
                return false;
            }

            // "all" fails at the first permission the user lacks; "any" passes at the first one
            // the user holds.
            if (this.condition == "all" && !request.userPermissions().contains(permId)) {
                log.severe("User does not enough permission to access this url");
                return false;
            }
            if (this.condition == "any" && request.userPermissions().contains(permId)) {
                return true;
            }
        }
        // "any" passes only when one of the listed permissions matched above
        if (this.condition == "any" && this.permissions.length > 0) {
            return false;
        }
        // Reached for "all" when every permission is held, or when no permissions are listed.
        return true;
    }
}
