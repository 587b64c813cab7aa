package com.telletro.androidsmashapp.base

/**
 * Gson model of the message that the page posts through the bridge: {"data":{"token":"…"}}.
 */
class BaseResponse(val data: Data) {
    /**
     * Gson matches this field by its name, so the JSON key must be token.
     */
    class Data(val token: String)
}
