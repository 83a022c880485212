/*
 * Unchecked exception type whose constructors pass an optional message and cause straight to
 * RuntimeException.
 */
package ai.advance.jumei.exception

class EvalErrorException extends RuntimeException{
  EvalErrorException() {
    super()
  }

  EvalErrorException(String message) {
    super(message)
  }

  EvalErrorException(String message, Throwable cause) {
    super(message, cause)
  }
}
