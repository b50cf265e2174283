package com.normezo.passport.entity;

import java.io.Serializable;

/**
 * One entry of the "nextActions" list that the ID server may add to a response. Its content is
 * passed on to the caller as it came.
 */
public class NextActions implements Serializable {
}
