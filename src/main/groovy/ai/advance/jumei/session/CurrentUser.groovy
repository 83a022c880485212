/*
 * The user signed in to this HTTP session. Sign-in is done by a service outside this program,
 * which leaves the username in the session under Constant.JUMEI_USERINFO; with nobody signed in,
 * or outside a request, the user is not a superuser.
 */
package ai.advance.jumei.session

import ai.advance.jumei.domain.User
import ai.advance.jumei.repository.UserRepository
import ai.advance.jumei.util.Constant

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import org.springframework.web.context.request.RequestAttributes
import org.springframework.web.context.request.RequestContextHolder

@Component
class CurrentUser {

    private static UserRepository userRepository

    @Autowired
    void setUserRepository(UserRepository repository) {
        userRepository = repository
    }

    static User getUser() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes()
        String username = attributes?.getAttribute(Constant.JUMEI_USERINFO, RequestAttributes.SCOPE_SESSION) as String
        return (username && userRepository) ? userRepository.findFirstByUsername(username) : null
    }

    static boolean isSuperuser() {
        return getUser()?.isSuper == 1
    }
}
