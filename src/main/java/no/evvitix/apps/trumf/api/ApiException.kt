/*
 * Unchecked exception that carries only a message, for errors raised by API code.
 */
package no.evvitix.apps.trumf.api

class ApiException(message: String) : RuntimeException(message) {}
