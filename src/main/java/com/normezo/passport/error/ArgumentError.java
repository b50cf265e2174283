/*
 * VolleyError subclass with no added state, so callers can tell it apart from other Volley errors
 * by its type.
 */
package com.normezo.passport.error;

import com.android.volley.VolleyError;

public class ArgumentError extends VolleyError {
}
