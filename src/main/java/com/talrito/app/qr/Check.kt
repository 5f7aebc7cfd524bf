/*
 * Four bare constants, NONE, CHECKING, OK and FAIL, with no attached data.
 */
package com.talrito.app.qr

enum class Check { NONE, CHECKING, OK, FAIL }
