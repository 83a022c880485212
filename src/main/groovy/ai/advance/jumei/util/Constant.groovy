/*
 * Shared constants: a page size, a CRLF line ending and two session key names.
 */
package ai.advance.jumei.util

class Constant {

    static final int PAGE_SIZE = 100



    static final String LINE_END = "\r\n"

    static final String JUMEI_SESSION_KEY = "jumei_session_id"

    static final String JUMEI_USERINFO = "jumei_session_username"
}
