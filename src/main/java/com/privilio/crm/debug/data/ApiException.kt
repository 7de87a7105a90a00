package com.privilio.crm.debug.data

/** A failed CRM request: the HTTP status (401 ends the session) and the server's error text. */
class ApiException(val code: Int, message: String) : Exception(message)
