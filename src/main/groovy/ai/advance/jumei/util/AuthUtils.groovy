/*
 * Derives a session id as the SHA-1 hex digest of the joined token, app key and username.
 */
package ai.advance.jumei.util

import org.apache.commons.codec.digest.DigestUtils

class AuthUtils {
    private static final String separator = ""

    static String getSessionId(String token, String appKey, String username) {
        return DigestUtils.sha1Hex(token + separator + appKey + separator + username)
    }
}
