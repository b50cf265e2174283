/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package com.normezo.mdmedical.model;

public class EmptyPlaceholder {
}
