/*
 * Unchecked RuntimeException subclass with no fields, so callers need not declare it; its
 * constructors delegate to super.
 */
package ai.advance.jumei.exception

class ParseErrorException extends RuntimeException{
  ParseErrorException() {
    super()
  }

  ParseErrorException(String message) {
    super(message)
  }

  ParseErrorException(String message, Throwable cause) {
    super(message, cause)
  }
}
