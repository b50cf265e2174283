package com.normezo.passport.entity;

import java.io.Serializable;

/**
 * Reply of the SMS binding check (registrations/{user}/sms/binding).
 */
public class Message implements Serializable {
}
