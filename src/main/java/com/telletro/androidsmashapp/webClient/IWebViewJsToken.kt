/*
 * Callback that WebViewJsToken invokes once a page posts a non-empty token.
 */
package com.telletro.androidsmashapp.webClient

interface IWebViewJsToken {
    fun token()
}
