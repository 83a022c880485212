/*
 * Unchecked exception that adds no state; each constructor forwards its message and cause to
 * RuntimeException unchanged.
 */
package ai.advance.jumei.exception

class LaunchFailureException extends RuntimeException{
  LaunchFailureException() {
    super()
  }

  LaunchFailureException(String message) {
    super(message)
  }

  LaunchFailureException(String message, Throwable cause) {
    super(message, cause)
  }
}
