/*
 * Stand-in for the Xiaomi account OAuth SDK, which no registry serves: an authorisation that
 * Xiaomi refused.
 */
package com.xiaomi.account.openauth;

public class XMAuthericationException extends Exception {
}
