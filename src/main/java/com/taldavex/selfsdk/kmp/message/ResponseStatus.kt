/*
 * Status carried by the response messages and their builders.
 */
package com.taldavex.selfsdk.kmp.message

enum class ResponseStatus {
    UNKNOWN,
    OK,
    ACCEPTED,
    CREATED,
    BAD_REQUEST,
    UNAUTHORIZED,
    FORBIDDEN,
    NOT_FOUND,
    NOT_ACCEPTABLE,
    CONFLICT;

    /**
     * Returns the name, so OK gives "OK".
     */
    fun getValue(): String {
        return this.name
    }
}
