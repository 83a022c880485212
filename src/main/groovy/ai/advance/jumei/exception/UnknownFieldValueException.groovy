/*
 * Unchecked exception whose three constructors mirror RuntimeException's, so catching code tells
 * it apart by type alone.
 */
package ai.advance.jumei.exception

class UnknownFieldValueException extends RuntimeException {
  UnknownFieldValueException() {
    super()
  }

  UnknownFieldValueException(String message) {
    super(message)
  }

  UnknownFieldValueException(String message, Throwable cause) {
    super(message, cause)
  }
}
