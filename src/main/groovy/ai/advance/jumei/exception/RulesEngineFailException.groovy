/*
 * Unchecked exception that holds only what RuntimeException holds: an optional message and cause,
 * passed through its constructors.
 */
package ai.advance.jumei.exception

class RulesEngineFailException extends RuntimeException{
  RulesEngineFailException() {
    super()
  }

  RulesEngineFailException(String message) {
    super(message)
  }

  RulesEngineFailException(String message, Throwable cause) {
    super(message, cause)
  }
}
